/*
 * Checks that InitialService.getReview, while Settings.Variable.isReview is set, asks the web
 * server in Settings.Variable.webServer and then either ends review mode or keeps it. Ending it
 * clears the flag and the saved isReview setting. Keeping it trims the main window's tab bar. The
 * main window is loaded first so the tab count can be read. The global flag is reset in finally
 * because other tests read it.
 */
package com.lorvezo.vpn.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.stub.ApiServer;
import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.service.ConfigService;
import com.lorvezo.vpn.service.InitialService;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;
import org.junit.jupiter.api.Test;

/**
 * Review mode (InitialService.getReview) takes PLAN and MOBI off the main window's tab bar.
 */
class ReviewModeTest {

    /**
     * Counts the children of #paneTabs on the FX application thread, since the scene graph may
     * only be touched there. The FutureTask lets the test thread block on the answer for up to 10
     * seconds.
     */
    private static int tabs(Parent root) throws Exception {
        FutureTask<Integer> task = new FutureTask<>(() -> ((Pane) root.lookup("#paneTabs")).getChildren().size());
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    @Test
    void reviewRemovesPlanAndMobiUntilTheServerEndsIt() throws Exception {
        FxToolkit.start();
        Parent root = FxToolkit.loadMainWindow().getRoot();
        InitialService service = new InitialService(Main.getResources());
        // Port 0 lets the server take any free port, which getPort reads back for the URL below.
        ApiServer server = ApiServer.start(0);
        try {
            Settings.Variable.isReview = true;
            // The stand-in answers 0: review ends, is remembered, and every tab stays.
            Settings.Variable.webServer = List.of(new WebServer("http://127.0.0.1:" + server.getPort()));
            assertTrue(service.getReview());
            assertFalse(Settings.Variable.isReview);
            // With a default of true, this passes only when ConfigService actually holds false
            // under isReview.
            assertFalse(ConfigService.getInstance().getBoolean("isReview", true));
            // All five tabs are present outside review mode; review drops two of them, which
            // leaves the 3 checked below.
            assertEquals(5, tabs(root));

            // No answer while in review mode keeps the app in review.
            Settings.Variable.isReview = true;
            server.stop();
            assertFalse(service.getReview());
            assertEquals(3, tabs(root));
        } finally {
            server.stop();
            Settings.Variable.isReview = false;
        }
    }
}
