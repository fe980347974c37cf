/*
 * Login dialog that checks an email or phone account locally, submits the credentials on the
 * shared thread pool through AuthenService, and reports each outcome in the status label. The
 * account FieldPane switches between a phone view and a plain input view, and the account label is
 * shown only in the input view. A successful login saves the session, notifies auth listeners,
 * reloads nodes, starts a billing query and closes with finish set to 1. The register and
 * reset-password links close with their own DialogResult values. Pool threads reach the controls
 * only through Platform.runLater.
 */
package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.define.DialogResult;
import com.lorvezo.vpn.entity.BooleanResult;
import com.lorvezo.vpn.entity.CountryCode;
import com.lorvezo.vpn.event.UserAuthNotifier;
import com.lorvezo.vpn.rmi.SendActive;
import com.lorvezo.vpn.rmi.resp.UserLoginResp;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.service.BillingService;
import com.lorvezo.vpn.service.NodeService;
import com.lorvezo.vpn.ui.base.DragStage;
import com.lorvezo.vpn.ui.base.FieldPane;
import com.lorvezo.vpn.ui.base.TitlePane;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.PhoneUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;
import com.lorvezo.vpn.utils.Validator;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class UserLoginDlg extends DragStage {

    private final String fxml = Settings.Constant.FXML_PATH + UserLoginDlg.class.getSimpleName() + ".fxml";
    @FXML
    private TitlePane paneTitle;
    @FXML
    private HBox accountBox;
    @FXML
    private Label accountLabel;
    @FXML
    private FieldPane account;
    @FXML
    private FieldPane password;
    @FXML
    private CheckBox remember;
    @FXML
    private Button submit;
    @FXML
    private Hyperlink regist;
    @FXML
    private Hyperlink findPwd;
    @FXML
    private Label status;

    public UserLoginDlg(Window parent) {
        super(parent);
        URL url = getClass().getResource(fxml);
        FXMLLoader loader = new FXMLLoader(url);
        loader.setResources(Main.getResources());
        loader.setController(this);
        setResizable(false);
        initModality(Modality.WINDOW_MODAL);
        initStyle(StageStyle.TRANSPARENT);
        try {
            Scene scene;
            scene = new Scene(loader.load());
            scene.setFill(Color.TRANSPARENT);
            setScene(scene);
        } catch (IOException e) {
            LogUtil.e(e);
        }
        getIcons().add(MainGui.getLogoImage());
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        String telCode = Settings.Variable.telCode;
        String isoCode = Settings.Variable.isoCode;
        if (StringUtil.notEmpty(telCode, isoCode)) {
            account.setTelCode(telCode);
            account.setIsoCode(isoCode);
        }
    }

    @FXML
    private void onTelCodeAction(FieldPane.TelCodeActionEvent event) {
        CountrySelector dialog = new CountrySelector(parent);
        dialog.showAndWait();
        CountryCode selected = dialog.getSelected();
        if (dialog.getFinish() != DialogResult.CONFIRM) {
            return;
        }
        if (selected == null) {
            return;
        }
        account.setTelCode(selected.telCode);
        account.setIsoCode(selected.isoCode);
    }

    @FXML
    private void onViewChanged(FieldPane.ViewChangedEvent event) {
        if (event.getView() == FieldPane.View.PHONE) {
            if (accountBox.getChildren().contains(accountLabel)) {
                accountBox.getChildren().remove(accountLabel);
            }
        } else if (event.getView() == FieldPane.View.INPUT) {
            if (accountBox.getChildren().contains(accountLabel) == false) {
                accountBox.getChildren().add(0, accountLabel);
            }
        }
    }

    @FXML
    private void handleRegist(ActionEvent event) {
        finish = DialogResult.USER_REG;
        close();
    }

    @FXML
    private void handleResetPwd(ActionEvent event) {
        finish = DialogResult.FIND_PWD;
        close();
    }

    @FXML
    private void handleSubmit(ActionEvent event) {
        if (StringUtil.isEmpty(account.getText())) {
            status.setText(res.getString("ALERT_ACCOUNT_NULL"));
            return;
        }
        if (StringUtil.isEmpty(password.getText())) {
            status.setText(res.getString("ALERT_PASSWORD_NULL"));
            return;
        }
        String telCode = account.getTelCode();
        String isoCode = account.getIsoCode();
        boolean isPhone = account.getViewMode() == FieldPane.View.PHONE;
        if (isPhone) {
            if (PhoneUtil.isValid(account.getText(), isoCode) == false) {
                status.setText(res.getString("ALERT_PHONE_INVALID"));
                return;
            }
        }
        String loginAccount = Tools.toString(account.getText()).trim();
        if (isPhone) {
            // The formatted number must begin with the selected telCode. A number that formats
            // under isoCode to a different country prefix is rejected as "country not selected".
            loginAccount = PhoneUtil.formatE164(loginAccount, isoCode);
            if (loginAccount == null || loginAccount.startsWith(telCode) == false) {
                status.setText(res.getString("COUNTRY_NOT_SELECTED"));
                return;
            }
        } else {
            // The email check uses the raw field text, while the login uses the trimmed
            // loginAccount.
            boolean isEmail = Validator.isEmail(account.getText());
            if (isEmail == false) {
                status.setText(res.getString("ALERT_ACCOUNT_ILLEGAL"));
                return;
            }
        }
        // Inputs are disabled before the background work starts, so a second submit cannot be
        // sent. Every failure path re-enables them through runLater.
        disableInput(true);
        // This effectively final copy is needed because loginAccount is reassigned and the lambda
        // cannot capture it.
        String strAccount = loginAccount;
        AuthenService service = AuthenService.getInstance();
        status.setText(res.getString("INFO_SUBMIT"));
        Settings.Variable.threadPool.execute(() -> {
            BooleanResult<UserLoginResp> result;
            if (isPhone) {
                result = service.doPhoneLogin(strAccount, password.getText());
            } else {
                result = service.doEmailLogin(strAccount, password.getText());
            }
            // A null result or an unsuccessful result is reported as a connection failure. A
            // response that arrives with a non-success code is handled by the switch below.
            if (result == null || result.isSucceed() == false) {
                setStatusText(res.getString("ERROR_CONNECT_FAIL"));
                Platform.runLater(() -> disableInput(false));
                return;
            }
            UserLoginResp resp = result.getResult();
            if (resp == null) {
                setStatusText(res.getString("ERROR_DATA_INVALID"));
                Platform.runLater(() -> disableInput(false));
                return;
            }
            String text;
            switch (resp.result) {
                case APICode.Succeed:
                    // The session is saved with the remember choice before listeners are notified
                    // and nodes are reloaded with load(true). The inputs stay disabled because the
                    // dialog is closing.
                    service.save(resp, remember.isSelected());
                    UserAuthNotifier.getInstance().notifyChanged();
                    NodeService.getInstance().load(true);
                    BillingService.asyncQuery();
                    close(1);
                    return;

                case APICode.AuthFailed:
                    setStatusText(res.getString("ALERT_LOGIN_FAILED"));
                    Platform.runLater(() -> disableInput(false));
                    return;

                case APICode.AccountNotActive:
                    // The activation message is formatted with the account text as typed, not the
                    // normalized loginAccount.
                    text = res.getString("INFO_ACTIVE_ACCOUNT");
                    text = String.format(text, account.getText());
                    setStatusText(text);
                    showActiveDialog(text);
                    Platform.runLater(() -> disableInput(false));
                    return;

                case APICode.AccountNotFound:
                    setStatusText(res.getString("ALERT_ACCOUNT_NOT_FOUND"));
                    Platform.runLater(() -> disableInput(false));
                    return;

                default:
                    setStatusText(res.getString("ALERT_AUTH_FAILED"));
                    Platform.runLater(() -> disableInput(false));
                    return;

            }
        });
    }

    /**
     * Called from a pool thread, so the whole body is queued on the FX thread, where the
     * MessageBox blocks. Only on CONFIRM is the activation mail re-requested on the pool, using
     * the raw account text. Each outcome ends by re-enabling the inputs.
     */
    public void showActiveDialog(String text) {
        Platform.runLater(() -> {
            String active = res.getString("RESEND_ACTIVE");
            String ignore = res.getString("IGNORE_PROMPT");
            MessageBox dialog = new MessageBox(parent);
            dialog.setConfirmText(active);
            dialog.setCancelText(ignore);
            dialog.showAndWait(text, Alert.AlertType.INFORMATION);
            if (dialog.getFinish() != DialogResult.CONFIRM) {
                return;
            }
            disableInput(true);
            setStatusText(res.getString("INFO_ACTIVE_SENDING"));
            Settings.Variable.threadPool.execute(() -> {
                SendActive remote = new SendActive();
                // A false return from doSubmit means the request itself failed. Otherwise
                // getResult holds the API code.
                if (remote.doSubmit(account.getText()) == false) {
                    setStatusText(res.getString("INFO_ACTIVE_SEND_FAILED"));
                    Platform.runLater(() -> disableInput(false));
                    return;
                }
                switch (remote.getResult()) {
                    case APICode.Succeed:
                        setStatusText(res.getString("INFO_ACTIVE_SENT_SUCCEED"));
                        break;

                    case APICode.AccountNotFound:
                        setStatusText(res.getString("ALERT_ACCOUNT_NOT_FOUND"));
                        break;

                    default:
                        setStatusText(res.getString("INFO_ACTIVE_SEND_FAILED"));
                        break;

                }
                Platform.runLater(() -> disableInput(false));
            });
        });
    }

    /**
     * Sets finish right away on the calling thread but performs the close on the FX thread, so
     * pool threads can call it.
     */
    private void close(int result) {
        finish = result;
        Platform.runLater(this::close);
    }

    /**
     * Touches controls directly, so it must run on the FX thread. Pool threads wrap it in
     * Platform.runLater.
     */
    private void disableInput(boolean disable) {
        account.setDisable(disable);
        password.setDisable(disable);
        remember.setDisable(disable);
        submit.setDisable(disable);
        regist.setDisable(disable);
        findPwd.setDisable(disable);
    }

    /**
     * Lets pool threads update the status label by queuing the change on the FX thread.
     */
    private void setStatusText(final String text) {
        Platform.runLater(() -> {
            status.setText(text);
        });
    }

}
