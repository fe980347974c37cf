/*
 * Maps currency codes to display text. toLocale gives the native unit character for yuan and yen
 * codes, passes other codes through unchanged and gives empty text for null. toSymbol gives a
 * currency symbol for each listed code, "¤" for unknown codes and empty text for null.
 */
package com.lorvezo.vpn.utils;

public class CurrencyUtil {
	public static String toLocale(String currency) {
		if (currency == null) {
			return "";
		}
		switch (currency) {
		case "CNY":
		case "RMB":
			return "元";
		case "JPY":
			return "円";
		}
		return currency;
	}

	public static String toSymbol(String currency) {
		if (currency == null) {
			return "";
		}
		switch (currency) {
		case "CNY":
		case "RMB":
			return "￥";
		case "KRW":
		case "WON":
			return "₩";
		case "VND":
			return "₫";
		case "JPY":
			return "¥";
		case "THB":
			return "฿";
		case "EUR":
			return "€";
		case "GBP":
			return "￡";
		case "USD":
			return "$";
		case "CRC":
			return "￠";
		case "BRC":
			return "₢";
		case "GRD":
			return "₯";
		case "LAK":
			return "₭";
		case "FRF":
			return "₣";
		case "ITL":
			return "₤";
		case "NGN":
			return "₦";
		case "ESP":
			return "₧";
		case "PHP":
			return "₱";
		case "KHR":
			return "៛";
		case "PKR":
			return "₨";
		case "BDT":
			return "৳";
		case "ILS":
			return "₪";
		case "MNT":
			return "₮";
		}
		return "¤";
	}
}
