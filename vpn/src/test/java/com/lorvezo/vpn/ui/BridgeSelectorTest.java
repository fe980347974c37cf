/*
 * Opens BridgeSelector for a Tokyo node and checks that each update to its progress bar happens on
 * the FX thread. A listener notes for every progress change whether it came from another thread.
 * The test polls up to 600 × 100 ms = 60 s for the bar to reach 1, closes the dialog and asserts
 * that the bar filled and that no change came from another thread.
 */
package com.lorvezo.vpn.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.vpn.rmi.resp.ServiceListResp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.ProgressBar;
import org.junit.jupiter.api.Test;

/**
 * The bridge picker that a connect through a non-bridge node opens.
 */
class BridgeSelectorTest {

    @Test
    void progressMovesOnTheFxThread() throws Exception {
        FxToolkit.start();
        // The dialog has to be built on the FX thread; the test thread waits up to 20 s for it.
        FutureTask<BridgeSelector> make = new FutureTask<>(() -> new BridgeSelector(null));
        Platform.runLater(make);
        BridgeSelector dialog = make.get(20, TimeUnit.SECONDS);
        ProgressBar bar = (ProgressBar) dialog.getScene().lookup("#progressBar");
        List<Boolean> offFx = new CopyOnWriteArrayList<>();
        // Each change appends true when it happens off the FX thread, so a single stray update
        // fails the last assertion.
        bar.progressProperty().addListener((o, was, now) -> offFx.add(!Platform.isFxApplicationThread()));
        ServiceListResp.PublicNode node = new ServiceListResp.PublicNode();
        node.setName("Tokyo");
        node.setCode("JP");
        // showAndWait blocks until close, so it is started with runLater to keep the test thread
        // free to poll.
        Platform.runLater(() -> dialog.showAndWait(node));
        // Loading ends by filling the bar.
        for (int i = 0; i < 600 && bar.getProgress() < 1; i++)
            Thread.sleep(100);
        // Closing also ends the showAndWait started above.
        Platform.runLater(dialog::close);
        assertTrue(bar.getProgress() >= 1);
        assertFalse(offFx.contains(true));
    }
}
