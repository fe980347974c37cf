/*
 * Registration dialog for email accounts that checks the email and the two password fields
 * locally, then submits them with UserRegist on the shared thread pool. The API result code
 * becomes either a status message, with the inputs enabled again, or a message box that closes the
 * dialog when dismissed. The find-password link closes the dialog with FIND_PWD for the caller to
 * act on. Pool threads reach the controls only through Platform.runLater.
 */
package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.define.DialogResult;
import com.lorvezo.vpn.rmi.UserRegist;
import com.lorvezo.vpn.ui.base.DragStage;
import com.lorvezo.vpn.ui.base.FieldPane;
import com.lorvezo.vpn.ui.base.TitlePane;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Validator;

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

public class UserRegistDlg extends DragStage {

    /**
     * The FXML resource path is FXML_PATH followed by "UserRegistDlg.fxml".
     */
    private final String fxml = Settings.Constant.FXML_PATH + UserRegistDlg.class.getSimpleName() + ".fxml";
    private Logger log = Logger.getLogger(getClass().getName());

    @FXML
    private TitlePane paneTitle;
    @FXML
    private FieldPane account;
    @FXML
    private FieldPane password;
    @FXML
    private FieldPane confrim;
    @FXML
    private Hyperlink findPwd;
    @FXML
    private Button submit;
    @FXML
    private Label status;

    public UserRegistDlg(Window parent) {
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
            log.warning(e.getMessage());
        }
        getIcons().add(MainGui.getApplication().getLogoImage());
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
    }

    @FXML
    private void handleFindPwd(ActionEvent event) {
        finish = DialogResult.FIND_PWD;
        close();
    }

    @FXML
    private void handleSubmit(ActionEvent event) {
        if (StringUtil.isEmpty(account.getText())) {
            status.setText(res.getString("ALERT_ACCOUNT_NULL"));
            return;
        } else if (Validator.isEmail(account.getText()) == false) {
            status.setText(res.getString("ALERT_ACCOUNT_ILLEGAL"));
            return;
        }
        if (StringUtil.isEmpty(password.getText(), confrim.getText())) {
            status.setText(res.getString("ALERT_PASSWORD_NULL"));
            return;
        } else if (password.getText().length() < 5 || confrim.getText().length() < 5) {
            status.setText(res.getString("PASS_FORMAT_ILLEGAL"));
            return;
        } else if (password.getText().equals(confrim.getText()) == false) {
            status.setText(res.getString("ALERT_PASSWORD_DIFFER"));
            return;
        }

        // Inputs are disabled before the request so it cannot be submitted twice. Every error code
        // re-enables them, but the two message-box outcomes leave them disabled while the dialog
        // closes.
        disableInput(true);
        status.setText(res.getString("INFO_SUBMIT"));

        Settings.Variable.threadPool.execute(() -> {
            UserRegist remote = new UserRegist();
            // A false return means the request did not complete and is shown as a connection
            // failure. Otherwise getResult holds the API code.
            if (remote.doSubmit(account.getText(), password.getText()) == false) {
                setStatusText(res.getString("ERROR_CONNECT_FAIL"));
                Platform.runLater(() -> disableInput(false));
                return;
            }

            switch (remote.getResult()) {
                case APICode.Succeed:
                    // This finish value is later replaced by the message box result when
                    // showMsgBox closes the dialog.
                    finish = DialogResult.CONFIRM;
                    String msg = res.getString("INFO_REGIST_SUCCEED");
                    showMsgBox(String.format(msg, account.getText()));
                    break;

                // An account that still needs verification takes the same message-box path,
                // without setting finish beforehand.
                case APICode.RegistVerify:
                    String text = res.getString("INFO_REGIST_VERIFY");
                    showMsgBox(String.format(text, account.getText()));
                    break;

                case APICode.EmailInvalid:
                    setStatusText(res.getString("ALERT_ACCOUNT_ILLEGAL"));
                    Platform.runLater(() -> disableInput(false));
                    break;

                case APICode.AccountExists:
                    setStatusText(res.getString("ALERT_ACCOUNT_EXISTS"));
                    Platform.runLater(() -> disableInput(false));
                    break;

                case APICode.ParamsInvalid:
                    setStatusText(res.getString("ALERT_PARAMS_INVALID"));
                    Platform.runLater(() -> disableInput(false));
                    break;

                case APICode.PasswordInvalid:
                    setStatusText(res.getString("PASS_FORMAT_ILLEGAL"));
                    Platform.runLater(() -> disableInput(false));
                    break;

                default:
                    setStatusText(res.getString("ALERT_REGIST_ACCT_FAIL"));
                    Platform.runLater(() -> disableInput(false));
            }
        });
    }

    /**
     * Queued on the FX thread because it is called from a pool thread. The cancel button is
     * hidden, so there is one button, and the dialog closes with whatever finish the message box
     * reports.
     */
    private void showMsgBox(String text) {
        Platform.runLater(() -> {
            MessageBox dialog = new MessageBox(parent);
            dialog.setCancelVisible(false);
            dialog.showAndWait(text, Alert.AlertType.CONFIRMATION);
            finish = dialog.getFinish();
            close();
        });
    }

    /**
     * Touches controls directly, so it must run on the FX thread, which is why pool threads call
     * it through runLater.
     */
    private void disableInput(boolean disable) {
        account.setDisable(disable);
        password.setDisable(disable);
        confrim.setDisable(disable);
        submit.setDisable(disable);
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
