/*
 * Extracts every entry of a zip archive under a destination directory, creating directories as
 * needed and copying file contents through a 1 KB buffer. Entries whose resolved path falls
 * outside the destination are skipped. The call returns false only when the archive is missing,
 * the destination is null or an IOException is thrown.
 */
package com.lorvezo.vpn.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    public static boolean unzip(final File zipFile, final String desDir) {
        if (!zipFile.exists() || desDir == null) {
            return false;
        }
        File unzipFile = new File(desDir);
        if (!unzipFile.exists()) {
            unzipFile.mkdirs();
        }
        int length;
        byte[] buffer = new byte[1024];
        // Trimmed and given a trailing separator so entry names can simply be appended, e.g. "out"
        // becomes "out/" on Unix.
        String outputDirectory = desDir.trim();
        if (!outputDirectory.endsWith(File.separator)) {
            outputDirectory += File.separator;
        }
        try (FileInputStream fi = new FileInputStream(zipFile)) {
            // The canonical base also ends in a separator so the prefix test below cannot accept a
            // sibling: "/tmp/out/" is not a prefix of "/tmp/out2/a".
            String basePath = new File(outputDirectory).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            try (ZipInputStream zi = new ZipInputStream(fi)) {
                ZipEntry entry = zi.getNextEntry();
                while (entry != null) {
                    String name = entry.getName();
                    File file = new File(outputDirectory + name);
                    // An entry such as "../a.txt" canonicalises to the parent of the base and is
                    // skipped without failing the whole extraction.
                    if (!file.getCanonicalPath().startsWith(basePath)) {
                        // 跳过解压目录之外的条目
                        zi.closeEntry();
                        entry = zi.getNextEntry();
                        continue;
                    }
                    // 目录条目只建目录
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        zi.closeEntry();
                        entry = zi.getNextEntry();
                        continue;
                    }
                    // Parents are created here because an archive need not list directory entries
                    // before the files inside them.
                    new File(file.getParent()).mkdirs();
                    if (file.exists()) {
                        file.delete(); // 文件已存在则删除
                    }
                    try (FileOutputStream fo = new FileOutputStream(file)) {
                        // 按实际读取的长度写入
                        while ((length = zi.read(buffer)) > 0) {
                            fo.write(buffer, 0, length);
                        }
                    }
                    zi.closeEntry();
                    entry = zi.getNextEntry();
                }
                zi.closeEntry();
                // Skipped entries do not affect the result.
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

}
