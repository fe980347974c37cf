/*
 * Derives the display language from Settings.Constant.LOCALE and loads resource bundles for it.
 * getLanguage reduces the locale to en, zh-Hans or zh-Hant. getResourceBundle maps these to
 * English, simplified Chinese or traditional Chinese and reads the bundles through UTF8Control.
 */
package com.lorvezo.vpn.utils;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.ui.UTF8Control;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class Language {
	public static ResourceBundle getResourceBundle(List<String> bundleNames) {
		Locale locale = Locale.ENGLISH;
		String language = getLanguage();
		if (language.equalsIgnoreCase("zh-Hant")) {
			locale = Locale.TRADITIONAL_CHINESE;
		} else if (language.equalsIgnoreCase("zh-Hans")) {
			locale = Locale.SIMPLIFIED_CHINESE;
		}
		return new AppBundle(bundleNames, locale, new UTF8Control());
	}

	public static String getIsoCode() {
		Locale locale = Locale.getDefault();
		return locale == null ? "CN" : locale.getCountry();
	}

	public static String getLanguage() {
		Locale locale = Settings.Constant.LOCALE;
		String language = Tools.toString(locale.getLanguage());
		String tag = locale.toLanguageTag();
		String result = "en";
		// A Chinese tag that StringUtil.contains matches against these markers gives zh-Hant, any
		// other zh tag gives zh-Hans, and a non-Chinese locale stays en.
		String[] traditional = { "HK", "TW", "MO", "Hant", "CHT" };
		if (language.toLowerCase().startsWith("zh")) {
			if (StringUtil.contains(tag, traditional)) {
				result = "zh-Hant";
			} else {
				result = "zh-Hans";
			}
		}
		return result;
	}
}
