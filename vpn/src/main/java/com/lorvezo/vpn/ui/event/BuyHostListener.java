/*
 * Callback for the SalesHostItem chosen, fired by BuyHostNotifier.
 */
package com.lorvezo.vpn.ui.event;

import com.lorvezo.vpn.ui.plan.host.SalesHostItem;

public interface BuyHostListener {

    void onPackageItemSelected(SalesHostItem item);
}
