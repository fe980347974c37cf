package com.lorvezo.vpn.ui.base;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

/**
 * Base of the main window's controller: the bundle handed in by the FXMLLoader.
 */
public class Draggable implements Initializable {

    protected ResourceBundle res;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // res stays null until the FXMLLoader calls initialize.
        this.res = resources;
    }
}
