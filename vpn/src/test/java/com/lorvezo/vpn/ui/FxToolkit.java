package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.rmi.resp.UpgradeResp;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.image.Image;

/**
 * Starts the JavaFX toolkit once for the UI tests, and gives MainGui the icon and window that only
 * its start() would set up (dialogs take their icon and parent from it); loads the main window.
 */
public class FxToolkit {

    /**
     * Every test class calls this. A later call reuses the running toolkit and sets MainGui's icon
     * and root scene again.
     */
    public static void start() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        try {
            // startup throws IllegalStateException once the toolkit runs. The latch is then
            // released by hand so the await does not sit out its 10 s.
            Platform.startup(started::countDown);
        } catch (IllegalStateException e) {
            started.countDown();
        }
        started.await(10, TimeUnit.SECONDS);
        // Test classes share the toolkit, so closing one test's windows must not end it.
        Platform.setImplicitExit(false);
        if (MainGui.getApplication() == null) {
            // set() below writes into MainGui.getApplication(), so that must be non-null after
            // this line.
            new MainGui();
        }
        set("logoImage", new Image(MainGui.class.getResource("/resources/image/logo_32x32.png").toString()));
        // A Scene is built on the FX thread, so it is created there and handed back.
        FutureTask<Scene> scene = new FutureTask<>(() -> new Scene(new Group()));
        Platform.runLater(scene);
        set("rootScene", scene.get(10, TimeUnit.SECONDS));
    }

    /**
     * Loads the main window's layout on the FX thread; its controller skips the startup loading that
     * its own initialize would start against the API servers.
     */
    public static FXMLLoader loadMainWindow() throws Exception {
        FXMLLoader loader = new FXMLLoader(MainController.class.getResource("/resources/layout/MainController.fxml"), Main.getResources());
        // Every controller the layout names goes through this factory. Only MainController is
        // replaced; the others use their no-argument constructor.
        loader.setControllerFactory(type -> {
            try {
                return type == MainController.class ? new MainController() {
                    @Override
                    public void initialize(URL location, ResourceBundle resources) {
                    }

                    // The controller stays registered: an upgrade offered by a later test is not for it.
                    @Override
                    public void onAppUpgradable(UpgradeResp resp, boolean isLoad) {
                    }
                } : type.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                // Wrapped unchecked because the factory callback cannot throw checked exceptions.
                // The load then fails with this as its cause.
                throw new IllegalStateException(e);
            }
        });
        FutureTask<Object> load = new FutureTask<>(loader::load);
        Platform.runLater(load);
        // A load failure comes back wrapped in ExecutionException; a hung load ends in a timeout
        // after 20 s.
        load.get(20, TimeUnit.SECONDS);
        return loader;
    }

    /**
     * Sets a private field of the running MainGui by name. A renamed field fails with
     * NoSuchFieldException.
     */
    private static void set(String name, Object value) throws Exception {
        Field field = MainGui.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(MainGui.getApplication(), value);
    }
}
