package com.lorvezo.vpn.ui.main;

import com.lorvezo.vpn.ui.base.Accessible;

import java.net.URL;
import java.util.ResourceBundle;

/**
 * Controller that only runs the base initialize.
 */
public class MainConnect extends Accessible {

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);
	}
}
