package com.lorvezo.vpn;

import com.lorvezo.vpn.utils.Language;
import com.lorvezo.vpn.utils.LogUtil;

import java.awt.Toolkit;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.application.Application;

/**
 * 程序入口
 */
public class Main {

    /**
     * The path is relative, so only starts from the same working folder share this lock.
     */
    private static final String lockFile = "app.lock";

    private static ResourceBundle resources;

    /**
     * Held for the life of the process, so a second start finds the lock taken.
     */
    private static FileLock lock;

    public static synchronized ResourceBundle getResources() {
        if (resources == null) {
            resources = Language.getResourceBundle(Arrays.asList("resources/lang/strings",
                    "resources/lang/dialogs", "resources/lang/plan"));
        }
        return resources;
    }

    /**
     * Another instance holds the lock file in the working folder.
     */
    public static boolean isRunning() {
        try {
            lock = new RandomAccessFile(lockFile, "rw").getChannel().tryLock();
            // tryLock does not wait. It gives null while another process holds the lock.
            return lock == null;
        } catch (OverlappingFileLockException e) {
            // This JVM already holds an overlapping lock, as on a second call.
            return true;
        } catch (IOException e) {
            LogUtil.e(e);
            // An I/O failure counts as not running, so the main window starts without a lock.
            return false;
        }
    }

    public static void main(String[] args) {
        if (isRunning()) {
            Application.launch(LockGui.class, args);
        } else {
            // AWT (the tray) starts before GTK, so it never sets its X error handler while GDK
            // holds an error trap.
            Toolkit.getDefaultToolkit();
            Application.launch(MainGui.class, args);
        }
    }
}
