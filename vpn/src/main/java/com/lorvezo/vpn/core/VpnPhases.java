package com.lorvezo.vpn.core;

/**
 * Phase names are used as they stand; their order is the only thing the shown code defines.
 */
public enum VpnPhases {
    Makeing,
    Authing,
    Discuss,
    Transit,
    Routing
}
