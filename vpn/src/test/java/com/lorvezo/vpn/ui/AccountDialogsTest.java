/*
 * Drives the account dialogs through their real controls against a fresh local ApiServer and reset
 * Settings fields for each test. Each helper moves its read or write onto the FX thread with a
 * FutureTask passed to Platform.runLater and blocks on the result, while waitFor polls until a
 * condition holds. fire fills FieldPanes, fires a button and records any change to that button's
 * disabled state made off the FX thread; stopServer then fails the test if any were recorded.
 * Replies are read back either from the dialog's status label or from a MessageBox that confirm
 * closes.
 */
package com.lorvezo.vpn.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.stub.ApiServer;
import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.CountryCode;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.service.ConfigService;
import com.lorvezo.vpn.ui.base.FieldPane;

import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The account dialogs (log in, register, passwords, phone), against a fresh stand-in API server
 * for each test.
 */
class AccountDialogsTest {

    /**
     * The app's resource bundle; the expected texts are looked up by the same keys the dialogs
     * use.
     */
    private static final ResourceBundle res = Main.getResources();
    // Buttons enabled or disabled off the FX thread.
    private static final List<String> offFx = new CopyOnWriteArrayList<>();
    /**
     * A new server per test means accounts created or passwords changed in one test do not leak
     * into the next.
     */
    private ApiServer server;

    @BeforeAll
    static void startFx() throws Exception {
        // Starts the shared toolkit; this test class needs it before any dialog is built.
        FxToolkit.start();
    }

    @BeforeEach
    void startServer() {
        server = ApiServer.start(0);
        Settings.Variable.webServer = List.of(new WebServer("http://127.0.0.1:" + server.getPort()));
        // Country US with tel code 001 is the starting country for phone numbers typed without a
        // country.
        Settings.Variable.isoCode = "US";
        Settings.Variable.telCode = "001";
        Settings.Variable.account = null;
        // Cleared per test so that stopServer's check covers only this test's buttons.
        offFx.clear();
    }

    @AfterEach
    void stopServer() {
        // Logging out before stopping the server makes the next test start logged out.
        AuthenService.logout();
        server.stop();
        // Fails the test if any button's disabled state changed on a thread other than the FX
        // thread.
        assertEquals(List.of(), offFx);
    }

