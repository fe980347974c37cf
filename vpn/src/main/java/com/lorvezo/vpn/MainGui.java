/*
 * Runs the main window as a transparent JavaFX stage built from the MainController layout, with an
 * AWT system tray icon and menu alongside it. start loads the layout, keeps its controller and
 * schedules addTray on the Swing thread. Tray and menu listeners hop back to the FX thread with
 * Platform.runLater, while tray updates are posted to the Swing thread with invokeLater. The
 * constructor stores a static gui reference, so the static accessors, exit and notification
 * helpers reach the one instance; most of them dereference it without checks. exit() closes the
 * stage, stops the VPN service, removes the tray icon and ends the JVM.
 */
package com.lorvezo.vpn;

import com.lorvezo.vpn.core.VpnService;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.ui.AboutDialog;
import com.lorvezo.vpn.ui.CheckUpgrade;
import com.lorvezo.vpn.ui.MainController;
import com.lorvezo.vpn.ui.MessageBox;
import com.lorvezo.vpn.utils.AppUtil;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.OSUtil;
import com.lorvezo.vpn.utils.StringUtil;

import java.awt.Font;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * 主窗口
 */
public class MainGui extends Application {

    /**
     * The layout file name comes from the controller class's simple name under the Settings layout
     * directory.
     */
    private final String fxml = Settings.Constant.FXML_PATH + MainController.class.getSimpleName() + ".fxml";
    private final String logoPath = "/resources/image/logo_32x32.png";
    private final String logoTray = "/resources/image/icon_tray.png";

    /**
     * Both fields stay null until addTray succeeds, so every tray method checks them first.
     */
    private TrayIcon trayIcon;
    private java.awt.SystemTray tray;

    private MainController controller;

    private ResourceBundle res;
    private static MainGui gui;

    /**
     * 只允许在JavaFx线程中使用
     */
    private Stage primaryStage;
    private Scene rootScene;
    private Image logoImage;

    public MainGui() {
        gui = this;
        this.res = Main.getResources();
    }

    public static MainGui getApplication() {
        return MainGui.gui;
    }

    /**
     * rootScene is set only in start, so this fails with a NullPointerException if called earlier.
     */
    public static Window getWindow() {
        return MainGui.gui.rootScene.getWindow();
    }

    public static MainController getController() {
        return MainGui.gui.controller;
    }

    public Scene getRootScene() {
        return this.rootScene;
    }

    /**
     * This is the only static accessor here that checks gui for null.
     */
    public static Stage getPrimaryStage() {
        if (MainGui.gui == null) {
            return null;
        } else {
            return MainGui.gui.primaryStage;
        }
    }

    public static Image getLogoImage() {
        return MainGui.gui.logoImage;
    }

    public static String getLogoPath() {
        return MainGui.gui.logoPath;
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Implicit exit is off so that hiding or closing the stage leaves the app running in the
        // tray; only exit() ends the process.
        Platform.setImplicitExit(false);
        this.primaryStage = primaryStage;
        String title = res.getString("APP_NAME");
        String version = Settings.Constant.appVersion;
        primaryStage.initStyle(StageStyle.TRANSPARENT);
        primaryStage.setTitle(String.format(title, version));
        // 在Swing线程中添加托盘图标
        SwingUtilities.invokeLater(this::addTray);
        URL url = this.getClass().getResource(this.fxml);
        // Unlike LockGui, the controller is created from the FXML and fetched after load.
        FXMLLoader loader = new FXMLLoader(url, res);
        this.rootScene = new Scene(loader.load());
        this.controller = loader.getController();
        this.rootScene.setFill(Color.TRANSPARENT);
        primaryStage.setScene(this.rootScene);
        primaryStage.setResizable(false);

        this.addIcon();
        // 加载界面完成后. 再显示控件
        primaryStage.show();
    }

