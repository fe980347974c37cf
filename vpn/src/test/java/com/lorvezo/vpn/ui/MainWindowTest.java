/*
 * Loads the main window through FxToolkit.loadMainWindow, whose controller skips startup loading.
 * The test then sends a status text, a node list and a mobile reply through the singleton
 * notifiers from the test thread. It reads the status label, the node table and the QR image on
 * the FX thread to check that each notification reached its tab. Last, it switches to the node tab
 * and checks which pane is visible.
 */
package com.lorvezo.vpn.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.vpn.event.AppStatusNotifier;
import com.lorvezo.vpn.event.GetMobileNotifier;
import com.lorvezo.vpn.event.NodeLoadNotifier;
import com.lorvezo.vpn.rmi.resp.GetMobileResp;
import com.lorvezo.vpn.rmi.resp.ServiceListResp;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The main window layout loads with the app bundle, and the notifiers reach its tabs.
 */
class MainWindowTest {

    @BeforeAll
    static void startFx() throws Exception {
        FxToolkit.start();
    }

    /**
     * Runs call on the FX thread and waits up to 20 s for its result.
     */
    private static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    @Test
    void mainWindowShowsStatusNodesAndMobileCode() throws Exception {
        FXMLLoader loader = FxToolkit.loadMainWindow();
        Parent root = loader.getRoot();

        // The notifiers are called from the test thread; the reads below run later through onFx,
        // so updates that the controller posted to the FX thread with runLater are already
        // applied.
        AppStatusNotifier.getInstance().notify("status text");

        ServiceListResp resp = new ServiceListResp();
        // One server, Japan, holding the single Tokyo node the table should list.
        ServiceListResp.Server server = new ServiceListResp.Server("Japan", "JP");
        ServiceListResp.PublicNode node = new ServiceListResp.PublicNode();
        node.setName("Tokyo");
        node.setCode("JP");
        server.node.add(node);
        resp.publicServer.add(server);
        NodeLoadNotifier.getInstance().notify(resp);

        GetMobileResp mobile = new GetMobileResp(0);
        // Any URL serves here; the assertion only needs an image to be set from it.
        mobile.qrcode = "http://127.0.0.1/app";
        GetMobileNotifier.getInstance().notify(mobile);

        assertEquals("status text", onFx(() -> ((Label) root.lookup("#statusLabel")).getText()));
        // List.copyOf takes the table items on the FX thread, and the comparison checks that the
        // table holds exactly the one node sent.
        assertEquals(List.of(node), onFx(() -> List.copyOf(((TableView<?>) root.lookup("#tableView")).getItems())));
        assertNotNull(onFx(() -> ((ImageView) root.lookup("#qrView")).getImage()));

        MainController controller = loader.getController();
        onFx(() -> {
            // showTab changes pane visibility and runs on the FX thread.
            controller.showTab(MainController.TabPane.NODE);
            return null;
        });
        // Visibility is read after onFx has returned, so the switch is complete; the node pane
        // shows and the main pane hides.
        assertTrue(root.lookup("#paneNode").isVisible());
        assertTrue(!root.lookup("#paneMain").isVisible());
    }
}
