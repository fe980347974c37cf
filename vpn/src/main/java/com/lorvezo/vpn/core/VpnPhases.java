package com.lorvezo.vpn.core;

/**
 * Connection phases, in the order a connect runs through them.
 */
public enum VpnPhases {
    Makeing,
    Authing,
    Discuss,
    Transit,
    Routing
}
