package com.lorvezo.vpn.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A package on sale, filled from a GetPackage &lt;package&gt; element.
 */
@Getter
@Setter
public class PackageItem {

    private String id;
    private byte kind;
    private String purchase;
    private String subscribe;
    private long quantity;
    private int units;
    private boolean hotFlag;
    private String name;
    private String desc;
    /**
     * Price and currency are kept apart; join them only for display, as SalesPriHost.getPrice
     * does.
     */
    private double price;
    private byte validUnit;
    private long validValue;
    private String currency;
}
