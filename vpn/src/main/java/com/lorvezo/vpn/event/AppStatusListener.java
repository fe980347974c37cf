/*
 * Callback given each startup status text as it is announced.
 */
package com.lorvezo.vpn.event;

public interface AppStatusListener {

    void onAppStatusChanged(String text);
}
