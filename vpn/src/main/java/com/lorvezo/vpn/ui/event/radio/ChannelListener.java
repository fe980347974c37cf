/*
 * Callback given the ChannelData of the pay channel radio just chosen.
 */
package com.lorvezo.vpn.ui.event.radio;

import com.lorvezo.vpn.ui.plan.ChannelData;

public interface ChannelListener {

    void onRadioSelected(ChannelData data);
}
