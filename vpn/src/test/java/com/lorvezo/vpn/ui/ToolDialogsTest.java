/*
 * Drives the share, upgrade-check, download and prompt-button dialogs end to end against an
 * ApiServer on a local port. BeforeAll points Settings.Variable.webServer at that server and
 * routes AppUtil.opener into a queue, so links meant for the system browser can be polled instead
 * of opened. Every scene-graph read or action goes through fx, which runs it on the FX application
 * thread and waits for it. The until and waitFor helpers poll through fx for results that arrive
 * asynchronously. Tests change global settings, the working directory and the server's version,
 * and restore them in finally blocks.
 */
package com.lorvezo.vpn.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.stub.ApiServer;
import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.core.V2rayThread;
import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.define.PromptData;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.event.AppUpdateListener;
import com.lorvezo.vpn.event.AppUpdateNotifier;
import com.lorvezo.vpn.rmi.UserLogin;
import com.lorvezo.vpn.rmi.resp.UpgradeResp;
import com.lorvezo.vpn.ui.event.PromptNotifier;
import com.lorvezo.vpn.ui.main.MainControl;
import com.lorvezo.vpn.utils.AppUtil;
import com.lorvezo.vpn.utils.Download;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.stage.Window;
import okhttp3.Call;
import okhttp3.Request;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The share, update and helper download dialogs as the tiles, menus and prompt buttons open
 * them, against the stand-in API server; URLs for the system browser are taken from AppUtil.opener.
 */
