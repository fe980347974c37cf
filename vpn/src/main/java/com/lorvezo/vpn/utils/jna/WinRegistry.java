/*
 * Reads a registry string through Advapi32Util and turns any exception it throws, such as for a
 * missing key or value, into null.
 */
package com.lorvezo.vpn.utils.jna;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

public class WinRegistry {

    // A string value, null when missing
    public static String getString(WinReg.HKEY root, String key, String value) {
        try {
            return Advapi32Util.registryGetStringValue(root, key, value);
        } catch (Exception e) {
            return null;
        }
    }
}
