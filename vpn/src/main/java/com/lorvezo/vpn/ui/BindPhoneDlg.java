/*
 * Binds a phone number to the logged-in account in two steps: request a verification code, then
 * submit the code. The phone field holds a tel code and an ISO code, pre-filled from settings or
 * picked in CountrySelector. The typed number is turned into E.164 form and must begin with the
 * chosen tel code. A code request starts a 120-second countdown on a java.util.Timer. Its task and
 * the failure path share the timer field under the dialog's lock. Remote calls run on the shared
 * pool and report through setStatusText. A successful bind stores the returned number in settings
 * and config, then closes with result 1.
 */
package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.define.DialogResult;
import com.lorvezo.vpn.entity.CountryCode;
import com.lorvezo.vpn.rmi.BindPhone;
import com.lorvezo.vpn.rmi.GetAuthCode;
import com.lorvezo.vpn.rmi.resp.BindPhoneResp;
import com.lorvezo.vpn.service.ConfigService;
import com.lorvezo.vpn.ui.base.DragStage;
import com.lorvezo.vpn.ui.base.FieldPane;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.PhoneUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class BindPhoneDlg extends DragStage {
    private final String fxml
            = Settings.Constant.FXML_PATH + BindPhoneDlg.class.getSimpleName() + ".fxml";

    /**
     * Seconds left before another code can be requested. It is reset to 120 on each request and
     * decremented on the timer thread once per tick.
     */
    private long duration = 120;
    /**
     * The running countdown timer, or null when none is running. The task clears it at zero, and
     * enableGetCodeButton clears it on failure.
     */
    private Timer timer = null;
    private ConfigService config = ConfigService.getInstance();

    @FXML private FieldPane mobile;
    @FXML private FieldPane verifyCode;
    @FXML private Button submit;
    @FXML private Button btnGetCode;
    @FXML private Label status;

    public BindPhoneDlg(Window parent) {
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
            LogUtil.e(e);
        }
        getIcons().add(MainGui.getLogoImage());
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        String telCode = Settings.Variable.telCode;
        String isoCode = Settings.Variable.isoCode;
        // The field is pre-filled only when StringUtil.notEmpty accepts both codes; otherwise it
        // keeps what the FXML set.
        if (StringUtil.notEmpty(telCode, isoCode)) {
            mobile.setTelCode(telCode);
            mobile.setIsoCode(isoCode);
        }
    }

    @FXML
    private void onTelCodeAction(FieldPane.TelCodeActionEvent event) {
        CountrySelector dialog = new CountrySelector(parent);
        dialog.showAndWait();
        CountryCode selected = dialog.getSelected();
        // Cancelling, or confirming with nothing selected, leaves the current codes unchanged.
        if (dialog.getFinish() != DialogResult.CONFIRM) {
            return;
        } else if (selected == null) {
            return;
        }
        mobile.setTelCode(selected.telCode);
        mobile.setIsoCode(selected.isoCode);
    }

    //刷新"获取验证码"按钮显示
    private class GetCodeTask extends TimerTask {
        @Override
        public void run() {
            duration -= 1;
            if (duration <= 0) {
                Platform.runLater(() -> {
                    btnGetCode.setDisable(false);
                    btnGetCode.setText(res.getString("GET_VCODE"));
                });
                // The timer cancels itself on reaching zero and clears the field so a new request
                // creates a fresh timer; a failed request may have done so already.
                synchronized (BindPhoneDlg.this) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
                return;
            }
            Platform.runLater(() -> {
                String format = res.getString("WAIT_SECONDS");
                btnGetCode.setText(String.format(format, duration));
            });
        }
    }

    //激活获取验证码按钮
    public synchronized void enableGetCodeButton() {
        Platform.runLater(() -> {
            btnGetCode.setDisable(false);
            btnGetCode.setText(res.getString("GET_VCODE"));
        });
        // The countdown may have reached zero and cleared the timer already.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @FXML
    private void handleGetCode(ActionEvent event) {
        // The checks run in order: login, then the field must be in PHONE view, then the text must
        // be non-empty. The first failure sets the status and returns before any timer starts.
        if (StringUtil.isEmpty(Settings.Variable.account)) {
            status.setText(res.getString("NOT_LOGIN"));
            return;
        }
        if (mobile.getViewMode() != FieldPane.View.PHONE) {
            status.setText(res.getString("ALERT_PHONE_INVALID"));
            return;
        }
        if (StringUtil.isEmpty(mobile.getText())) {
            status.setText(res.getString("ALERT_PHONE_INVALID"));
            return;
        }

        final String telCode = mobile.getTelCode();
        final String isoCode = mobile.getIsoCode();

        String phoneNum = Tools.toString(mobile.getText()).trim();
        phoneNum = PhoneUtil.formatE164(phoneNum, isoCode);
        // A null result, or a formatted number that does not begin with the selected tel code, is
        // reported as a country mismatch.
        if (phoneNum == null || !phoneNum.startsWith(telCode)) {
            status.setText(res.getString("COUNTRY_NOT_SELECTED"));
            return;
        }

        //启动定时器   2 分钟内不能再次
        duration = 120;
        btnGetCode.setDisable(true);
        status.setText(res.getString("INFO_GET_VCODE"));
        // Any earlier timer is cancelled before a new one replaces it, so only one countdown
        // ticks.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Delay 0 runs the first tick at once, so the wait text appears right away.
        timer.schedule(new GetCodeTask(), 0, 1000);

        // The effectively final copy lets the lambda capture the formatted number.
        String phone = phoneNum;

        Settings.Variable.threadPool.execute(() -> {
            GetAuthCode remote = new GetAuthCode();
            int service = 1;
            if (!remote.doSubmit(phone, isoCode, service)) {
                //通信故障
                setStatusText(res.getString("ERROR_CONNECT_FAIL"), Color.RED);
                enableGetCodeButton();
                return;
            }
            switch (remote.getResult()) {
                // Only success leaves the countdown running; every other code re-enables the
                // button at once.
                case APICode.Succeed:
                    setStatusText(res.getString("REQ_CODE_SUCCEED"), Color.GREEN);
                    break;
                case APICode.AuthFailed:
                    setStatusText(res.getString("ALERT_AUTH_FAILED"), Color.RED);
                    enableGetCodeButton();
                    break;
                case APICode.AccountNotFound:
                    setStatusText(res.getString("ALERT_ACCOUNT_NOT_FOUND"), Color.RED);
                    enableGetCodeButton();
                    break;
                case APICode.RequestOverflow:
                    setStatusText(res.getString("REQUEST_LIMITED"), Color.RED);
                    enableGetCodeButton();
                    break;
                case APICode.TargetExists:
                    setStatusText(res.getString("PHONE_EXISTS_BIND"), Color.RED);
                    enableGetCodeButton();
                    break;
                case APICode.PhoneInvalid:
                    setStatusText(res.getString("ALERT_PHONE_INVALID"), Color.RED);
                    enableGetCodeButton();
                    break;
                default:
                    setStatusText(res.getString("REQUEST_FAILED"), Color.RED);
                    enableGetCodeButton();
                    break;
            }
        });
    }

    @FXML
    private void handleSubmit(ActionEvent event) {
        // 检查输入
        if (StringUtil.isEmpty(Settings.Variable.account)) {
            status.setText(res.getString("ALERT_AUTH_FAILED"));
            return;
        }
        if (StringUtil.isEmpty(mobile.getText())) {
            status.setText(res.getString("ALERT_PHONE_INVALID"));
            return;
        }
        if (StringUtil.isEmpty(verifyCode.getText())) {
            status.setText(res.getString("VERIFY_CODE_INVALID"));
            return;
        }

        // Applies the same normalization and country check as handleGetCode before anything is
        // sent.
        final String telCode = mobile.getTelCode();
        final String isoCode = mobile.getIsoCode();

        String phoneNum = Tools.toString(mobile.getText()).trim();
        phoneNum = PhoneUtil.formatE164(phoneNum, isoCode);
        if (phoneNum == null || !phoneNum.startsWith(telCode)) {
            status.setText(res.getString("COUNTRY_NOT_SELECTED"));
            return;
        }

        // Inputs stay disabled until the reply arrives; each non-success path re-enables them on
        // the FX thread.
        disableInput(true);
        String phone = phoneNum;
        status.setText(res.getString("INFO_SUBMIT"));
        Settings.Variable.threadPool.execute(() -> {
            BindPhone remote = new BindPhone();
            if (!remote.doSubmit(phone, verifyCode.getText())) {
                setStatusText(res.getString("ERROR_CONNECT_FAIL"), Color.RED);
                Platform.runLater(() -> disableInput(false));
                return;
            }
            BindPhoneResp resp = remote.getResult();
            // A completed submit with no parsed response counts as invalid data.
            if (resp == null) {
                setStatusText(res.getString("ERROR_DATA_INVALID"), Color.RED);
                Platform.runLater(() -> disableInput(false));
                return;
            }
            switch (resp.result) {
                case APICode.Succeed:
                    // On success, the number returned by the server, not the typed text, is stored
                    // in settings and persisted under "phoneNum". The inputs stay disabled because
                    // the dialog closes.
                    Settings.Variable.phoneNum = resp.phoneNum;
                    config.setString("phoneNum", resp.phoneNum);
                    close(1);
                    break;
                case APICode.AuthFailed:
                    setStatusText(res.getString("ALERT_AUTH_FAILED"), Color.RED);
                    Platform.runLater(() -> disableInput(false));
                    break;
                case APICode.AccountNotFound:
                    setStatusText(res.getString("ALERT_ACCOUNT_NOT_FOUND"), Color.RED);
                    Platform.runLater(() -> disableInput(false));
                    break;
                case APICode.RequestFailed:
                    setStatusText(res.getString("REQUEST_FAILED"), Color.RED);
                    Platform.runLater(() -> disableInput(false));
                    break;
                case APICode.RequestOverflow:
                    setStatusText(res.getString("REQUEST_LIMITED"), Color.RED);
                    Platform.runLater(() -> disableInput(false));
                    break;
                case APICode.VerifyFailed:
                    setStatusText(res.getString("VERIFY_CODE_INVALID"), Color.RED);
                    Platform.runLater(() -> disableInput(false));
                    break;
                case APICode.TargetExists:
                    setStatusText(res.getString("PHONE_EXISTS_BIND"), Color.RED);
                    Platform.runLater(() -> disableInput(false));
                    break;
                case APICode.PhoneInvalid:
                    setStatusText(res.getString("ALERT_PHONE_INVALID"), Color.RED);
                    Platform.runLater(() -> disableInput(false));
                    break;
                default:
                    setStatusText(res.getString("BIND_PHONE_FAILED"), Color.RED);
                    Platform.runLater(() -> disableInput(false));
                    break;
            }
        });
    }

    /**
     * Sets the inherited finish result on the calling thread, then closes the stage on the FX
     * thread; a successful bind passes 1.
     */
    private void close(int result) {
        finish = result;
        Platform.runLater(() -> {
            close();
        });
    }

    /**
     * Toggles the phone field, code field, get-code button and submit button together.
     */
    private void disableInput(boolean disable) {
        mobile.setDisable(disable);
        verifyCode.setDisable(disable);
        btnGetCode.setDisable(disable);
        submit.setDisable(disable);
    }

    /**
     * Can be called from the pool thread because it posts the text and colour change to the FX
     * thread.
     */
    private void setStatusText(final String text, final Color color) {
        Platform.runLater(() -> {
            status.setText(text);
            status.setTextFill(color);
        });
    }
}
