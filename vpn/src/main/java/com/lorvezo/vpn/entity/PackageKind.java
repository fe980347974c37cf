package com.lorvezo.vpn.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the plan kinds list; id is one of the define.PackageKind values.
 */
@Getter
@Setter
public class PackageKind {

    /**
     * A byte, so ids must stay within -128 to 127.
     */
    private byte id;
    private String name;
    private boolean hot;
}
