/*
 * Checks that ZipUtil.unzip extracts entries below the target folder, including a directory entry.
 * It also checks that an entry named ../outside does not land outside that folder, and that a
 * missing archive gives false.
 */
package com.lorvezo.vpn.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilTest {

    @Test
    void extractsIntoTheFolderOnly(@TempDir Path temp) throws Exception {
        File zip = temp.resolve("bin.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An explicit directory entry written before the file inside it.
            out.putNextEntry(new ZipEntry("sub/"));
            out.closeEntry();
            // Joined naively to bin, ../outside would resolve to temp/outside.
            for (String name : new String[] { "sub/v2ray", "../outside" }) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
                out.closeEntry();
            }
        }
        // unzip still reports success while keeping the outside entry out.
        assertTrue(ZipUtil.unzip(zip, temp.resolve("bin").toString()));
        assertTrue(Files.exists(temp.resolve("bin/sub/v2ray")));
        assertFalse(Files.exists(temp.resolve("outside")));
        assertFalse(ZipUtil.unzip(temp.resolve("none.zip").toFile(), temp.toString()));
    }
}