    private static <T> T onFx(Callable<T> call) throws Exception {
        // Exceptions thrown by call come back from get wrapped in ExecutionException; a busy FX
        // thread gives a TimeoutException after 20 s.
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    // Polls on the FX thread for up to 10 s.
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // 100 rounds of 100 ms; the loop does not fail on timeout, so the caller's own assertion
        // reports the result.
        for (int i = 0; i < 100 && !onFx(done); i++) {
            Thread.sleep(100);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T node(Window window, String id) throws Exception {
        // Unchecked cast to the caller's type; lookup returns null when no node has that fx:id.
        return onFx(() -> (T) window.getScene().lookup("#" + id));
    }

    private static String text(Window window, String id) throws Exception {
        return onFx(() -> ((Labeled) window.getScene().lookup("#" + id)).getText());
    }

    // Fills FieldPanes (fx:id, text pairs), then fires the button.
    private static void fire(Window window, String button, String... idText) throws Exception {
        ButtonBase control = node(window, button);
        // Waits until the button is enabled, since a dialog may keep it disabled while an earlier
        // request runs.
        waitFor(() -> !control.isDisabled());
        onFx(() -> {
            control.disableProperty().addListener((o, was, now) -> {
                // Records the button's fx:id whenever its disabled state changes off the FX
                // thread.
                if (!Platform.isFxApplicationThread()) offFx.add(button);
            });
            for (int i = 0; i < idText.length; i += 2) {
                // idText holds fx:id and text in pairs; the text goes into the pane's last child,
                // which is expected to be its TextField.
                FieldPane pane = (FieldPane) window.getScene().lookup("#" + idText[i]);
                ((TextField) pane.getChildren().get(pane.getChildren().size() - 1)).setText(idText[i + 1]);
            }
            control.fire();
            return null;
        });
    }

    // Waits until the dialog's status shows the text of the key.
    private static void expect(Window dialog, String key) throws Exception {
        // The status check runs on the FX thread; the assertion after it repeats the check so a
        // timeout reports the text actually shown.
        waitFor(() -> res.getString(key).equals(((Labeled) dialog.getScene().lookup("#status")).getText()));
        assertEquals(res.getString(key), text(dialog, "status"));
    }

    private static <T extends Window> T showing(Class<T> type) throws Exception {
        // Returns the first open window of the given type, or null while none is showing.
        Callable<T> find = () -> Window.getWindows().stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
        waitFor(() -> find.call() != null);
        return onFx(find);
    }

    // Reads the message box that opens and confirms it.
    private static String confirm() throws Exception {
        // Waits for the MessageBox, reads its text before pressing confirm, and returns that text.
        MessageBox box = showing(MessageBox.class);
        String text = text(box, "msgText");
        fire(box, "btnConfirm");
        return text;
    }

    private static int login(String account, String password) {
        // Returns the server's result code, where 0 means the log-in succeeded.
        return AuthenService.getInstance().doEmailLogin(account, password).getResult().result;
    }

    @Test
    void logInByPhoneRememberedAndActivation() throws Exception {
        // The dialog is built on the FX thread with no owner window.
        UserLoginDlg dialog = onFx(() -> new UserLoginDlg(null));
        fire(dialog, "submit", "account", "nobody@example.com", "password", "demo123");
        expect(dialog, "ALERT_ACCOUNT_NOT_FOUND");
        fire(dialog, "submit", "account", "demo@example.com", "password", "wrong1");
        expect(dialog, "ALERT_LOGIN_FAILED");
        // An inactive account gets a message box naming it; confirming it leads to the
        // activation-sent status.
        fire(dialog, "submit", "account", "inactive@example.com", "password", "demo123");
        assertEquals(String.format(res.getString("INFO_ACTIVE_ACCOUNT"), "inactive@example.com"), confirm());
        expect(dialog, "INFO_ACTIVE_SENT_SUCCEED");

        CheckBox remember = node(dialog, "remember");
        remember.setSelected(true);
        // With tel code 001, "555 010 0001" loses its spaces and gains the prefix, giving the
        // stored account "0015550100001".
        fire(dialog, "submit", "account", "555 010 0001", "password", "demo123");
        waitFor(() -> dialog.getFinish() == 1);
        assertTrue(AuthenService.isLogined());
        assertEquals("0015550100001", ConfigService.getInstance().getString("account"));
    }

    @Test
    void registerFromTheLoginDialog() throws Exception {
        // doLogin opens the log-in dialog from the FX thread; showing then waits until it appears.
        Platform.runLater(AuthenService::doLogin);
        fire(showing(UserLoginDlg.class), "regist");
        UserRegistDlg dialog = showing(UserRegistDlg.class);
        fire(dialog, "submit", "account", "demo@example.com", "password", "secret1", "confrim", "secret1");
        expect(dialog, "ALERT_ACCOUNT_EXISTS");
        // Only the account changes here; the password fields keep the text set by the previous
        // fire.
        fire(dialog, "submit", "account", "fresh@example.com");
        assertEquals(String.format(res.getString("INFO_REGIST_VERIFY"), "fresh@example.com"), confirm());
    }

    @Test
    void findPasswordByPhoneFromTheRegisterDialog() throws Exception {
        Platform.runLater(AuthenService::doLogin);
        fire(showing(UserLoginDlg.class), "regist");
        fire(showing(UserRegistDlg.class), "findPwd");
        FindPasswdDlg dialog = showing(FindPasswdDlg.class);
        // A number of a phone account the server does not know gives ALERT_ACCOUNT_NOT_FOUND.
        fire(dialog, "submit", "account", "5550100009");
        expect(dialog, "ALERT_ACCOUNT_NOT_FOUND");
        fire(dialog, "submit", "account", "5550100001");
        assertEquals(String.format(res.getString("INFO_FIND_PWD_BYPHONE"), "5550100001"), confirm());
        // The server keeps the last message sent to a number, so the test logs in with the
        // password that the reset sent to 0015550100001.
        assertEquals(0, login("0015550100001", ApiServer.lastMessage("0015550100001")));
    }

    @Test
    void changePasswordFromTheTile() throws Exception {
        AuthenService service = AuthenService.getInstance();
        // Logs in and remembers the account first, so setPassword has a session and a stored
        // password to replace.
        service.save(service.doEmailLogin("demo@example.com", "demo123").getResult(), true);
        Platform.runLater(AuthenService::setPassword);
        SetPasswdDlg dialog = showing(SetPasswdDlg.class);
        fire(dialog, "submit", "oldPwd", "wrong1", "newPwd", "changed1", "conPwd", "changed1");
        assertEquals(res.getString("ALERT_OLD_PASS_ILLEGAL"), confirm());
        fire(dialog, "submit", "oldPwd", "demo123");
        assertEquals(res.getString("INFO_SETPWD_SUCCEED"), confirm());
        // A successful change also replaces the remembered password in ConfigService.
        assertEquals("changed1", ConfigService.getInstance().getString("password"));
        assertEquals(0, login("demo@example.com", "changed1"));
    }

    @Test
    void bindPhoneOfTheCountryPicked() throws Exception {
        // The bind dialog works on the current account, so one is set before it is built.
        Settings.Variable.account = "empty@example.com";
        BindPhoneDlg dialog = onFx(() -> new BindPhoneDlg(null));
        FieldPane mobile = node(dialog, "mobile");
        // This event opens the CountrySelector that sets the pane's tel code.
        Platform.runLater(() -> mobile.fireEvent(new FieldPane.TelCodeActionEvent(mobile)));
        CountrySelector picker = showing(CountrySelector.class);
        ListView<CountryCode> list = node(picker, "listView");
        waitFor(() -> !list.getItems().isEmpty());
        onFx(() -> {
            // Selecting Germany and calling onMouseClicked(null) confirms the choice as a click on
            // the list would.
            list.getSelectionModel().select(list.getItems().stream().filter(c -> "DE".equals(c.isoCode)).findFirst().get());
            picker.onMouseClicked(null);
            return null;
        });
        waitFor(() -> "0049".equals(mobile.getTelCode()));

        // With tel code 0049, "0151 2345678" loses its space and its leading 0, giving
        // 00491512345678, the number used below.
        fire(dialog, "btnGetCode", "mobile", "0151 2345678");
        expect(dialog, "REQ_CODE_SUCCEED");
        // The expected pattern is WAIT_SECONDS formatted with 0, with each "0" turned into \d+, so
        // any countdown value matches.
        assertTrue(text(dialog, "btnGetCode").matches(String.format(res.getString("WAIT_SECONDS"), 0).replace("0", "\\d+")));
        String code = ApiServer.lastMessage("00491512345678");
        // Adding a digit to the real code makes it wrong, so the server rejects it.
        fire(dialog, "submit", "verifyCode", code + "0");
        expect(dialog, "VERIFY_CODE_INVALID");
        fire(dialog, "submit", "verifyCode", code);
        waitFor(() -> dialog.getFinish() == 1);
        assertEquals("00491512345678", Settings.Variable.phoneNum);
    }

    // Each dialog's own checks, before anything is sent.
    @Test
    void dialogsCheckTheirInput() throws Exception {
        UserLoginDlg login = onFx(() -> new UserLoginDlg(null));
        // An empty account fails before any request is sent.
        fire(login, "submit", "account", "", "password", "demo123");
        expect(login, "ALERT_ACCOUNT_NULL");
        // "demo@example" is rejected as an account, while "123" is taken as a phone number and
        // rejected as one.
        fire(login, "submit", "account", "demo@example");
        expect(login, "ALERT_ACCOUNT_ILLEGAL");
        fire(login, "submit", "account", "123");
        expect(login, "ALERT_PHONE_INVALID");

        UserRegistDlg regist = onFx(() -> new UserRegistDlg(null));
        // A three-letter password fails the format check even though both fields match.
        fire(regist, "submit", "account", "a@example.com", "password", "abc", "confrim", "abc");
        expect(regist, "PASS_FORMAT_ILLEGAL");
        fire(regist, "submit", "password", "secret1", "confrim", "secret2");
        expect(regist, "ALERT_PASSWORD_DIFFER");

        FindPasswdDlg find = onFx(() -> new FindPasswdDlg(null));
        // A number starting with "+44" yields COUNTRY_NOT_SELECTED.
        fire(find, "submit", "account", "+445550100009");
        expect(find, "COUNTRY_NOT_SELECTED");

        Settings.Variable.account = "demo@example.com";
        BindPhoneDlg bind = onFx(() -> new BindPhoneDlg(null));
        // Submitting with no verification code entered gives VERIFY_CODE_INVALID.
        fire(bind, "submit", "mobile", "5550100009");
        expect(bind, "VERIFY_CODE_INVALID");
    }
}
