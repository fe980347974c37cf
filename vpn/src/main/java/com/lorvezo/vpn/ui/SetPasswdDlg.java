/*
 * Modal dialog for changing the logged-in account's password. `handleSubmit` checks the three
 * fields on the FX thread and shows the first failure in the status label. It then disables input
 * and sends the change from the shared thread pool. The worker reports back through
 * `setStatusText`, `showMsgBox` or `runLater`. On success it records `CONFIRM`, closes, and stores
 * the new password in `Settings` and the config service. The find-password link just closes with
 * `FIND_PWD`.
 */
package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.define.DialogResult;
import com.lorvezo.vpn.rmi.SetPassword;
import com.lorvezo.vpn.service.ConfigService;
import com.lorvezo.vpn.ui.base.DragStage;
import com.lorvezo.vpn.ui.base.FieldPane;
import com.lorvezo.vpn.utils.StringUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class SetPasswdDlg extends DragStage {

    // ================== declare class's field ==================
    private final String fxml = Settings.Constant.FXML_PATH + SetPasswdDlg.class.getSimpleName() + ".fxml";

    private Logger log = Logger.getLogger(getClass().getName());
    /**
     * Config singleton; it persists the new password under the key "password" after a successful
     * change.
     */
    private ConfigService config = ConfigService.getInstance();

    @FXML
    private FieldPane oldPwd, newPwd, conPwd;
    @FXML
    private Hyperlink findPwd;
    @FXML
    private Button submit;
    @FXML
    private Label status;

    // ================ Constructor ==================
    public SetPasswdDlg(Window parent) {
        super(parent);

        URL url = getClass().getResource(fxml);
        FXMLLoader loader = new FXMLLoader(url);
        loader.setResources(Main.getResources());
        loader.setController(this);

        setResizable(false);
        initModality(Modality.WINDOW_MODAL);
        initStyle(StageStyle.TRANSPARENT);

        try {
            Scene scene = new Scene(loader.load());
            scene.setFill(Color.TRANSPARENT);
            setScene(scene);
        } catch (IOException e) {
            log.warning(e.getMessage());
        }

        getIcons().add(MainGui.getLogoImage());
    }

    // ================ set user function here =============
    /**
     * initialize method, do when page loaded
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

    }

    /**
     * find password link handler
     */
    @FXML
    private void handleFindPwd(final ActionEvent event) {
        // Closes with `FIND_PWD` and does nothing more, leaving the next step to whoever opened
        // the dialog.
        finish = DialogResult.FIND_PWD;
        close();
    }

    /**
     * button Submit click handler
     */
    @FXML
    private void handleSubmit(final ActionEvent event) {
        final String oldPassword = oldPwd.getText();
        final String newPassword = newPwd.getText();
        final String confirmPwd = conPwd.getText();

        // Rejected before any field checks when no account is set.
        if (StringUtil.isEmpty(Settings.Variable.account)) {
            status.setText(res.getString("NOT_LOGIN"));
            return;
        }

        if (StringUtil.isEmpty(oldPassword)) {
            status.setText(res.getString("ALERT_OLD_PASS_ILLEGAL"));
            return;
        }

        if (StringUtil.isEmpty(newPassword, confirmPwd)) {
            status.setText(res.getString("ALERT_PASSWORD_NULL"));
            return;
        }

        // The order of these checks decides which message wins. For old "abcde", new "abcde" and
        // confirm "abcdf", the same-as-old message is shown, not the mismatch.
        if (newPassword.equals(oldPassword)) {
            status.setText(res.getString("PWD_CANNOT_SAME"));
            return;
        }

        if (!newPassword.equals(confirmPwd)) {
            status.setText(res.getString("ALERT_PASSWORD_DIFFER"));
            return;
        }

        // Minimum length is 5: "abcd" is rejected, "abcde" passes.
        if (newPassword.length() < 5) {
            status.setText(res.getString("PASS_FORMAT_ILLEGAL"));
            return;
        }

        // Inputs are locked while the request is pending. Every failure path below re-enables
        // them; success closes the dialog instead.
        disableInput(true);
        status.setText(res.getString("INFO_SUBMIT"));

        // The request runs on the pool thread, so UI updates from here go through `runLater` or
        // the helpers below.
        Settings.Variable.threadPool.execute(() -> {
            SetPassword remote = new SetPassword();

            // 执行修改密码请求
            if (!remote.doSubmit(oldPwd.getText(), newPwd.getText())) {
                // A false return from `doSubmit` is reported as a network problem, separate from
                // server result codes.
                setStatusText(res.getString("NETWORK_EXCEPTION"));
                Platform.runLater(() -> disableInput(false));
                return;
            }

            // 处理修改密码返回状态
            switch (remote.getResult()) {
                case APICode.Succeed: // 修改密码成功
                    // `finish` is set before the close is posted, so the caller sees `CONFIRM`
                    // once `showAndWait` returns.
                    finish = DialogResult.CONFIRM;

                    Platform.runLater(this::close);

                    // After success, the in-memory password and the stored config both get the new
                    // value.
                    Settings.Variable.password = newPwd.getText();
                    config.setString("password", newPwd.getText());
                    showMsgBox(res.getString("INFO_SETPWD_SUCCEED"));
                    return;
                case APICode.AuthFailed: // 原密码错误
                    // A wrong old password is shown in a pop-up dialog, unlike the other errors,
                    // which go to the status label.
                    showMsgBox(res.getString("ALERT_OLD_PASS_ILLEGAL"));
                    Platform.runLater(() -> disableInput(false));
                    return;
                case APICode.AccountExists:
                    setStatusText(res.getString("ALERT_ACCOUNT_EXISTS"));
                    Platform.runLater(() -> disableInput(false));
                    return;
                case APICode.EmailInvalid: // 账号不合法
                    setStatusText(res.getString("ALERT_ACCOUNT_ILLEGAL"));
                    Platform.runLater(() -> disableInput(false));
                    return;
                case APICode.PasswordInvalid: // 密码不合法
                    setStatusText(res.getString("PASS_FORMAT_ILLEGAL"));
                    Platform.runLater(() -> disableInput(false));
                    return;
                case APICode.ParamsInvalid: // 参数错误
                    setStatusText(res.getString("ALERT_PARAMS_INVALID"));
                    Platform.runLater(() -> disableInput(false));
                    return;
                // Any result code not listed above falls through to the generic failure text.
                default: // 修改密码失败
                    setStatusText(res.getString("ALERT_SETPASSWORD_FAIL"));
                    Platform.runLater(() -> disableInput(false));
            }
        });
    }

    /**
     * show message box in Platform thread
     *
     * @param text String
     */
    private void showMsgBox(String text) {
        Platform.runLater(() -> {
            // The pop-up uses the inherited parent window as its owner.
            MessageBox dialog = new MessageBox(parent);

            dialog.setCancelVisible(false);

            dialog.showAndWait(text, Alert.AlertType.CONFIRMATION);
        });
    }

    /**
     * disable widgets when loading process
     *
     * @param disable boolean
     */
    private void disableInput(boolean disable) {
        // All three fields, the submit button and the find-password link are toggled together, so
        // nothing can start a second request while one is pending.
        oldPwd.setDisable(disable);
        newPwd.setDisable(disable);
        conPwd.setDisable(disable);

        submit.setDisable(disable);
        findPwd.setDisable(disable);
    }

    /**
     * set status message in Platform thread
     *
     * @param text String
     */
    private void setStatusText(final String text) {
        // Posted to the FX thread because the worker calls this from the pool.
        Platform.runLater(() -> status.setText(text));
    }

}
