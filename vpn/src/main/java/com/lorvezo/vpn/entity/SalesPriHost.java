package com.lorvezo.vpn.entity;

import com.lorvezo.vpn.utils.CurrencyUtil;

/**
 * A private host as a row of the sales table, which also reads price and the row itself (self).
 */
public class SalesPriHost extends PrivateHost {

    // The monthly price with its currency symbol, e.g. "$5.00".
    public String getPrice() {
        return String.format("%s%.2f", CurrencyUtil.toSymbol(getCurrency()), getMonthly());
    }

    /**
     * Lets a table column bind the whole row through a getter, like price.
     */
    public SalesPriHost getSelf() {
        return this;
    }
}
