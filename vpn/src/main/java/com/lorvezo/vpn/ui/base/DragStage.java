package com.lorvezo.vpn.ui.base;

import com.lorvezo.vpn.define.DialogResult;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Base of the dialogs: the owner window, the result code read after showAndWait (0 = closed
 * without a button) and the bundle handed in by the FXMLLoader.
 */
public class DragStage extends Stage implements Initializable {

    protected Window parent;
    protected int finish = DialogResult.CLOSED;
    protected ResourceBundle res;

    /**
     * initOwner must come before the stage is shown, so it runs here. A null parent leaves the
     * stage unowned.
     */
    public DragStage(Window parent) {
        this.parent = parent;
        if (parent != null) {
            initOwner(parent);
        }
    }

    public int getFinish() {
        return finish;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.res = resources;
    }
}
