/*
 * Shows a modal dialog where the user enters an email address or a phone number to request a
 * password reset. The FieldPane switches between the two modes, the country picker fills its
 * dialling and ISO codes, and handleSubmit validates the input on the FX thread before sending it
 * through GetPassword on the shared thread pool. Replies come back through setStatusText and
 * Platform.runLater, which re-enable the input on failure, or through showMsgBox, which closes
 * this dialog once the user acknowledges success.
 */
package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.define.DialogResult;
import com.lorvezo.vpn.entity.CountryCode;
import com.lorvezo.vpn.rmi.GetPassword;
import com.lorvezo.vpn.ui.base.DragStage;
import com.lorvezo.vpn.ui.base.FieldPane;
import com.lorvezo.vpn.ui.base.TitlePane;
import com.lorvezo.vpn.utils.PhoneUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;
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
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * 找回密码
 */
public class FindPasswdDlg extends DragStage {
    private final String fxml = Settings.Constant.FXML_PATH + FindPasswdDlg.class.getSimpleName() + ".fxml";
    private Logger log = Logger.getLogger(getClass().getName());

    @FXML
    private TitlePane paneTitle;
    @FXML
    private HBox accountBox;
    @FXML
    private Label accountLabel;
    @FXML
    private FieldPane account;
    @FXML
    private Button submit;
    @FXML
    private Label status;

    public FindPasswdDlg(Window parent) {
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

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        String telCode = Settings.Variable.telCode;
        String isoCode = Settings.Variable.isoCode;

        // 有记住的手机区号和国家代码则填入
        if (StringUtil.notEmpty(telCode, isoCode)) {
            account.setTelCode(telCode);
            account.setIsoCode(isoCode);
        }
    }

    /**
     * 选择国家
     */
    @FXML
    private void onTelCodeAction(FieldPane.TelCodeActionEvent event) {
        // The selector blocks until it is closed. Only a confirmed, non-null choice replaces both
        // codes, so cancelling keeps the previous country.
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

    /**
     * 切换输入模式: 手机模式隐藏账号标签，普通模式显示
     */
    @FXML
    private void onViewChanged(FieldPane.ViewChangedEvent event) {
        // The contains checks make repeated events harmless, since JavaFX rejects adding a node
        // that is already a child. The label always goes back to the first position.
        if (event.getView() == FieldPane.View.PHONE) {
            if (accountBox.getChildren().contains(accountLabel)) {
                accountBox.getChildren().remove(accountLabel);
            }
        } else if (event.getView() == FieldPane.View.INPUT
                && !accountBox.getChildren().contains(accountLabel)) {
            accountBox.getChildren().add(0, accountLabel);
        }
    }

    /**
     * 处理提交
     */
    @FXML
    private void handleSubmit(ActionEvent event) {
        if (StringUtil.isEmpty(account.getText())) {
            status.setText(res.getString("ALERT_ACCOUNT_NULL"));
            return;
        }

        // Only one of the two values is filled, depending on the input mode, and the other is sent
        // as an empty string.
        String strAccount = "", strPhone = "";
        String telCode = Tools.toString(account.getTelCode());
        String isoCode = Tools.toString(account.getIsoCode());

        if (account.getViewMode() == FieldPane.View.PHONE) {
            // 手机号验证
            if (!PhoneUtil.isValid(account.getText(), isoCode)) {
                status.setText(res.getString("ALERT_PHONE_INVALID"));
                return;
            }

            // The number must format to E.164 and begin with the selected dialling code. A number
            // that formats under a different country than the one chosen is reported as a missing
            // country selection.
            strPhone = PhoneUtil.formatE164(account.getText(), isoCode);
            if (strPhone == null || !strPhone.startsWith(telCode)) {
                status.setText(res.getString("COUNTRY_NOT_SELECTED"));
                return;
            }
        } else {
            // Outside phone mode only an email address is accepted, and it is trimmed before
            // sending.
            if (!Validator.isEmail(account.getText())) {
                status.setText(res.getString("ALERT_ACCOUNT_ILLEGAL"));
                return;
            }
            strAccount = account.getText().trim();
        }

        // Input stays disabled while the request runs. Each failure path re-enables it on the FX
        // thread, while success leaves it disabled because the dialog then closes.
        disableInput(true);
        final String finalAccount = strAccount;
        final String finalPhone = strPhone;
        status.setText(res.getString("INFO_SUBMIT"));

        // Runs the network call off the FX thread. doSubmit returning false is treated as a
        // connection failure before any result code is read.
        Settings.Variable.threadPool.execute(() -> {
            GetPassword remote = new GetPassword();
            if (!remote.doSubmit(finalAccount, finalPhone)) {
                setStatusText(res.getString("ERROR_CONNECT_FAIL"));
                Platform.runLater(() -> disableInput(false));
                return;
            }
            switch (remote.getResult()) {
                case APICode.Succeed:
                    String msg = res.getString("INFO_FIND_PWD_SUCCEED");
                    if (account.getViewMode() == FieldPane.View.PHONE) {
                        msg = res.getString("INFO_FIND_PWD_BYPHONE");
                    }
                    // The success text is filled with the text as typed, not with the E.164 form.
                    showMsgBox(String.format(msg, account.getText()));
                    return;

                case APICode.AccountNotFound:
                    setStatusText(res.getString("ALERT_ACCOUNT_NOT_FOUND"));
                    Platform.runLater(() -> disableInput(false));
                    return;

                default:
                    setStatusText(res.getString("ALERT_FIND_PWD_FAIL"));
                    Platform.runLater(() -> disableInput(false));
                    return;
            }
        });
    }

    /**
     * 显示消息对话框
     */
    private void showMsgBox(String text) {
        // Runs on the FX thread so showAndWait can block there. This dialog copies the message
        // box's finish value and then closes.
        Platform.runLater(() -> {
            MessageBox dialog = new MessageBox(parent);

            dialog.setCancelVisible(false);
            dialog.showAndWait(text, Alert.AlertType.CONFIRMATION);
            finish = dialog.getFinish();

            close();
        });
    }

    /**
     * 是否禁用输入框
     * @param disable 判断
     */
    private void disableInput(boolean disable) {
        // Must be called on the FX thread, which is why the worker wraps its calls in runLater.
        account.setDisable(disable);
        submit.setDisable(disable);
    }

    /**
     * 设置状态文字
     * @param text 状态
     */
    private void setStatusText(final String text) {
        // Posts the label change to the FX thread, since callers run on the thread pool.
        Platform.runLater(() -> status.setText(text));
    }
}
