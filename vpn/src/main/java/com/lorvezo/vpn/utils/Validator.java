package com.lorvezo.vpn.utils;

public class Validator {
	public static boolean isEmail(String value) {
		// At least one dot must follow the @, so "a@localhost" is rejected.
		return Tools.toString(value).trim().matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}
}
