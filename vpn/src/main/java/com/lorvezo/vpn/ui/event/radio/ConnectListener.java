/*
 * Callbacks for route and drive radio changes, with the sending group and the new flag.
 */
package com.lorvezo.vpn.ui.event.radio;

import javafx.scene.control.ToggleGroup;

public interface ConnectListener {

    void onRouteChanged(ToggleGroup group, boolean global);

    void onDriveChanged(ToggleGroup group, boolean drive);
}
