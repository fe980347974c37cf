/*
 * Wraps process work for the operating system: the own PID, killing processes by name, starting a
 * Windows program elevated through ShellExecuteEx, running commands and collecting their output,
 * and a device id. call and exec both start a process, drain its output on daemon threads and
 * block on a CountDownLatch. call keeps stdout, stderr and the exit code apart. exec merges both
 * streams into one string, can feed one line to standard input, and is what ProxyUtil, SudoUtil
 * and SysTime use to run their commands.
 */
package com.lorvezo.vpn.utils;

import com.lorvezo.vpn.utils.jna.WinProcess;
import com.lorvezo.vpn.utils.jna.WinTaskList;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.ShellAPI;
import com.sun.jna.platform.win32.WinUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 操作系统工具类
 */
public class SysUtil {

    /**
     * 获取当前进程ID
     */
    public static int getCurrentPID() {
        try {
            // The runtime name is commonly "pid@hostname", e.g. "12345@host" gives 12345; a
            // different format or a parse failure gives 0.
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            String pName = runtime.getName();
            int index = pName.indexOf("@");
            // index < 1 also rejects a name that starts with "@" and so has no digits before it.
            if (index < 1) {
                return 0;
            }
            String pID = pName.substring(0, index);
            return Integer.parseInt(pID);
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * 应用进程强制结束
     */
    public static boolean killAsAdmin(String password, String processNames[]) {
        if (OSUtil.isWindows()) {
            // On Windows the password is not needed; success means WinProcess.kill reported at
            // least one process.
            return WinProcess.kill(processNames) > 0;
        } else {
            if (StringUtil.isEmpty(password)) {
                return false;
            }
            if (OSUtil.isMacOS()) {
                StringBuilder allName = new StringBuilder();
                for (String name : processNames) {
                    allName.append(name).append(" ");
                }
                // sudo -S读取标准输入中的密码
                String command = "sudo -S killall " + allName.toString();
                String ret = SysUtil.exec(null, password, command.trim().split(" "));
                // Strips sudo's "Password:" prompt, which appears because stderr is merged; any
                // remaining text besides newlines, such as a killall error, counts as failure.
                ret = Tools.toString(ret).replace("Password:", "");
                return StringUtil.isEmpty(ret.replace("\n", ""));
            } else {
                boolean result = true;
                Runtime runtime = Runtime.getRuntime();
                for (String name : processNames) {
                    // The pipeline lists all processes, keeps lines containing the name, drops the
                    // grep itself, takes the PID column and sends SIGKILL. Matching is a substring
                    // test over the whole ps line, so "vpn" also hits any command line containing
                    // "vpn". result turns false only when exec or waitFor throws, not when nothing
                    // matched.
                    String cmd = "ps -ef |grep " + name.trim();
                    cmd += "|grep -v grep|awk '{print $2}'|xargs kill -9";
                    try {
                        runtime.exec(new String[]{"sh", "-c", cmd}).waitFor();
                    } catch (Exception ex) {
                        LogUtil.e(ex);
                        result = false;
                    }
                }
                return result;
            }
        }
    }

    /**
     * 应用进程强制结束（普通用户）
     */
    public static boolean killAsUser(String... processNames) {
        if (processNames == null || processNames.length < 1) {
            return false;
        }
        if (OSUtil.isWindows()) {
            // Windows success means WinTaskList.kill reported at least one process.
            return WinTaskList.kill(processNames) > 0;
        } else {
            Runtime runtime = Runtime.getRuntime();
            if (OSUtil.isMacOS()) {
                StringBuilder allName = new StringBuilder();
                for (String name : processNames) {
                    allName.append(name).append(" ");
                }
                try {
                    // Runtime.exec(String) splits on whitespace, so the trailing space does no
                    // harm; killall's exit status is not read, so this branch returns true
                    // whenever the command could run.
                    runtime.exec("killall " + allName).waitFor();
                } catch (Exception ex) {
                    LogUtil.e(ex);
                    return false;
                }
            } else {
                boolean result = true;
                for (String name : processNames) {
                    String cmd = "ps -ef |grep " + name.trim();
                    cmd += "|grep -v grep|awk '{print $2}'|xargs kill -9";
                    try {
                        runtime.exec(new String[]{"sh", "-c", cmd}).waitFor();
                    } catch (Exception ex) {
                        LogUtil.e(ex);
                        result = false;
                    }
                }
                return result;
            }
        }
        // Only the macOS branch reaches this line.
        return true;
    }

    /**
     * 提权启动进程
     * 利用Java的JNA库调用底层命令
     */
    public static int runAsAdmin(String cmd, boolean hide) {
        return runAsAdmin(cmd, null, hide);
    }

    /**
     * 提权启动进程
     * 利用Java的JNA库调用底层命令
     */
    public static int runAsAdmin(String cmd, String args, boolean hide) {
        return runAsAdmin(cmd, args, null, hide);
    }

    /**
     * 提权启动进程
     * 利用Java的JNA库调用底层命令
     */
    public static int runAsAdmin(String cmd, String args, String workDir, boolean hide) {
        // 创建执行命令参数
        ShellAPI.SHELLEXECUTEINFO lpExecInfo = new ShellAPI.SHELLEXECUTEINFO();
        // The "runas" verb asks Windows to start the program elevated, which shows a UAC prompt.
        lpExecInfo.lpVerb = "runas";
        lpExecInfo.lpFile = cmd;
        if (args != null) {
            lpExecInfo.lpParameters = args;
        }
        if (workDir != null) {
            lpExecInfo.lpDirectory = workDir;
        }
        // 窗口打开方式
        lpExecInfo.nShow = (hide ? WinUser.SW_HIDE : WinUser.SW_SHOWDEFAULT);
        // 保留进程句柄
        lpExecInfo.fMask = Shell32.SEE_MASK_NOCLOSEPROCESS;
        if (hide) {
            // 不显示错误提示框（SEE_MASK_FLAG_NO_UI）
            lpExecInfo.fMask |= Shell32.SEE_MASK_FLAG_NO_UI;
        }
        // 执行cmd命令，成功时关闭保留的进程句柄
        if (Shell32.INSTANCE.ShellExecuteEx(lpExecInfo)) {
            // hProcess can stay null even when the call succeeds, hence the check before closing.
            if (lpExecInfo.hProcess != null) {
                Kernel32.INSTANCE.CloseHandle(lpExecInfo.hProcess);
            }
            return 0;
        }
        // 返回结果
        return Kernel32.INSTANCE.GetLastError();
    }

    // 运行命令结果
    public static class CallResult {
        /**
         * Stays -1, with input and error null, when the process cannot be started or the wait is
         * interrupted.
         */
        public int code = -1;
        public String input;
        public String error;
    }

    /**
     * 执行命令
     */
    public static SysUtil.CallResult call(final String cmd) {
        // readLine drops line terminators, so the platform separator is appended again; on Windows
        // each line then ends with "\r\n".
        final String line = System.lineSeparator();
        CallResult result = new CallResult();
        // 容量为2，可多线程同时运行，每个运行完一次-1，最后等待为0
        CountDownLatch latch = new CountDownLatch(2);
        final StringBuilder inputBuilder = new StringBuilder();
        final StringBuilder errorBuilder = new StringBuilder();
        final AtomicReference<BufferedReader> inputRef = new AtomicReference<>();
        final AtomicReference<BufferedReader> errorRef = new AtomicReference<>();
        try {
            // Runtime.exec(String) splits cmd on whitespace and ignores quotes, so arguments with
            // spaces need exec(String...).
            final Process process = Runtime.getRuntime().exec(cmd);
            // stdout and stderr are drained on separate threads so a process that fills one pipe
            // buffer cannot stall while waitFor is blocking.
            Thread inputThread = new Thread(() -> {
                InputStream stream = process.getInputStream();
                InputStreamReader reader = new InputStreamReader(stream);
                BufferedReader bufReader = new BufferedReader(reader);
                inputRef.set(bufReader);
                try {
                    String text;
                    while ((text = bufReader.readLine()) != null) {
                        inputBuilder.append(text).append(line);
                    }
                } catch (Exception e2) {
                    LogUtil.e(e2);
                }
                latch.countDown();
            });
            inputThread.setDaemon(true);
            inputThread.start();
            Thread errorThread = new Thread(() -> {
                InputStream stream = process.getErrorStream();
                InputStreamReader reader = new InputStreamReader(stream);
                BufferedReader bufReader = new BufferedReader(reader);
                errorRef.set(bufReader);
                try {
                    String text;
                    while ((text = bufReader.readLine()) != null) {
                        errorBuilder.append(text).append(line);
                    }
                } catch (Exception e2) {
                    LogUtil.e(e2);
                }
                latch.countDown();
            });
            errorThread.setDaemon(true);
            errorThread.start();
            // Waits for exit first, then for both readers to reach end of stream, so the builders
            // are complete before they are read.
            result.code = process.waitFor();
            latch.await();
            result.input = inputBuilder.toString();
            result.error = errorBuilder.toString();
        } catch (Exception ex) {
            LogUtil.e(ex);
        } finally {
            // 关闭读取流
            if (inputRef.get() != null) {
                try {
                    inputRef.get().close();
                } catch (Exception ex) {
                    LogUtil.e(ex);
                }
            }
            if (errorRef.get() != null) {
                try {
                    errorRef.get().close();
                } catch (Exception ex) {
                    LogUtil.e(ex);
                }
            }
        }
        return result;
    }

    // 运行命令(可带空格参数)
    public static String exec(String... cmds) {
        return exec(null, cmds);
    }

    // 运行命令(可带空格参数)
    public static String exec(File workDir, String... cmds) {
        return exec(workDir, null, cmds);
    }

    // 运行命令，input写入命令的标准输入（如sudo -S读取的密码，不出现在命令行中）
    public static String exec(File workDir, String input, String... cmds) {
        if (StringUtil.isEmpty(cmds)) {
            return null;
        }
        Process process = null;
        AtomicReference<Process> ref = new AtomicReference<>();
        // Each array element is passed as one argument, so spaces inside an element are kept.
        ProcessBuilder builder = new ProcessBuilder(cmds);
        if (workDir != null) {
            builder.directory(workDir);
        }
        // stderr is merged into stdout, so a single reader sees both, including prompts that sudo
        // writes to stderr.
        builder.redirectErrorStream(true);
        try {
            ref.set(builder.start());
            if (input != null) {
                // Standard input is closed after one line, so the command sees end of input after,
                // e.g., the password that sudo -S reads.
                try (OutputStream stdin = ref.get().getOutputStream()) {
                    stdin.write((input + "\n").getBytes());
                }
            }
        } catch (IOException e) {
            // A failed start leaves ref empty and null is returned below; a failure while writing
            // input is logged but the started process is still read.
            LogUtil.e(e);
        }
        process = ref.get();
        if (process == null) {
            return null;
        }
        // StringBuffer, because the reader thread may still be appending when the caller converts
        // it to a string.
        final StringBuffer result = new StringBuffer();
        // 容量为1，运行完一次-1，最后等待为0
        CountDownLatch latch = new CountDownLatch(1);
        final Thread thread = new Thread(() -> {
            InputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            try {
                fis = ref.get().getInputStream();
                isr = new InputStreamReader(fis);
                br = new BufferedReader(isr);
                String line;
                while ((line = br.readLine()) != null) {
                    result.append(line).append(System.lineSeparator());
                }
            } catch (Exception ex) {
                LogUtil.e(ex);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ex) {
                    }
                }
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException ex) {
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                    }
                }
            }
            latch.countDown();
        });
        thread.setDaemon(true);
        thread.start();
        // 等待命令退出，中断读取线程
        Thread waitFor = new Thread(() -> {
            try {
                ref.get().waitFor();
                // The reader gets a second to take the rest of the output before it is cut off.
                thread.join(1000);
                // 中断读取（命令退出，但是输出流未读完，防止阻塞）
                thread.interrupt();
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                latch.countDown();
            }
        });
        waitFor.setDaemon(true);
        waitFor.start();
        try {
            // An interrupt of the calling thread ends the wait early and returns whatever has been
            // read so far.
            latch.await();
        } catch (Exception ex) {
        }
        // Once the process has started the result is never null; a command with no output gives an
        // empty string.
        return result.toString();
    }

    // 根据第一个网卡MAC地址获取设备ID，无MAC地址时使用随机值
    public static String getDeviceId() {
        String[] macAddrs = NetworkUtil.getMacAddr();
        if (macAddrs != null && macAddrs.length > 0) {
            // The MD5 of the first address gives the same id on each run while NetworkUtil returns
            // that address first.
            return Md5Util.encode(macAddrs[0]);
        }
        // Without any MAC address, each call returns a new random id.
        String uuid = UUID.randomUUID().toString();
        return Md5Util.encode(uuid);
    }

}
