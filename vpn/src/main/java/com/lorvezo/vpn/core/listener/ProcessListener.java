/*
 * Callback contract for reporting that a process was interrupted, with an integer code.
 */
package com.lorvezo.vpn.core.listener;

public interface ProcessListener {

    void onInterrupted(int code);
}
