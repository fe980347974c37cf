/*
 * FXML controller whose initialize does nothing; the view it backs has no behaviour wired here.
 */
package com.lorvezo.vpn.ui.info;

import com.lorvezo.vpn.ui.base.Accessible;

import java.net.URL;
import java.util.ResourceBundle;

public class OrderLayout extends Accessible{

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}	
	
}