    /**
     * 给窗口,图标追加一个图标, 任务栏
     */
    private void addIcon() {
        // The resource URL is used without a null check, so a missing image fails here with a
        // NullPointerException.
        URL url = this.getClass().getResource(this.logoPath);
        this.logoImage = new Image(url.toString());
        primaryStage.getIcons().add(this.logoImage);
    }

    /**
     * 移除托盘
     */
    private void removeTray() {
        if (this.tray == null || this.trayIcon == null) {
            return;
        }
        // Copying the icon into a local means the Swing task removes the icon that exists now,
        // even if the field changes before the task runs.
        TrayIcon trayIcon = this.trayIcon;
        SwingUtilities.invokeLater(() -> {
            this.tray.remove(trayIcon);
        });
    }

    /**
     * 给系统加一个托盘图标
     */
    private void addTray() {
        // Calling getDefaultToolkit initialises AWT before the tray support check.
        Toolkit.getDefaultToolkit();
        if (!java.awt.SystemTray.isSupported()) {
            LogUtil.w("No system tray support!");
            return;
        }
        this.tray = java.awt.SystemTray.getSystemTray();
        try {
            URL url = this.getClass().getResource(this.logoTray);
            this.trayIcon = new TrayIcon(ImageIO.read(url));
            // 左键点击托盘图标显示窗口(runLater不阻塞Swing线程)
            this.trayIcon.addActionListener(e1 -> Platform.runLater(this::show));
            String title = res.getString("APP_NAME");
            String version = Settings.Constant.appVersion;
            this.trayIcon.setToolTip(String.format(title, version));
            this.trayIcon.setImageAutoSize(true);
            // The menu is attached before the icon is added to the tray.
            this.loadMenu();
            this.tray.add(this.trayIcon);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * 加载托盘菜单
     */
    public void loadMenu() {
        //  没有托盘变量 直接不加载菜单项
        if (this.tray == null || this.trayIcon == null) {
            // Returns without a menu before addTray has set up the tray.
            return;
        }
        // 显示窗口选项
        String strShow = this.res.getString("SHOW_MAIN");
        MenuItem showItem = new MenuItem(strShow);
        showItem.addActionListener(e -> Platform.runLater(this::show));

        MenuItem homeItem = null;
        MenuItem aboutItem = null;

        // Non-Windows systems get website and About items; Windows instead gets a login/logout
        // item.
        if (!OSUtil.isWindows()) {
            // 打开官网项
            String strHome = this.res.getString("WEBSITE");
            homeItem = new MenuItem(strHome);
            homeItem.addActionListener(e -> AppUtil.openUrl(Settings.Constant.home));
            // 关于窗口项
            aboutItem = new MenuItem(this.res.getString("ABOUT"));
            aboutItem.addActionListener(e -> AboutDialog.showAndWait(this.getWindow()));
        }

        MenuItem loginItem = null;

        if (OSUtil.isWindows()) {
            // 登录账号项
            String strLogin = this.res.getString("LOGIN_ACCOUNT");
            // The label reflects the login state when the menu is built. The click handler
            // re-checks the state, so the action matches the current state even if the label is
            // stale. Calling loadMenu again rebuilds the menu with a fresh label.
            if (AuthenService.isLogined()) {
                strLogin = this.res.getString("LOGOUT");
            }
            loginItem = new MenuItem(strLogin);
            loginItem.addActionListener(e -> Platform.runLater(() -> {
                if (AuthenService.isLogined()) {
                    AuthenService.logout();
                } else {
                    AuthenService.doLogin();
                }
            }));
        }

        // 检查更新项
        String strCheck = this.res.getString("CHECK_VERSION");
        MenuItem updateItem = new MenuItem(strCheck);
        updateItem.addActionListener(e -> Platform.runLater(() -> {
            Window parent = this.getWindow();
            CheckUpgrade.showAndWait(parent);
        }));

        // 退出整个应用程序项
        String strQuit = this.res.getString("QUIT");
        MenuItem exitItem = new MenuItem(strQuit);
        exitItem.addActionListener(e -> Platform.runLater(this::exit));

        // 菜单字体
        Font font = Font.decode(null);
        font = font.deriveFont(20f);
        showItem.setFont(font.deriveFont(Font.BOLD));

        // Menu order is show, separator, website, login, check update, About, quit; null items are
        // skipped.
        PopupMenu popup = new PopupMenu();
        popup.add(showItem);
        popup.addSeparator();

        if (homeItem != null) {
            popup.add(homeItem);
            homeItem.setFont(font);
        }
        if (loginItem != null) {
            popup.add(loginItem);
            loginItem.setFont(font);
        }

        popup.add(updateItem);
        updateItem.setFont(font);

        if (aboutItem != null) {
            popup.add(aboutItem);
            aboutItem.setFont(font);
        }

        popup.add(exitItem);
        exitItem.setFont(font);
        this.trayIcon.setPopupMenu(popup);
    }

    /**
     * 退出程序
     *
     * @param msg
     */
    public static void exit(String msg) {
        // The resource text under NET_EXCETPION becomes the dialog title.
        MainGui.exit(MainGui.gui.res.getString("NET_EXCETPION"), msg);
    }

    public static void exit(String title, String msg) {
        // The dialog is built on the FX thread with cancel hidden. showAndWait blocks until it is
        // dismissed, and only then does the app exit.
        Platform.runLater(() -> {
            MessageBox dialog = new MessageBox(MainGui.getWindow());
            dialog.setCancelVisible(false);
            if (!StringUtil.isEmpty(title)) {
                dialog.setWindowTitle(title);
            }
            dialog.showAndWait(msg);
            // 退出程序
            MainGui.gui.exit();
        });
    }

    public void exit() {
        // Posting to the FX thread lets callers on any thread use this. The stage is closed and
        // the VPN service stopped before the tray is removed and the JVM ends.
        Platform.runLater(() -> {
            if (this.primaryStage != null) {
                this.primaryStage.close();
            }
            VpnService.getInstance().exit();
            this.removeTray();
            Platform.exit();
            System.exit(0);
        });
    }

    /**
     * 从后台显示窗口
     */
    private void show() {
        // The stage is null before start has run.
        if (this.primaryStage == null) {
            return;
        }
        // De-iconifying, showing and bringing to front together restore the window whether it was
        // minimised or hidden.
        this.primaryStage.setIconified(false);
        this.primaryStage.show();
        this.primaryStage.toFront();
    }

    /**
     * 最小化窗口
     */
    public void mini() {
        if (this.primaryStage == null) {
            return;
        }
        this.primaryStage.setIconified(true);
    }

    /**
     * 让窗口重回后台
     */
    public void hide() {
        if (this.primaryStage == null) {
            return;
        }
        // Hiding does not end the process because implicit exit is off; the tray's show item or
        // tray icon action brings the window back.
        this.primaryStage.hide();
        this.primaryStage.toBack();
    }

    /**
     * 设置托盘提示文本
     *
     * @param message
     */
    public void setTooltip(String message) {
        if (this.trayIcon == null) {
            return;
        }
        this.trayIcon.setToolTip(message);
    }

    public static void pushNotify(String text) {
        // The window title serves as the default caption.
        MainGui.pushNotify(MainGui.gui.primaryStage.getTitle(), text);
    }

    public static void pushNotify(String caption, String text) {
        MainGui.gui.pushNotify(caption, text, TrayIcon.MessageType.NONE);
    }

    /**
     * 弹出 气泡消息
     *
     * @param caption
     * @param text
     */
    public void pushNotify(final String caption, final String text, final TrayIcon.MessageType type) {
        // Nothing is shown without a tray icon, or when StringUtil.isEmpty reports caption or text
        // as empty.
        if (this.trayIcon == null || StringUtil.isEmpty(caption, text)) {
            return;
        }
        // The balloon is shown on the Swing thread, as TrayIcon belongs to AWT.
        SwingUtilities.invokeLater(() -> {
            trayIcon.displayMessage(caption, text, type);
        });
    }

}
