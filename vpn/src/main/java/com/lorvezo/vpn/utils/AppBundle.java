package com.lorvezo.vpn.utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * One bundle over several base names; a key found under an earlier name is not replaced by a
 * later one.
 */
public class AppBundle extends ResourceBundle {
	private final Map<String, Object> values = new HashMap<>();

	public AppBundle(List<String> bundleNames, Locale locale, ResourceBundle.Control control) {
		for (String name : bundleNames) {
			// getBundle throws MissingResourceException when a base name has no bundle for the
			// locale or its fallbacks, so one missing name fails the whole construction.
			ResourceBundle bundle = ResourceBundle.getBundle(name, locale, control);
			for (String key : bundle.keySet()) {
				values.putIfAbsent(key, bundle.getObject(key));
			}
		}
	}

	@Override
	protected Object handleGetObject(String key) {
		return values.get(key);
	}

	@Override
	public Enumeration<String> getKeys() {
		return Collections.enumeration(values.keySet());
	}
}
