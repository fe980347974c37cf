/*
 * Ends Windows processes by image name through JNA. It takes a process snapshot, walks it with
 * Process32First and Process32Next, and for each match opens a terminate handle and ends the
 * process.
 */
package com.lorvezo.vpn.utils.jna;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import java.util.Arrays;
import java.util.List;

public class WinProcess {

    /**
     * Terminates every process whose executable name (e.g. v2ray.exe) is in names; returns how
     * many were terminated.
     */
    public static int kill(String[] names) {
        List<String> list = Arrays.asList(names);
        Kernel32 kernel32 = Kernel32.INSTANCE;
        WinNT.HANDLE snapshot = kernel32.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, new WinDef.DWORD(0));
        Tlhelp32.PROCESSENTRY32 entry = new Tlhelp32.PROCESSENTRY32();
        int count = 0;
        try {
            boolean more = kernel32.Process32First(snapshot, entry);
            while (more) {
                // Native.toString reads szExeFile up to its terminator, and List.contains uses
                // equals, so the match is exact and case-sensitive.
                if (list.contains(Native.toString(entry.szExeFile))) {
                    WinNT.HANDLE process = kernel32.OpenProcess(WinNT.PROCESS_TERMINATE, false, entry.th32ProcessID.intValue());
                    // A process that cannot be opened gets a null handle, is skipped and is not
                    // counted.
                    if (process != null) {
                        if (kernel32.TerminateProcess(process, 1)) {
                            count++;
                        }
                        kernel32.CloseHandle(process);
                    }
                }
                more = kernel32.Process32Next(snapshot, entry);
            }
        } finally {
            // The finally block closes the snapshot even if a call in the loop throws.
            kernel32.CloseHandle(snapshot);
        }
        return count;
    }
}
