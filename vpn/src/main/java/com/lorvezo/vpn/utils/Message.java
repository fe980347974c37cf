/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorvezo.vpn.utils;

public class Message {
}
