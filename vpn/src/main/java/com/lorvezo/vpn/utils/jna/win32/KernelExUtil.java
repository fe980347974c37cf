package com.lorvezo.vpn.utils.jna.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.util.Date;

/**
 * Kernel32 calls that jna-platform's Kernel32 lacks or that take Java types here.
 */
public class KernelExUtil {

    interface KernelEx extends StdCallLibrary {
        /**
         * DEFAULT_OPTIONS lets JNA choose the W or A export and string mapping for the call below.
         */
        KernelEx INSTANCE = Native.load("kernel32", KernelEx.class, W32APIOptions.DEFAULT_OPTIONS);

        int GetSystemDirectory(char[] lpBuffer, int uSize);
    }

    // e.g. C:\Windows\system32; null on failure
    public static String GetSystemDirectory() {
        char[] buffer = new char[WinDef.MAX_PATH];
        // The returned length excludes the terminating NUL; it is 0 on failure.
        int length = KernelEx.INSTANCE.GetSystemDirectory(buffer, buffer.length);
        return length > 0 ? new String(buffer, 0, length) : null;
    }

    // Sets the clock from local time
    public static boolean SetLocalTime(Date date) {
        // Returns false when Windows refuses, for example without the privilege to change the
        // time.
        return Kernel32.INSTANCE.SetLocalTime(new WinBase.SYSTEMTIME(date));
    }
}
