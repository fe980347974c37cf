/*
 * Callbacks for the confirm and cancel prompt buttons, each given the clicked button.
 */
package com.lorvezo.vpn.ui.event;

import javafx.scene.control.Button;

public interface PromptListener {

    void onConfirmClicked(Button button);

    void onCancelClicked(Button button);
}
