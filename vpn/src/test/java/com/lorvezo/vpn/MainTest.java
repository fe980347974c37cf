package com.lorvezo.vpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Main starts LockGui while isRunning() is true: the lock file in the working folder is taken.
 */
class MainTest {

    @Test
    void lockFileTakenByAnotherProcessMeansRunning() throws Exception {
        // Resolved against the working folder, the same place Main looks for the lock.
        Path lockFile = Path.of("app.lock").toAbsolutePath();
        // The file is run directly as a single-file source program by the java launcher.
        Path holder = Files.createTempFile("Hold", ".java");
        Files.writeString(holder, "public class Hold { public static void main(String[] a) throws Exception {"
                + " java.nio.channels.FileChannel.open(java.nio.file.Path.of(a[0]), java.nio.file.StandardOpenOption.CREATE,"
                + " java.nio.file.StandardOpenOption.WRITE).lock(); System.out.println(\"locked\"); System.in.read(); } }");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // A separate JVM is needed. Within one JVM a second lock on the file throws
        // OverlappingFileLockException instead of showing as taken.
        Process other = new ProcessBuilder(java, holder.toString(), lockFile.toString()).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(other.getInputStream()));
            // Waiting for "locked" avoids checking before the child holds the lock.
            assertEquals("locked", out.readLine());
            assertTrue(Main.isRunning());
        } finally {
            // Killing the child releases its lock. waitFor makes sure it is gone before the next
            // check.
            other.destroy();
            other.waitFor();
            Files.delete(holder);
        }
        // Free again: this start takes the lock and becomes the running instance.
        assertFalse(Main.isRunning());
        // The lock is held for the life of the process, so a later check finds it taken.
        assertTrue(Main.isRunning());
    }
}
