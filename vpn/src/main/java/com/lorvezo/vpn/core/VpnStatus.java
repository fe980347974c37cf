/*
 * Connection states that VpnService publishes through VpnStatusNotifier.
 */
package com.lorvezo.vpn.core;

public enum VpnStatus{
    Connecting, Disconnecting, Disconnected, Connected, Authorizing, Waiting, Warning

}
