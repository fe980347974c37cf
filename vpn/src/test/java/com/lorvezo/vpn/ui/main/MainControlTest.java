/*
 * Checks MainControl.getPromptData, which turns an API result code into a prompt text plus button
 * labels and the PromptData actions behind them. Also checks that connection status events move
 * the main window's progress bar only on the FX application thread. Expected strings come from the
 * same resource bundle the app loads, so the checks hold in each language.
 */
package com.lorvezo.vpn.ui.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.core.VpnPhases;
import com.lorvezo.vpn.core.VpnStatus;
import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.define.PromptData;
import com.lorvezo.vpn.entity.StringResult;
import com.lorvezo.vpn.event.VpnStatusNotifier;
import com.lorvezo.vpn.ui.FxToolkit;

import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.ProgressBar;
import org.junit.jupiter.api.Test;

class MainControlTest {

    private final ResourceBundle res = Main.getResources();

    @Test
    void serverCodeOffersItsAction() {
        // AccountNotFound pairs a login button carrying GoToUserLogin with a cancel that carries
        // NothingMuch.
        StringResult<PromptData> prompt = MainControl.getPromptData(APICode.AccountNotFound);
        assertEquals(res.getString("ALERT_ACCOUNT_NOT_FOUND"), prompt.value);
        assertEquals(res.getString("LOGIN_ACCOUNT"), prompt.result.ok);
        assertEquals(PromptData.GoToUserLogin, prompt.result.okFlag);
        assertEquals(PromptData.NothingMuch, prompt.result.cancelFlag);
    }

    @Test
    void proxyFailureOffersTheProxyHelp() {
        StringResult<PromptData> prompt = MainControl.getPromptData(APICode.URCode_SetProxyFailed);
        assertEquals(res.getString("PROMPT_SET_PROXY"), prompt.value);
        assertEquals(PromptData.HowSetProxy, prompt.result.okFlag);
    }

    @Test
    void unknownCodeIsShownWithOnlyAClosingButton() {
        // For a code with no mapped prompt, the text still shows the number and only a cancel
        // button labelled CONFRIM is offered.
        StringResult<PromptData> prompt = MainControl.getPromptData(4711);
        assertTrue(prompt.value.contains("4711"));
        assertNull(prompt.result.ok);
        assertEquals(res.getString("CONFRIM"), prompt.result.cancel);
    }

    @Test
    void connectProgressMovesOnTheFxThread() throws Exception {
        FxToolkit.start();
        ProgressBar bar = (ProgressBar) FxToolkit.loadMainWindow().<Parent>getRoot().lookup("#progBar");
        List<Boolean> offFx = new CopyOnWriteArrayList<>();
        // Records, for each progress change, whether it ran off the FX thread. The list is
        // thread-safe because the listener's thread is the thing under test.
        bar.progressProperty().addListener((o, was, now) -> offFx.add(!Platform.isFxApplicationThread()));
        // Status and phase events are sent from the test thread, not the FX thread.
        VpnStatusNotifier.getInstance().notifyStatus(VpnStatus.Connecting, 0);
        VpnStatusNotifier.getInstance().notifyPhases(VpnPhases.Makeing);
        // Waits up to 5 seconds, in 100 ms steps, for at least five progress changes.
        for (int i = 0; i < 50 && offFx.size() < 5; i++)
            Thread.sleep(100);
        // Sent before the assertions, so the status is set back to Disconnected even if they fail.
        VpnStatusNotifier.getInstance().notifyStatus(VpnStatus.Disconnected, 0);
        assertTrue(offFx.size() >= 5);
        assertFalse(offFx.contains(true));
    }
}
