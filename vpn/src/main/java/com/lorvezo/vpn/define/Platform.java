/*
 * Maps the host operating system, as reported by OSUtil, to one of the integer platform codes
 * defined here.
 */
package com.lorvezo.vpn.define;

import com.lorvezo.vpn.utils.OSUtil;

public class Platform {

    public static final int Windows = 0x01;
    public static final int WinPhone= 0x02;
    public static final int Android = 0x03;
    public static final int WinPad  = 0x04;
    public static final int IPhone  = 0x05;
    public static final int IPad    = 0x06;
    public static final int MacOS   = 0x07;
    public static final int Linux   = 0x08;
    public static final int WinJFX  = 0x09;
    public static final int MacJFX  = 0x0A;
    public static final int LuxJFX  = 0x0B;
    public static final int UnxJFX  = 0x0C;

    /**
     * Checks run in order and the first match wins, so a system passing several tests gets the
     * earliest code; FreeBSD shares LuxJFX with Linux, and the long list of other Unix-like
     * systems all map to UnxJFX.
     */
    public static int get() {
        if (OSUtil.isWindows())
            return WinJFX;
        if (OSUtil.isMacOS())
            return MacJFX;
        if (OSUtil.isLinux() || OSUtil.isFreeBSD())
            return LuxJFX;
        if (OSUtil.isDigitalUnix()
                || OSUtil.isOS2()
                || OSUtil.isAix()
                || OSUtil.isIrix()
                || OSUtil.isOSF1()
                || OSUtil.isOS390()
                || OSUtil.isSunOS()
                || OSUtil.isMPEiX()
                || OSUtil.isOpenVMS()
                || OSUtil.isNetWare()
                || OSUtil.isSolaris())
            return UnxJFX;
        // Reached when no check matches; 0 is not one of the defined codes, so callers can tell an
        // unrecognised system apart.
        return 0;
    }
}
