/*
 * Checks a password by running "sudo -S echo OK" with the password written to standard input and
 * looking for "OK" in the combined output.
 */
package com.lorvezo.vpn.utils;

public class SudoUtil {

    /**
     * 判断用户的root密码是否正确
     */
    public static boolean isRootPwd(String password) {
        if (StringUtil.isEmpty(password)) {
            return false;
        }
        // 密码经标准输入交给sudo -S，不出现在命令行中
        String[] params = {"sudo", "-S", "echo", "OK"};
        String ret = SysUtil.exec(null, password, params);
        // contains rather than equals, because exec merges stderr and the output can include
        // sudo's prompt text.
        return Tools.toString(ret).contains("OK") ? true : false;
    }

}
