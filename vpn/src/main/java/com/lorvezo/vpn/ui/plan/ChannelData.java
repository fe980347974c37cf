package com.lorvezo.vpn.ui.plan;

import com.lorvezo.vpn.entity.PayChannel;

/**
 * The pay channel whose radio was chosen, sent through ChannelNotifier.
 */
public class ChannelData {
	/**
	 * The channel is held as given, null included; nothing is copied.
	 */
	private PayChannel item;

	public ChannelData(PayChannel item) {
		this.item = item;
	}

	public PayChannel getItem() {
		return item;
	}
}
