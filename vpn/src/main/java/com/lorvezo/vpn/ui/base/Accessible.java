package com.lorvezo.vpn.ui.base;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

/**
 * Base of the controllers that come in by fx:include; the bundle is the one the including
 * layout was loaded with.
 */
public class Accessible implements Initializable {

    protected ResourceBundle res;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // res stays null until the loader calls initialize.
        this.res = resources;
    }
}
