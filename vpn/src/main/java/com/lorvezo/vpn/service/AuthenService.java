/*
 * Holds the remembered login and drives the account dialogs. load reads the remembered account and
 * password from ConfigService, refresh replays a login with them, save copies a login reply into
 * Settings.Variable and either stores or forgets the credentials, and logout clears the session.
 * load must run before refresh; otherwise both fields are null and refresh returns false. refresh
 * and logout notify UserAuthNotifier listeners, but save does not, so its callers notify when they
 * need to.
 */
package com.lorvezo.vpn.service;

import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.DialogResult;
import com.lorvezo.vpn.entity.BooleanResult;
import com.lorvezo.vpn.event.UserAuthNotifier;
import com.lorvezo.vpn.rmi.UserLogin;
import com.lorvezo.vpn.rmi.resp.UserLoginResp;
import com.lorvezo.vpn.ui.FindPasswdDlg;
import com.lorvezo.vpn.ui.SetPasswdDlg;
import com.lorvezo.vpn.ui.UserLoginDlg;
import com.lorvezo.vpn.ui.UserRegistDlg;
import com.lorvezo.vpn.utils.StringUtil;

import javafx.stage.Window;

/**
 * The user's session. A login fills Settings.Variable (account, password, session, ...); with
 * "remember me" the account and password are kept in config ("account", "password") and the next
 * start logs in again with them (refresh). Logged in means Settings.Variable.account is set, as the
 * dialogs check it.
 */
public class AuthenService {

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static AuthenService instance = null;

    private ConfigService config = ConfigService.getInstance();

    /**
     * Remembered credentials, set by load and by save; refresh logs in with them.
     */
    private String account;

    private String password;

    public static synchronized AuthenService getInstance() {
        if (instance == null) {
            instance = new AuthenService();
        }
        return instance;
    }

    public static boolean isLogined() {
        return StringUtil.notEmpty(Settings.Variable.account);
    }

    /**
     * Shows the login dialog (FX thread); its register and find-password links open those dialogs.
     *
     * @return true when the user logged in
     */
    public static boolean doLogin() {
        // Each showAndWait blocks until its dialog closes, and every dialog is owned by the main
        // window.
        Window parent = MainGui.getWindow();
        UserLoginDlg dialog = new UserLoginDlg(parent);
        dialog.showAndWait();
        // The register dialog can lead on to find-password; either way the result stays false,
        // since only a CONFIRM on the login dialog itself counts as logged in.
        if (dialog.getFinish() == DialogResult.USER_REG) {
            UserRegistDlg regist = new UserRegistDlg(parent);
            regist.showAndWait();
            if (regist.getFinish() == DialogResult.FIND_PWD) {
                new FindPasswdDlg(parent).showAndWait();
            }
        } else if (dialog.getFinish() == DialogResult.FIND_PWD) {
            new FindPasswdDlg(parent).showAndWait();
        }
        return dialog.getFinish() == DialogResult.CONFIRM;
    }

    public static void setPassword() {
        Window parent = MainGui.getWindow();
        SetPasswdDlg dialog = new SetPasswdDlg(parent);
        dialog.showAndWait();
        // Opens the recovery dialog when the user picked find-password from the set-password
        // dialog.
        if (dialog.getFinish() == DialogResult.FIND_PWD) {
            new FindPasswdDlg(parent).showAndWait();
        }
    }

    public static void logout() {
        // Clears the session and account data here; lastLogin, managedWeb, publicIp and the
        // country codes are left as they are.
        Settings.Variable.account = null;
        Settings.Variable.password = null;
        Settings.Variable.session = null;
        Settings.Variable.vpnAccount = null;
        Settings.Variable.vpnPassword = null;
        Settings.Variable.expiryTime = null;
        Settings.Variable.phoneNum = null;
        Settings.Variable.residual = null;
        AuthenService service = getInstance();
        service.account = null;
        service.password = null;
        // Only the stored password is removed from config; the stored account is kept.
        service.config.remove("password");
        UserAuthNotifier.getInstance().notifyChanged();
    }

    /**
     * Logs in again with the remembered account (at start-up, off the FX thread).
     *
     * @return true when that login succeeded
     */
    public static boolean refresh() {
        AuthenService service = getInstance();
        // Without a remembered account and password there is nothing to replay.
        if (StringUtil.isEmpty(service.account, service.password)) {
            return false;
        }
        BooleanResult<UserLoginResp> result = service.login(service.account, service.password);
        UserLoginResp resp = result.getResult();
        // Fails when no server answered, when there was no reply, or when the server's code is not
        // 0.
        if (!result.isSucceed() || resp == null || resp.result != 0) {
            return false;
        }
        // Saves with remember set, so the credentials from the reply are written back to config.
        service.save(resp, true);
        UserAuthNotifier.getInstance().notifyChanged();
        return true;
    }

    /**
     * Must run before refresh, which logs in with these fields.
     */
    public void load() {
        account = config.getString("account");
        password = config.getString("password");
    }

    public void save(UserLoginResp resp, boolean remember) {
        Settings.Variable.account = resp.account;
        Settings.Variable.password = resp.password;
        Settings.Variable.session = resp.session;
        Settings.Variable.lastLogin = resp.lastLogin;
        Settings.Variable.expiryTime = resp.stopDate;
        Settings.Variable.vpnAccount = resp.vpnAccount;
        Settings.Variable.vpnPassword = resp.vpnPassword;
        Settings.Variable.phoneNum = resp.phoneNum;
        Settings.Variable.managedWeb = resp.managedWeb;
        // A reply without an address keeps the previously known public address.
        if (StringUtil.notEmpty(resp.yourip)) {
            Settings.Variable.publicIp = resp.yourip;
        }
        // The two codes are replaced together, and only when the reply carries them.
        if (StringUtil.notEmpty(resp.isoCode, resp.telCode)) {
            Settings.Variable.isoCode = resp.isoCode;
            Settings.Variable.telCode = resp.telCode;
        }
        if (remember) {
            account = resp.account;
            password = resp.password;
            config.setString("account", account);
            config.setString("password", password);
        } else {
            account = null;
            password = null;
            config.remove("account");
            config.remove("password");
        }
    }

    public BooleanResult<UserLoginResp> doEmailLogin(String email, String password) {
        return login(email, password);
    }

    // The phone number comes in E.164 form and is sent as the account.
    public BooleanResult<UserLoginResp> doPhoneLogin(String phone, String password) {
        return login(phone, password);
    }

    /**
     * A new UserLogin is used for each call; the reply is paired with the success flag and may be
     * null when the request failed.
     */
    private BooleanResult<UserLoginResp> login(String account, String password) {
        UserLogin remote = new UserLogin();
        boolean succeed = remote.doSubmit(account, password);
        return new BooleanResult<>(succeed, remote.getResult());
    }
}
