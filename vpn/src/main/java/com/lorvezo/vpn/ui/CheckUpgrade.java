/*
 * Shows a modal dialog that checks for an application upgrade as soon as it is constructed. The
 * constructor loads the layout and starts a pool task that submits an Upgrade request. The task
 * reports one of four messages through setFinish, which replaces the progress area with an icon
 * and relabels the cancel button. When a greater version is found, the dialog also closes itself
 * with result 3, and the static showAndWait then hands the response to AppUpdateNotifier. The
 * constructor is private, so callers go through showAndWait(Window).
 */
package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.DialogResult;
import com.lorvezo.vpn.event.AppUpdateNotifier;
import com.lorvezo.vpn.rmi.Upgrade;
import com.lorvezo.vpn.rmi.resp.UpgradeResp;
import com.lorvezo.vpn.ui.base.DragStage;
import com.lorvezo.vpn.utils.Tools;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class CheckUpgrade extends DragStage {
    private Logger log = Logger.getLogger(this.getClass().getName());
    private final String fxml = Settings.Constant.FXML_PATH + CheckUpgrade.class.getSimpleName() + ".fxml";
    private final String image = "/resources/image/Image.png";

    private AppUpdateNotifier auNotifier;
    /**
     * Written by the background task and read by showAndWait after the dialog has closed.
     */
    private UpgradeResp resp = null;

    @FXML
    private VBox msgBox;
    @FXML
    private Label msgLabel;
    @FXML
    private Button btnCancel;
    @FXML
    private ImageView msgIcon;
    @FXML
    private AnchorPane progPane;
    @FXML
    private ProgressBar progressBar;

    private CheckUpgrade(Window parent) {
        super(parent);
        URL url = this.getClass().getResource(fxml);

        FXMLLoader loader = new FXMLLoader(url);
        loader.setResources(Main.getResources());
        loader.setController(this);

        this.setResizable(false);
        this.initModality(Modality.WINDOW_MODAL);
        this.initStyle(StageStyle.TRANSPARENT);
        try {
            Scene scene = new Scene(loader.load());
            scene.setFill(Color.TRANSPARENT);
            this.setScene(scene);
        } catch (IOException e) {
            log.warning(e.getMessage());
        }

        this.getIcons().add(MainGui.getLogoImage());
        auNotifier = AppUpdateNotifier.getInstance();

        // The check starts before the dialog is shown; its UI changes are posted with runLater and
        // apply when the FX thread reaches them.
        Settings.Variable.threadPool.execute(()-> {
            Upgrade remote = new Upgrade();
            if (!remote.doSubmit()) {
                setFinish(res.getString("ERROR_CONNECT_FAIL"));
            } else if ((resp = remote.getResult()) == null) {
                setFinish(res.getString("PARSE_DATA_ERROR"));
            } else {
                // The running version is fixed in Settings, and any remote version greater than 4.0
                // counts as an upgrade.
                double appVersion = Tools.toDouble(Settings.Constant.appVersion);
                // Versions are compared as doubles; for example, a remote 4.1 against a running
                // 4.0 asks to upgrade, while an equal or lower version reports none.
                if (remote.getResult().version > appVersion) {
                    setFinish(res.getString("ASK_UPGRADE"));
                    // close and the result 3 are set together in one FX task.
                    Platform.runLater(()->{
                        this.close();
                        finish = 3;
                    });
                } else {
                    setFinish(res.getString("NOT_FOUND_UPGRADE"));
                }
            }
        });
    }

    public static void showAndWait(Window parent) {
        CheckUpgrade dialog = new CheckUpgrade(parent);
        dialog.showAndWait();
        // Only the result 3 set by the check triggers the notifier.
        if(dialog.getFinish() == 3) {
            dialog.auNotifier.notify(dialog.resp, false);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
    }

    private void setFinish(final String message){
        String text = res.getString("CONFRIM");
        URL url = this.getClass().getResource(this.image);

        Platform.runLater(()->{
            btnCancel.setText(text);
            msgLabel.setText(message);
            progressBar.setVisible(false);
            // progPane is removed from msgBox, so a second call removes nothing further.
            msgBox.getChildren().remove(progPane);
            msgIcon.setImage(new Image(url.toString()));
        });
    }

    @FXML
    void onAction(ActionEvent event) {
        // The same button cancels during the check and acknowledges the message afterwards; either
        // way the result is CANCEL.
        if(event.getSource() == btnCancel){
            this.close();
            this.finish = DialogResult.CANCEL;
        }
    }
}
