package com.lorvezo.vpn.utils;

public class SudoUtil {

    /**
     * 判断用户的root密码是否正确
     */
    public static boolean isRootPwd(String password) {
        if (StringUtil.isEmpty(password)) {
            return false;
        }
        // 转义单引号，防止密码破坏shell命令
        String cmd = "echo '" + password.replace("'", "'\\''") + "' | sudo -S echo 'OK'";
        String[] params = {"/bin/sh", "-c", cmd};
        String ret = SysUtil.exec(null, params);
        // The password is taken as correct when the output contains "OK", which the sudo'd echo
        // prints.
        return Tools.toString(ret).contains("OK") ? true : false;
    }

}
