/*
 * Builds the About window as a modal, undecorated, transparent stage from an FXML layout, with
 * this instance as its controller. Once loaded, initialize fills the version, release date and
 * contact labels by treating each label's FXML text as a format pattern. The standby-site row
 * appears only when a standby site is configured. OK closes the dialog with a confirm result. The
 * link handlers open the mail client or the browser through AppUtil.
 */
package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.DialogResult;
import com.lorvezo.vpn.ui.base.DragStage;
import com.lorvezo.vpn.utils.AppUtil;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class AboutDialog extends DragStage {
    /**
     * The path is the configured FXML folder plus the class's simple name plus ".fxml", so the
     * layout file must carry the class's name.
     */
    private final String fxml
            = Settings.Constant.FXML_PATH + AboutDialog.class.getSimpleName() + ".fxml";

    @FXML private Label version;
    @FXML private Label release;
    @FXML private Label mailLabel;
    @FXML private Label homeLabel;
    @FXML private Hyperlink mailLink;
    @FXML private Hyperlink homeLink;
    @FXML private HBox slaveBox;
    @FXML private Label slaveLabel;
    @FXML private Hyperlink slaveLink;
    @FXML private Button btnOK;

    public AboutDialog(Window parent) {
        super(parent);

        URL url = getClass().getResource(fxml);
        FXMLLoader loader = new FXMLLoader(url);
        loader.setResources(Main.getResources());
        // With this instance as controller, load() injects the @FXML fields and calls initialize,
        // so the labels are filled before the scene is built.
        loader.setController(this);

        setResizable(false);
        initModality(Modality.WINDOW_MODAL);
        // Stage style can only be set before the stage is first shown, which the constructor
        // guarantees.
        initStyle(StageStyle.TRANSPARENT);

        try {
            Scene scene = new Scene(loader.load());
            scene.setFill(Color.TRANSPARENT);
            setScene(scene);
        } catch (IOException e) {
            LogUtil.e(e);
        }

        getIcons().add(MainGui.getLogoImage());
    }

    public static void showAndWait(Window parent) {
        // Building the dialog inside runLater lets callers on any thread open it. The caller
        // returns at once instead of blocking until the dialog closes.
        Platform.runLater(() -> new AboutDialog(parent).showAndWait());
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        // Each label's FXML text acts as a format pattern; for example, a text containing %s gets
        // the app version in its place.
        version.setText(String.format(version.getText(), Settings.Constant.appVersion));
        release.setText(String.format(release.getText(), Settings.Constant.releaseDate));
        // Formatting with an empty string only removes the placeholder, leaving the label's fixed
        // text.
        mailLabel.setText(String.format(mailLabel.getText(), ""));
        homeLabel.setText(String.format(homeLabel.getText(), ""));
        mailLink.setText("support@vendor.example");
        homeLink.setText("https://www.vendor.example");
        //备用官网
        String slaveHome = Settings.Variable.standbySite;
        // The row keeps its FXML state unless a standby site is set; only then is it filled and
        // made visible.
        if (StringUtil.notEmpty(slaveHome)) {
            slaveLabel.setText(String.format(slaveLabel.getText(), ""));
            slaveLink.setText(slaveHome);
            slaveBox.setVisible(true);
        }
    }

    @FXML
    private void onAction(ActionEvent event) {
        if (event.getSource() == btnOK) {
            // finish is the inherited result field; OK records CONFIRM before closing.
            finish = DialogResult.CONFIRM;
            close();
        } else if (event.getSource() == mailLink) {
            // Each link stays disabled while its handler runs and is re-enabled after the call
            // returns.
            mailLink.setDisable(true);
            String mail = "support@vendor.example";
            AppUtil.toMail(mail);
            mailLink.setDisable(false);
        } else if (event.getSource() == homeLink) {
            homeLink.setDisable(true);
            String home = "https://www.vendor.example";
            AppUtil.openUrl(home);
            homeLink.setDisable(false);
        } else if (event.getSource() == slaveLink) {
            slaveLink.setDisable(true);
            AppUtil.openUrl(Settings.Variable.standbySite);
            slaveLink.setDisable(false);
        }
    }
}
