/*
 * Adds nothing to its Accessible base: the constructor is empty, and initialize only delegates to
 * the superclass.
 */
package com.lorvezo.vpn.ui.plan;

import com.lorvezo.vpn.ui.base.Accessible;

import java.net.URL;
import java.util.ResourceBundle;

/**
 * 充值卡
 */
public class PrepaidCard extends Accessible {

	public PrepaidCard() {
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);
	}
}