class ToolDialogsTest {
    static ApiServer server;
    static String url;
    static ResourceBundle res = Main.getResources();
    /**
     * Filled by AppUtil.opener; tests poll it with a timeout, so a link that is never opened fails
     * the test instead of hanging it.
     */
    static final BlockingQueue<String> opened = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        server = ApiServer.start(0);
        url = "http://127.0.0.1:" + server.getPort();
        Settings.Variable.webServer = List.of(new WebServer(url));
        // Cleared so that no domain left by an earlier test is still set.
        Settings.Variable.webDomain = null;
        AppUtil.opener = opened::add;
        FxToolkit.start();
    }

    @AfterAll
    static void stop() {
        // Unsets the opener so test classes that run later stop feeding this queue.
        AppUtil.opener = null;
        server.stop();
    }

    @Test
    void shareLinkIsCopiedMailedAndPosted() throws Exception {
        UserLogin login = new UserLogin();
        assertTrue(login.doSubmit("demo@example.com", "demo123"));
        // The expected link carries the account as ref, so the login values in Settings are filled
        // before the dialog opens.
        Settings.Variable.account = "demo@example.com";
        Settings.Variable.password = "demo123";
        Settings.Variable.session = login.getResult().session;
        // Dialogs are built and shown on the FX thread because they create JavaFX windows.
        AppShareDlg dialog = fx(() -> new AppShareDlg(null));
        fx(dialog::show);
        String link = url + "/Share?ref=demo@example.com";
        // The link arrives asynchronously, so the test polls until the url field shows it.
        until(() -> link.equals(dialog.url.getText()));

        // The clipboard is read in the same FX task as the click, since the system clipboard may
        // only be used on that thread.
        assertEquals(link, fx(() -> {
            dialog.copyUrl.fire();
            return Clipboard.getSystemClipboard().getString();
        }));
        fx(() -> {
            dialog.email.setText("friend@example.com");
            dialog.sendMail.fire();
        });
        // The confirmation after sending is a separate MessageBox window, found by its type.
        MessageBox sent = waitFor(MessageBox.class);
        assertEquals("Email sent successfully", fx(() -> text(sent, "#msgText")));
        fx(((Button) sent.getScene().lookup("#btnConfirm"))::fire);
        assertEquals("friend@example.com", fx(() -> dialog.email.getText()));
        // ApiServer records the last message for each recipient, and that message must be the
        // share link.
        assertEquals(link, ApiServer.lastMessage("friend@example.com"));
        fx(dialog.facebook::fire);
        // The sharer URL carries the link URL-encoded as UTF-8, so for example ':' becomes %3A and
        // '/' becomes %2F.
        String encoded = URLEncoder.encode(link, StandardCharsets.UTF_8);
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + encoded, opened.poll(5, TimeUnit.SECONDS));
        fx(dialog::close);
    }

    @Test
    void updateCheckSaysNoUpgradeOrOffersTheNewVersion() throws Exception {
        // showAndWait blocks, so it is queued with runLater; going through fx here would wait for
        // the dialog to close.
        Platform.runLater(() -> CheckUpgrade.showAndWait(null));
        CheckUpgrade check = waitFor(CheckUpgrade.class);
        // Before the version is raised, the check ends with the NOT_FOUND_UPGRADE text.
        until(() -> res.getString("NOT_FOUND_UPGRADE").equals(text(check, "#msgLabel")));
        fx(((Button) check.getScene().lookup("#btnCancel"))::fire);

        BlockingQueue<UpgradeResp> offered = new LinkedBlockingQueue<>();
        // Collects each upgrade offer; the isLoad flag is ignored.
        AppUpdateListener listener = (resp, isLoad) -> offered.add(resp);
        AppUpdateNotifier.getInstance().addListener(listener);
        // Raising the server's version makes the second check find an upgrade.
        ApiServer.setVersion("4.1");
        try {
            Platform.runLater(() -> CheckUpgrade.showAndWait(null));
            UpgradeResp resp = offered.poll(20, TimeUnit.SECONDS);
            assertNotNull(resp);
            // The download URL is built from the server base and the new version, giving
            // url/Download/SaveVPN-4.1.zip.
            assertEquals(url + "/Download/SaveVPN-4.1.zip", resp.url);
            Platform.runLater(() -> new UpgradeDialog(null).showAndWait(resp));
            UpgradeDialog dialog = waitFor(UpgradeDialog.class);
            assertEquals(res.getString("ASK_UPGRADE"), fx(() -> text(dialog, "#msgText")));
        } finally {
            ApiServer.setVersion("4.0");
            // Cancels any UpgradeDialog that is still open so later tests find no leftover window.
            // toList copies the list first, because firing cancel closes windows while they are
            // being gone through.
            fx(() -> Window.getWindows().stream().filter(w -> w instanceof UpgradeDialog).toList()
                    .forEach(w -> ((Button) w.getScene().lookup("#btnCancel")).fire()));
        }
    }

    @Test
    void updateDownloadFailsOnAnErrorStatusAndOnCancel(@TempDir File dir) throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // A one-slot array lets the anonymous listener see the call that is assigned further down.
        Call[] call = new Call[1];
        Download.Listener listener = new Download.Listener() {
            public void onDownloadSuccess() { events.add("succeeded"); }
            // Only the second download sets call[0], so only that one is cancelled once progress
            // is reported.
            public void onDownloading(int progress) { if (call[0] != null) call[0].cancel(); }
            public void onDownloadFailed(Exception e) { events.add("failed"); }
        };
        new Download(dir.getPath(), "SaveVPN.zip", listener).enqueue(new Request.Builder().url(url + "/Missing").build());
        // An error status from /Missing must end in onDownloadFailed and leave no file behind.
        assertEquals("failed", events.poll(10, TimeUnit.SECONDS));
        assertFalse(new File(dir, "SaveVPN.zip").exists());

        // Cancelled while the file comes in, as UpgradeDialog's cancel button does.
        Download download = new Download(dir.getPath(), "SaveVPN.zip", listener);
        // newCall is used instead of enqueue so the test holds the Call that the listener cancels.
        call[0] = download.newCall(new Request.Builder().url(url + "/Download/SaveVPN-4.1.zip").build());
        call[0].enqueue(download);
        assertEquals("failed", events.poll(10, TimeUnit.SECONDS));
        // Polled rather than checked once, which gives the download time to remove the partial
        // file.
        until(() -> !new File(dir, "SaveVPN.zip").exists());
    }

    @Test
    void promptButtonsDownloadTheHelperIntoBinAndShowProxyHelp(@TempDir File dir) throws Exception {
        String cwd = System.getProperty("user.dir");
        // user.dir points at the temp folder so the helper lands in dir/bin; the finally block
        // restores it.
        System.setProperty("user.dir", dir.getPath());
        try {
            // VpnService holds its V2rayThread from the program's start on.
            V2rayThread v2ray = new V2rayThread();
            // The first server is down; the helper comes from the next one.
            Settings.Variable.webServer = List.of(new WebServer("http://127.0.0.1:1"), new WebServer(url));
            Button download = new Button();
            // The button carries the ok action that getPromptData pairs with
            // URCode_V2RayNotExists, as a prompt's confirm button would.
            download.setUserData(MainControl.getPromptData(APICode.URCode_V2RayNotExists).result.okFlag);
            // notifyConfirm runs on the FX thread, the way a real click would be handled.
            Platform.runLater(() -> PromptNotifier.getInstance().notifyConfirm(download));
            File helper = new File(dir, "bin/v2ctl");
            // The package (the machine's v2ray and v2ctl) is unzipped into bin/ and then deleted.
            until(() -> helper.exists() && !new File(dir, "bin/Linux-V2R.zip").exists());
            // The unpacked v2ray must match the byte count of the machine's /usr/bin/v2ray.
            assertEquals(Files.size(Path.of("/usr/bin/v2ray")), new File(dir, "bin/v2ray").length());

            // The next connect runs the downloaded v2ray.
            for (String name : new String[]{"bin/geoip.dat", "bin/geosite.dat", "config.json"})
                Files.writeString(new File(dir, name).toPath(), "{}");
            assertEquals(0, v2ray.start(new File(dir, "config.json").getPath()));
            v2ray.stop();
        } finally {
            // Puts back the single reachable server for the tests that follow.
            Settings.Variable.webServer = List.of(new WebServer(url));
            System.setProperty("user.dir", cwd);
        }

        Button help = new Button();
        // HowSetProxy is the action that getPromptData attaches to a failed proxy setup.
        help.setUserData(PromptData.HowSetProxy);
        Platform.runLater(() -> PromptNotifier.getInstance().notifyConfirm(help));
        SetProxyHelp dialog = waitFor(SetProxyHelp.class);
        // A loaded image shows that the help picture resource was found.
        assertNotNull(fx(() -> ((ImageView) dialog.getScene().lookup("#image")).getImage()));
        fx(dialog::close);
    }

    /**
     * Reads a Label found by CSS id; callers wrap this in fx because it touches the scene.
     */
    static String text(Window window, String id) {
        return ((Label) window.getScene().lookup(id)).getText();
    }

    /**
     * First waits until a window of the type is showing, then returns the first window of that
     * type, looked up on the FX thread.
     */
    static <T extends Window> T waitFor(Class<T> type) throws Exception {
        until(() -> Window.getWindows().stream().anyMatch(w -> type.isInstance(w) && w.isShowing()));
        return fx(() -> type.cast(Window.getWindows().stream().filter(type::isInstance).findFirst().get()));
    }

    /**
     * Polls up to 200 times at 100 ms, about 20 seconds, then asserts once more so a timeout fails
     * as an assertion.
     */
    static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !fx(done); i++) {
            Thread.sleep(100);
        }
        assertTrue(fx(done));
    }

    /**
     * Runs the callable on the FX application thread and blocks for up to 30 seconds; an exception
     * thrown there comes back as ExecutionException.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    /**
     * Form for actions with no result; it hands a Callable that returns null to the overload
     * above.
     */
    static void fx(Runnable run) throws Exception {
        fx(() -> {
            run.run();
            return null;
        });
    }

}
