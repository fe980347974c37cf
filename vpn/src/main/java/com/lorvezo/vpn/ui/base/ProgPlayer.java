/*
 * Stacks a circle under a three-quarter arc that a one-second rotation spins endlessly; play, stop
 * and setSucc swap style classes and arc visibility so the stylesheet colours each state.
 */
package com.lorvezo.vpn.ui.base;

import javafx.animation.Animation;
import javafx.animation.RotateTransition;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

/**
 * One step of the connect progress: idle after stop(), a spinning arc after play(), done after
 * setSucc() (style classes "playing" and "succ").
 */
public class ProgPlayer extends StackPane {

    /**
     * Radius 8 like the dot, starting at 90 degrees and sweeping 270, so the quarter gap makes the
     * rotation visible.
     */
    private final Arc arc = new Arc(0, 0, 8, 8, 90, 270);
    private final RotateTransition spin = new RotateTransition(Duration.seconds(1), arc);

    public ProgPlayer() {
        getStyleClass().add("prog-player");
        Circle dot = new Circle(8);
        dot.getStyleClass().add("prog-dot");
        arc.getStyleClass().add("prog-arc");
        arc.setVisible(false);
        spin.setByAngle(360);
        spin.setCycleCount(Animation.INDEFINITE);
        getChildren().addAll(dot, arc);
    }

    @Override
    public String getUserAgentStylesheet() {
        return ProgPlayer.class.getResource("/resources/css/base.css").toExternalForm();
    }

    public void play() {
        // removeAll clears succ even if it was added more than once.
        getStyleClass().removeAll("succ");
        getStyleClass().add("playing");
        arc.setVisible(true);
        spin.play();
    }

    public void stop() {
        spin.stop();
        arc.setVisible(false);
        getStyleClass().removeAll("playing", "succ");
    }

    public void setSucc() {
        // Stopping first hides the arc and clears playing before succ is added.
        stop();
        getStyleClass().add("succ");
    }
}
