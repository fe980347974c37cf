/*
 * Gates privileged work behind the root password on non-Windows systems. doAuth first accepts a
 * stored password that SudoUtil still verifies. Otherwise it opens this window-modal dialog over
 * the main window and blocks until the dialog closes. The FXML is loaded with this object as
 * controller, so initialize fills the title and user name. The OK handler checks the typed
 * password on the shared thread pool; a correct password is saved to Settings and ConfigService,
 * and the dialog closes with CONFIRM, which doAuth reports as success.
 */
package com.lorvezo.vpn.core;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.DialogResult;
import com.lorvezo.vpn.service.ConfigService;
import com.lorvezo.vpn.ui.base.DragStage;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.OSUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.SudoUtil;
import com.lorvezo.vpn.utils.SysUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Window;

public class Authorization extends DragStage implements ChangeListener<Boolean> {

    /**
     * Resolves to FXML_PATH followed by "Authorization.fxml", built from the class's simple name.
     */
    private final String fxml = Settings.Constant.FXML_PATH + Authorization.class.getSimpleName() + ".fxml";

    @FXML
    private ImageView security;

    @FXML
    private Label authTitle;

    @FXML
    private TextField username;

    @FXML
    private PasswordField password;

    @FXML
    private Button btnOK;

    @FXML
    private Button btnCancel;

    @FXML
    private Label status;

    public Authorization(Window parent) {
        super(parent);
        URL url = this.getClass().getResource(fxml);
        FXMLLoader loader = new FXMLLoader(url);
        loader.setResources(Main.getResources());
        // Must be set before load() so the loader injects the @FXML fields into this instance and
        // routes onAction and initialize here.
        loader.setController(this);
        this.setResizable(false);
        // WINDOW_MODAL blocks input to the parent window only.
        this.initModality(Modality.WINDOW_MODAL);
        try {
            Scene scene = new Scene(loader.load());
            this.setScene(scene);
        } catch (IOException e) {
            // A load failure is only logged, and the stage is left without a scene.
            LogUtil.e(e);
        }
        this.getIcons().add(MainGui.getLogoImage());
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        String title = res.getString("AUTH_TITLE");
        authTitle.setText(String.format(title, Settings.Constant.appDomain));
        username.setText(getUserName());
        // Deferred with runLater so focus is requested after initialization returns, not while the
        // FXML is still loading.
        Platform.runLater(() -> password.requestFocus());
        password.focusedProperty().addListener(this);
    }

    public static boolean doAuth() {
        if (OSUtil.isWindows()) {
            return true;
        }

        String rootPass = Settings.Variable.rootPass;

        if (StringUtil.notEmpty(rootPass) &&
                SudoUtil.isRootPwd(rootPass)) {
            return true;
        }

        Window parent = MainGui.getWindow();
        Authorization dialog = new Authorization(parent);
        // showAndWait blocks until close(); onAction sets finish before it closes the dialog.
        dialog.showAndWait();
        return dialog.getFinish() == DialogResult.CONFIRM;
    }

    private String getUserName() {
        // Tries id -F first and falls back to whoami only when that output is empty.
        String result = SysUtil.exec("id", "-F");
        if (StringUtil.notEmpty(result)) {
            return result;
        }

        return SysUtil.exec("whoami");

    }

    @FXML
    private void onAction(ActionEvent event) {
        if (event.getSource() == btnCancel) {
            this.finish = DialogResult.CANCEL;
            this.close();
        } else if (event.getSource() == btnOK) {
            // Disabled while the check runs so repeated clicks cannot start parallel checks; it is
            // re-enabled only on failure.
            btnOK.setDisable(true);
            String strPwd = password.getText();
            // The typed text and the message are read on the FX thread before the work moves to
            // the pool.
            String text = res.getString("PASSWORD_INVALID");

            Settings.Variable.threadPool.execute(() -> {
                if (!SudoUtil.isRootPwd(strPwd)) {
                    Platform.runLater(() -> {
                        status.setText(text);
                        btnOK.setDisable(false);
                    });
                    return;
                }

                ConfigService config = ConfigService.getInstance();
                Settings.Variable.rootPass = strPwd;
                config.setString("rootPass", strPwd);
                // finish is set before close is queued, so showAndWait already sees CONFIRM when
                // it returns.
                this.finish = DialogResult.CONFIRM;
                Platform.runLater(this::close);

            });

        }
    }

    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        // True means the field has just gained focus, so the earlier error text is cleared.
        if (newValue) {
            status.setText("");
        }
    }
}
