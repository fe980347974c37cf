package com.lorvezo.vpn.ui.base;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

/**
 * Base of the main window's controller: the bundle, and #onMousePressed / #onMouseDragged that
 * move the window of the node the layout puts them on.
 */
public class Draggable implements Initializable {

    protected ResourceBundle res;

    private double sceneX, sceneY;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.res = resources;
    }

    @FXML
    public void onMousePressed(MouseEvent event) {
        sceneX = event.getSceneX();
        sceneY = event.getSceneY();
    }

    @FXML
    public void onMouseDragged(MouseEvent event) {
        Window window = ((Node) event.getSource()).getScene().getWindow();
        window.setX(event.getScreenX() - sceneX);
        window.setY(event.getScreenY() - sceneY);
    }
}
