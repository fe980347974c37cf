package com.lorvezo.vpn.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A private host on sale, with its price for each period.
 */
@Getter
@Setter
public class PrivateHost {

    private String id;
    private String location;
    private String isoCode;
    /**
     * One price per period, all in currency; SalesPriHost shows only the monthly one.
     */
    private double monthly;
    private double quarterly;
    private double semiannually;
    private double yearly;
    private int priority;
    private String currency;
    private String desc;
}
