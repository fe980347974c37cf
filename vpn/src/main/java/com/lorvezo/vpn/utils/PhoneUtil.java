package com.lorvezo.vpn.utils;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.entity.CountryCode;
import com.lorvezo.vpn.parser.CountryParser;

import java.util.List;

/**
 * Phone numbers in the form the service keeps: "00", the country's calling code, then the national
 * number without its leading zeros (e.g. 008613800138000). The calling codes come from
 * resources/data/country.xml.
 */
public class PhoneUtil {
	/**
	 * Loaded on first use under the class lock. It stays null, and loading is retried, when the
	 * resource or the parse fails.
	 */
	private static List<CountryCode> countrys;

	public static boolean isValid(String number, String isoCode) {
		String e164 = formatE164(number, isoCode);
		// Between 8 and 15 digits must follow the "00", e.g. 008613800138000 has 13.
		return e164 != null && e164.matches("00\\d{8,15}");
	}

	/**
	 * A number written with "+" or "00" keeps its own calling code; null when the number holds
	 * other than digits, spaces, "-", "(" or ")", or the country is unknown.
	 */
	public static String formatE164(String number, String isoCode) {
		String telCode = getTelCode(isoCode);
		String digits = Tools.toString(number).replaceAll("[\\s()-]", "");
		if (telCode == null || !digits.matches("\\+?\\d+")) {
			return null;
		}
		if (digits.startsWith("+")) {
			return "00" + digits.substring(1);
		}
		if (digits.startsWith("00")) {
			return digits;
		}
		// Leading zeros are dropped before the country code is prepended.
		return telCode + digits.replaceFirst("^0+", "");
	}

	private static synchronized String getTelCode(String isoCode) {
		if (countrys == null) {
			CountryParser parser = new CountryParser();
			String doc = FileUtil.getResourceAsString("resources/data/country.xml");
			if (doc == null || !parser.doParse(doc, Main.getResources())) {
				return null;
			}
			countrys = parser.getResult();
		}
		for (CountryCode country : countrys) {
			if (country.isoCode != null && country.isoCode.equalsIgnoreCase(isoCode)) {
				// A stored code written as +86, 0086 or 86 becomes 0086 in every case.
				return "00" + country.telCode.replaceFirst("^(\\+|00)", "");
			}
		}
		return null;
	}
}
