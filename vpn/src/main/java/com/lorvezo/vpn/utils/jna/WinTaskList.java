package com.lorvezo.vpn.utils.jna;

public class WinTaskList {

    /**
     * Ends each named program with taskkill; returns for how many names it succeeded.
     */
    public static int kill(String[] names) {
        int count = 0;
        for (String name : names) {
            try {
                // taskkill runs without a shell, so a name with spaces stays one argument. /F
                // forces the kill and /IM matches by image name.
                Process process = new ProcessBuilder("taskkill", "/F", "/IM", name).start();
                // Counts names, not processes; only exit code 0 counts.
                if (process.waitFor() == 0) {
                    count++;
                }
            } catch (Exception ignored) {
            }
        }
        return count;
    }
}
