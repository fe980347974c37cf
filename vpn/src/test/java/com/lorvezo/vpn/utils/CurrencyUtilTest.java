/*
 * Checks that CurrencyUtil maps currency codes to symbols, falls back to ¤ for an unknown code and
 * to an empty string for null, and that toLocale translates RMB but passes USD through unchanged.
 */
package com.lorvezo.vpn.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CurrencyUtilTest {

    @Test
    void mapsCodesAndFallsBack() {
        assertEquals("$", CurrencyUtil.toSymbol("USD"));
        assertEquals("¤", CurrencyUtil.toSymbol("XYZ"));
        assertEquals("", CurrencyUtil.toSymbol(null));
        assertEquals("元", CurrencyUtil.toLocale("RMB"));
        assertEquals("USD", CurrencyUtil.toLocale("USD"));
    }
}
