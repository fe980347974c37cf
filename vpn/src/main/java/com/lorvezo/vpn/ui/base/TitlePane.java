/*
 * Acts on whichever window holds its scene: minimize and maximize stay hidden until the owner
 * enables them, and the menu shows only when given items. A mouse press records the point inside
 * the scene, and each drag moves the window so that point stays under the cursor. Minimize and
 * close compare that window with the main and lock stages to decide between application-level
 * handling and plain stage calls.
 */
package com.lorvezo.vpn.ui.base;

import com.lorvezo.vpn.LockGui;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.define.DialogResult;
import com.lorvezo.vpn.service.ConfigService;
import com.lorvezo.vpn.ui.CloseRemind;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Title bar of the undecorated windows: title, optional menu, minimize, maximize and close
 * buttons; dragging it moves the window. In the main window close asks CloseRemind (unless told
 * not to) and then hides to the tray or quits.
 */
public class TitlePane extends HBox {

    private final Label label = new Label();
    private final MenuButton menu = new MenuButton("\u2261");
    private final Button btnMin = new Button("\u2014");
    private final Button btnMax = new Button("\u25A1");
    private final Button btnClose = new Button("\u00D7");

    /**
     * Press offset inside the scene; e.g. a press at scene (40, 12) and a drag to screen (500,
     * 300) move the window to (460, 288).
     */
    private double sceneX, sceneY;

    public TitlePane() {
        getStyleClass().add("title-pane");
        setAlignment(Pos.CENTER_LEFT);
        label.getStyleClass().add("title-label");
        label.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(label, Priority.ALWAYS);
        menu.getStyleClass().add("title-menu");
        btnMin.getStyleClass().add("title-min");
        btnMax.getStyleClass().add("title-max");
        btnClose.getStyleClass().add("title-close");
        for (Node node : new Node[]{menu, btnMin, btnMax}) {
            // Binding managed to visible means a hidden control takes no room in the HBox, so the
            // remaining buttons close up to the right of the label.
            node.managedProperty().bind(node.visibleProperty());
            node.setVisible(false);
        }
        getChildren().addAll(label, menu, btnMin, btnMax, btnClose);

        btnMin.setOnAction(e -> onMinimize());
        btnMax.setOnAction(e -> {
            // The window is taken to be a Stage; pressing again restores a maximized window.
            Stage stage = (Stage) getScene().getWindow();
            stage.setMaximized(!stage.isMaximized());
        });
        btnClose.setOnAction(e -> onClose());
        setOnMousePressed(e -> {
            sceneX = e.getSceneX();
            sceneY = e.getSceneY();
        });
        setOnMouseDragged(e -> {
            Window window = getScene().getWindow();
            window.setX(e.getScreenX() - sceneX);
            window.setY(e.getScreenY() - sceneY);
        });
    }

    @Override
    public String getUserAgentStylesheet() {
        return TitlePane.class.getResource("/resources/css/base.css").toExternalForm();
    }

    public String getTitle() {
        return label.getText();
    }

    public void setTitle(String value) {
        label.setText(value);
    }

    public boolean isMinimize() {
        return btnMin.isVisible();
    }

    public void setMinimize(boolean value) {
        btnMin.setVisible(value);
    }

    public boolean isMaximize() {
        return btnMax.isVisible();
    }

    public void setMaximize(boolean value) {
        btnMax.setVisible(value);
    }

    public void setMenu(MenuItem[] items) {
        menu.getItems().setAll(items);
        // items must not be null; an empty array clears the menu and hides it.
        menu.setVisible(items.length > 0);
    }

    private void onMinimize() {
        Window window = getScene().getWindow();
        // The main stage minimizes through the application object; every other window is just
        // iconified.
        if (window == MainGui.getPrimaryStage()) {
            MainGui.getApplication().mini();
        } else {
            ((Stage) window).setIconified(true);
        }
    }

    private void onClose() {
        Window window = getScene().getWindow();
        if (window == MainGui.getPrimaryStage()) {
            ConfigService config = ConfigService.getInstance();
            // The reminder shows unless NoCloseTips is true, and any result but CONFIRM leaves the
            // window open.
            if (!config.getBoolean("NoCloseTips", false)) {
                CloseRemind dialog = new CloseRemind(window);
                dialog.showAndWait();
                if (dialog.getFinish() != DialogResult.CONFIRM) {
                    return;
                }
            }
            // OnCloseHide, false by default, chooses hiding the main window over exiting.
            if (config.getBoolean("OnCloseHide", false)) {
                MainGui.getApplication().hide();
            } else {
                MainGui.getApplication().exit();
            }
        } else if (window == LockGui.getPrimaryStage()) {
            // The lock window runs without implicit exit, so closing it has to end the program.
            Platform.exit();
            // System.exit follows Platform.exit so the JVM ends even if non-daemon threads keep
            // running.
            System.exit(0);
        } else {
            ((Stage) window).close();
        }
    }
}
