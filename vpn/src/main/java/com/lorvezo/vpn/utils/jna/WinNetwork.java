/*
 * Looks up a Windows network interface's GUID, connection name and traffic counters through IP
 * Helper calls made with JNA, producing a NetEntry. Both lookups first reject loopback interfaces
 * and interfaces without a hardware address. getIfEntry uses the older row with 32-bit counters
 * and reads the name from the registry. getIfEntry2 uses the newer row, which carries the GUID and
 * alias directly, and needs major version 6 or later.
 */
package com.lorvezo.vpn.utils.jna;

import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.define.NetEntry;
import com.sun.jna.platform.win32.IPHlpAPI;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinReg;

import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.SocketException;

public class WinNetwork {

    // 判断网络接口是否无效
    private static boolean isInvalid(NetworkInterface netInt) {
        try {
            if (netInt.isLoopback()) {
                // 本地环回地址
                return true;
            }
            if (netInt.getHardwareAddress() != null) {
                // MAC 地址不为 null 即确定存在
                return false;
            }
        } catch (SocketException e) {
            // If the interface cannot be queried, it is kept rather than rejected.
            return false;
        }
        return true;
    }

    /**
     *  根据 网络接口 获取 GUID 和连接名称
     */
    public static NetEntry getIfEntry(NetworkInterface netInt) {
        if (isInvalid(netInt)) {
            return null;
        }
        IPHlpAPI.MIB_IFROW ifRow = new IPHlpAPI.MIB_IFROW();
        // GetIfEntry fills the row for the index set here and returns 0 on success; any other code
        // yields null.
        ifRow.dwIndex = netInt.getIndex();
        if (0 != IPHlpAPI.INSTANCE.GetIfEntry(ifRow)) {
            return null;
        }

        // GUID
        String uuid = new String(ifRow.wszName);
        // Extracts the braced GUID from the adapter name, e.g. a name ending in "_{AB-CD}" becomes
        // "{AB-CD}"; a result without a hyphen is rejected.
        int beginIndex = uuid.indexOf("{");
        if (beginIndex > -1) {
            uuid = uuid.substring(beginIndex);
        }
        int endIndex = uuid.indexOf("}");
        if (endIndex > 0) {
            uuid = uuid.substring(0, endIndex + 1);
        }
        if (!uuid.contains("-")) {
            return null;
        }

        // HKEY_LOCAL_MACHINE\SYSTEM\CurrentControlSet\Control\Network\{4D36E972-E325-11CE-BFC1-08002BE10318}\<interface GUID>\Connection
        // 其中 Name 为连接名称
        String path = "SYSTEM\\CurrentControlSet\\Control\\Network\\";
        path += "{4D36E972-E325-11CE-BFC1-08002BE10318}\\%s\\Connection";
        path = String.format(path, uuid);
        // The connection name may be absent, leaving friendlyName null while the rest of the entry
        // is filled.
        String alias = WinRegistry.getString(WinReg.HKEY_LOCAL_MACHINE, path, "Name");
        if (alias != null) {
            alias = alias.trim();
        }

        NetEntry result = new NetEntry();
        result.uuid = uuid;
        result.friendlyName = alias;
        // The row holds unsigned 32-bit counters in Java ints, so masking widens them without
        // sign, e.g. -1 becomes 4294967295.
        result.bytesSent = ifRow.dwOutOctets & 0xFFFFFFFFL;
        result.packetsSent = ifRow.dwOutUcastPkts & 0xFFFFFFFFL;
        result.bytesRecv = ifRow.dwInOctets & 0xFFFFFFFFL;
        result.packetsRecv = ifRow.dwInUcastPkts & 0xFFFFFFFFL;
        return result;
    }

    /**
     *  根据 网络接口 获取 GUID 和连接名称，仅 Windows 主版本号 6 及以上可用
     */
    public static NetEntry getIfEntry2(NetworkInterface netInt) {
        if (isInvalid(netInt)) {
            return null;
        }
        WinDef.DWORD version = Kernel32.INSTANCE.GetVersion();
        // getLow() takes the low word of the packed version and byteValue() its low byte, the
        // major version.
        if (version.getLow().byteValue() < 6) {
            // 主版本号小于 6 时不支持 GetIfEntry2
            return null;
        }
        // The local subclass only widens getStringEncoding to public so it can be called below.
        class MIB_IF_ROW2 extends IPHlpAPI.MIB_IF_ROW2 {

            @Override
            public String getStringEncoding() {
                return super.getStringEncoding();
            }

        }
        MIB_IF_ROW2 ifRow = new MIB_IF_ROW2();
        ifRow.InterfaceIndex = netInt.getIndex();

        if (0 != IPHlpAPI.INSTANCE.GetIfEntry2(ifRow)) {
            return null;
        }

        // The hex round trip through BigInteger returns the same 64-bit pattern as the field, e.g.
        // 255 becomes "ff" and back to 255.
        String strBytesSent = Long.toHexString(ifRow.OutOctets);
        String strPacketsSent = Long.toHexString(ifRow.OutUcastPkts);
        String strBytesRecv = Long.toHexString(ifRow.InOctets);
        String strPacketsRecv = Long.toHexString(ifRow.InUcastPkts);

        BigInteger bytesSent = new BigInteger(strBytesSent, 16);
        BigInteger packetsSent = new BigInteger(strPacketsSent, 16);
        BigInteger bytesRecv = new BigInteger(strBytesRecv, 16);
        BigInteger packetsRecv = new BigInteger(strPacketsRecv, 16);

        // The alias array is padded with NUL characters, which trim removes.
        String aliasName = new String(ifRow.Alias).trim();
        String encoding = ifRow.getStringEncoding();
        if ("GBK".equalsIgnoreCase(encoding)) {
            aliasName = StringUtil.GBKToUTF8(aliasName);
        }

        NetEntry result = new NetEntry();
        result.friendlyName = aliasName.trim();
        result.uuid = ifRow.InterfaceGuid.toGuidString();
        result.bytesSent = bytesSent.longValue();
        result.packetsSent = packetsSent.longValue();
        result.bytesRecv = bytesRecv.longValue();
        result.packetsRecv = packetsRecv.longValue();
        return result;
    }

}
