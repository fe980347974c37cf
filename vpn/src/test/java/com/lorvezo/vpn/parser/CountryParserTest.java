/*
 * Parses the bundled country list with the app's resources and checks three things: it is large,
 * it is sorted by pinyin, and the GB entry's name and phone code agree with PhoneUtil.
 */
package com.lorvezo.vpn.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.entity.CountryCode;
import com.lorvezo.vpn.utils.FileUtil;
import com.lorvezo.vpn.utils.PhoneUtil;

import java.util.List;

import org.junit.jupiter.api.Test;

class CountryParserTest {

    @Test
    void shippedListIsSortedAndItsCodesPrefixPhoneNumbers() {
        CountryParser parser = new CountryParser();
        assertTrue(parser.doParse(FileUtil.getResourceAsString("resources/data/country.xml"), Main.getResources()));
        List<CountryCode> countrys = parser.getResult();
        assertTrue(countrys.size() > 30);
        for (int i = 1; i < countrys.size(); i++) {
            // Each neighbouring pair must be in non-decreasing pinyin order, so equal keys are
            // allowed.
            assertTrue(countrys.get(i - 1).pinyin.compareTo(countrys.get(i).pinyin) <= 0);
        }
        // get() throws when no GB entry exists, which fails the test.
        CountryCode gb = countrys.stream().filter(c -> "GB".equals(c.isoCode)).findFirst().get();
        assertEquals("United Kingdom", gb.locName);
        // The phone dialogs accept a number only when its formatted form starts with the code.
        assertTrue(PhoneUtil.formatE164("07700 900123", gb.isoCode).startsWith(gb.telCode));
    }
}
