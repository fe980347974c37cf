/*
 * Sets the system clock: on Windows through KernelExUtil.SetLocalTime, on other systems by running
 * the date command with the time formatted by DateUtil. On Windows a failing native call leads to
 * false.
 */
package com.lorvezo.vpn.utils;

import com.lorvezo.vpn.utils.jna.win32.KernelExUtil;

import java.util.Calendar;
import java.util.Date;

public class SysTime {

    // 设置系统时间
    public static boolean SetLocalTime(Date date) {
        if (OSUtil.isWindows()) {
            if (KernelExUtil.SetLocalTime(date)) {
                return true;
            }
        } else {
            // Calendar.SECOND selects a DateUtil format pattern, and the same text is passed to date.
            String strTime = DateUtil.format(date, Calendar.SECOND);
            // Slot 1 is the option filled in below: "-u" on macOS, "-s" on other systems.
            String[] strCmd = {"date", null, strTime};
            if (OSUtil.isMacOS()) {
                // mac下按UTC解析时间
                strCmd[1] = "-u";
            } else {
                strCmd[1] = "-s";
            }
            String ret = SysUtil.exec(strCmd);
            return Tools.toString(ret).contains("???");
        }
        return false;
    }

}
