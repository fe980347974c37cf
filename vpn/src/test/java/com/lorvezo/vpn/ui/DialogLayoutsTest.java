/*
 * Builds fifteen dialogs in one FX-thread task, each with a null owner, and fails if any
 * constructor throws. For each dialog it checks that a scene exists and, using reflection, that
 * every @FXML field declared on that class is set. For AboutDialog it also checks the formatted
 * version text.
 */
package com.lorvezo.vpn.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.core.Authorization;
import com.lorvezo.vpn.ui.base.DragStage;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each dialog builds itself from its layout: the load only succeeds when every %KEY, #handler and
 * fx:id type fits, and every @FXML field of the class gets its node.
 */
class DialogLayoutsTest {

    @BeforeAll
    static void startFx() throws Exception {
        FxToolkit.start();
    }

    @Test
    void everyDialogLoadsItsLayout() throws Exception {
        FutureTask<List<DragStage>> task = new FutureTask<>(() -> {
            // A typed null Window lets each constructor take the Window overload.
            Window w = null;
            // CheckUpgrade's constructor is reached by reflection with setAccessible, unlike the
            // other dialogs.
            Constructor<CheckUpgrade> check = CheckUpgrade.class.getDeclaredConstructor(Window.class);
            check.setAccessible(true);
            return List.of(new UserLoginDlg(w), new UserRegistDlg(w), new FindPasswdDlg(w), new SetPasswdDlg(w),
                    new BindPhoneDlg(w), new CountrySelector(w), new Authorization(w), new AboutDialog(w),
                    check.newInstance(w), new UpgradeDialog(w), new DownloadDlg(w, (String) null),
                    new AppShareDlg(w), new WebBrowser(w), new SetProxyHelp(w), new BridgeSelector(w));
        });
        Platform.runLater(task);
        // An exception in any constructor surfaces here as an ExecutionException and fails the
        // test.
        for (DragStage dialog : task.get(30, TimeUnit.SECONDS)) {
            String name = dialog.getClass().getSimpleName();
            assertNotNull(dialog.getScene(), name + ".fxml did not load");
            // getDeclaredFields lists only this class's own fields, so @FXML fields inherited from
            // a superclass are not checked.
            for (Field field : dialog.getClass().getDeclaredFields()) {
                if (field.isAnnotationPresent(FXML.class)) {
                    field.setAccessible(true);
                    assertNotNull(field.get(dialog), name + " has no node for " + field.getName());
                }
            }
            if (dialog instanceof AboutDialog) {
                // The layout texts are format patterns filled in by initialize.
                Label version = (Label) dialog.getScene().getRoot().lookup("#version");
                // Expects the DLG_ABOUT_VERSION pattern formatted with "4.0".
                assertEquals(String.format(Main.getResources().getString("DLG_ABOUT_VERSION"), "4.0"), version.getText());
            }
        }
    }
}
