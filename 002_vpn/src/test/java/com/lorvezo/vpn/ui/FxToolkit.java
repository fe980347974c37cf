package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.MainGui;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.image.Image;

/**
 * Starts the JavaFX toolkit once for the UI tests, and gives MainGui the icon and window that only
 * its start() would set up (dialogs take their icon and parent from it).
 */
public class FxToolkit {

    public static void start() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        try {
            Platform.startup(started::countDown);
        } catch (IllegalStateException e) {
            started.countDown();
        }
        started.await(10, TimeUnit.SECONDS);
        // Test classes share the toolkit, so closing one test's windows must not end it.
        Platform.setImplicitExit(false);
        if (MainGui.getApplication() == null) {
            new MainGui();
        }
        set("logoImage", new Image(MainGui.class.getResource("/resources/image/logo_32x32.png").toString()));
        FutureTask<Scene> scene = new FutureTask<>(() -> new Scene(new Group()));
        Platform.runLater(scene);
        set("rootScene", scene.get(10, TimeUnit.SECONDS));
    }

    private static void set(String name, Object value) throws Exception {
        Field field = MainGui.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(MainGui.getApplication(), value);
    }
}
