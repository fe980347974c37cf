/*
 * A transparent, undecorated stage holding a spinner over a text label; given a parent, it becomes
 * window-modal and, each time it is about to show, copies the parent's position and size so it
 * covers the parent exactly.
 */
package com.lorvezo.vpn.ui.base;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Busy overlay laid over the parent window (it blocks that window until close()); show(String)
 * adds a text under the spinner.
 */
public class MaskStage extends Stage {

    private final Label label = new Label();

    public MaskStage(Window parent) {
        initStyle(StageStyle.TRANSPARENT);
        if (parent != null) {
            initOwner(parent);
            initModality(Modality.WINDOW_MODAL);
            // Copying on every WINDOW_SHOWING rather than once keeps a reused mask aligned after
            // the parent moves or resizes.
            addEventHandler(WindowEvent.WINDOW_SHOWING, e -> {
                setX(parent.getX());
                setY(parent.getY());
                setWidth(parent.getWidth());
                setHeight(parent.getHeight());
            });
        }
        VBox box = new VBox(10, new ProgressIndicator(), label);
        box.getStyleClass().add("mask-pane");
        Scene scene = new Scene(box);
        // A transparent fill leaves only what the mask-pane style paints.
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add(MaskStage.class.getResource("/resources/css/base.css").toExternalForm());
        setScene(scene);
    }

    public void show(String text) {
        label.setText(text);
        show();
    }
}
