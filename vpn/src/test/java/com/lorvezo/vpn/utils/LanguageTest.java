/*
 * Checks Language.getResourceBundle, which merges several bundle base names into one bundle. Keys
 * come from the file for the current language, and where two names share a key the earlier one
 * wins. The property files are written during the test under langtest on the class path.
 */
package com.lorvezo.vpn.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class LanguageTest {

    // Bundles written beside the test classes, so the class path finds them.
    private static void bundle(String name, String text) throws Exception {
        // Resolves the folder the test classes are loaded from, through the code source URL.
        Path dir = Path.of(LanguageTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("langtest");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(name + ".properties"), text, StandardCharsets.UTF_8);
    }

    @Test
    void picksTheLanguageFileAndEarlierNamesWin() throws Exception {
        bundle("first", "TITLE=root\nONLY_FIRST=1\n");
        // Non-ASCII values check that the files are read as UTF-8.
        bundle("first_en", "TITLE=Énglish\n");
        bundle("first_zh_CN", "TITLE=简体\n");
        bundle("first_zh_TW", "TITLE=繁體\n");
        bundle("second", "TITLE=second\nONLY_SECOND=2\n");

        ResourceBundle res = Language.getResourceBundle(List.of("langtest/first", "langtest/second"));

        // Maps each language tag to the TITLE of its own file, which must win over both the root
        // file and second.
        Map<String, String> expected = Map.of("en", "Énglish", "zh-Hans", "简体", "zh-Hant", "繁體");
        assertEquals(expected.get(Language.getLanguage()), res.getString("TITLE"));
        // Keys that only one bundle has still resolve.
        assertEquals("1", res.getString("ONLY_FIRST"));
        assertEquals("2", res.getString("ONLY_SECOND"));
    }
}
