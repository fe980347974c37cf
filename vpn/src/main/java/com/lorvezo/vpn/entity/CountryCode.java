/*
 * Holds a country's names and codes and sorts by the pinyin field.
 */
package com.lorvezo.vpn.entity;

public class CountryCode implements Comparable<CountryCode> {

    public String pinyin;
    public String telCode;
    public String isoCode;
    public String english;
    public String locName;

    @Override
    public int compareTo(CountryCode another) {
        // Ordering follows String.compareTo, so it is case-sensitive by char value.
        return this.pinyin.compareTo(another.pinyin);
    }
}
