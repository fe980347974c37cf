package com.lorvezo.vpn.ui.base;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.ui.MainController.TabPane;

import java.util.EnumMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.TilePane;

/**
 * Tab bar of the main window, one button per MainController.TabPane (text from TAB_MAIN ...
 * TAB_HELP); a click asks the controller to show that tab, which selects the button back.
 */
public class TabsPane extends TilePane {

    private final Map<TabPane, ToggleButton> buttons = new EnumMap<>(TabPane.class);

    public TabsPane() {
        getStyleClass().add("tabs-pane");
        ResourceBundle res = Main.getResources();
        ToggleGroup group = new ToggleGroup();
        for (TabPane tab : TabPane.values()) {
            // The key is "TAB_" plus the constant name, so MAIN reads TAB_MAIN. A missing key
            // throws MissingResourceException.
            ToggleButton button = new ToggleButton(res.getString("TAB_" + tab.name()));
            button.getStyleClass().add("tab-button");
            button.setToggleGroup(group);
            // The maximum size lets each button fill its tile.
            button.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            button.setOnAction(e -> MainGui.getController().showTab(tab));
            buttons.put(tab, button);
            getChildren().add(button);
        }
        // The MAIN tab starts selected.
        buttons.get(TabPane.MAIN).setSelected(true);
    }

    @Override
    public String getUserAgentStylesheet() {
        return TabsPane.class.getResource("/resources/css/base.css").toExternalForm();
    }

    /**
     * Runs on the caller's thread, unlike remove.
     */
    public void setSelected(TabPane tab) {
        buttons.get(tab).setSelected(true);
    }

    public void remove(TabPane tab) {
        // The review notice reaches MainController on the loader's pool thread.
        Platform.runLater(() -> getChildren().remove(buttons.get(tab)));
    }
}
