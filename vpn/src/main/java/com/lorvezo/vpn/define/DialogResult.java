/*
 * Integer outcomes a dialog can report; 0 to 4 are generic results and 5 to 7 name specific
 * follow-up actions.
 */
package com.lorvezo.vpn.define;

public class DialogResult {

    public static final int CLOSED = 0;
    public static final int CONFIRM = 1;
    public static final int CANCEL  = 2;
    public static final int ACTION  = 3;
    public static final int LINKED  = 4;

    public static final int FIND_PWD = 5;
    public static final int USER_REG = 6;
    public static final int SET_PSWD = 7;
}
