/*
 * Callback run when the user logs in or out; it gets no arguments.
 */
package com.lorvezo.vpn.event;

public interface UserAuthListener {

    void onUserAuthChanged();
}
