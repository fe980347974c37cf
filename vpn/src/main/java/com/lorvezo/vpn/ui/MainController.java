/*
 * Controller for the main window. Its constructor registers it with the upgrade, review and
 * user-auth notifiers, so it receives their callbacks. `initialize` runs startup loading on the
 * shared thread pool and posts the title-menu build back to the FX thread. `onAppUpgradable` calls
 * back into that same loader. Tab switching, account activation and starting a connection on
 * `selectedNode` are driven from here; `selectedNode` is set from outside through its setter.
 */
package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.core.VpnService;
import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.define.DialogResult;
import com.lorvezo.vpn.event.AppReviewListener;
import com.lorvezo.vpn.event.AppReviewNotifier;
import com.lorvezo.vpn.event.AppUpdateListener;
import com.lorvezo.vpn.event.AppUpdateNotifier;
import com.lorvezo.vpn.event.UserAuthListener;
import com.lorvezo.vpn.event.UserAuthNotifier;
import com.lorvezo.vpn.rmi.SendActive;
import com.lorvezo.vpn.rmi.resp.ServiceListResp;
import com.lorvezo.vpn.rmi.resp.UpgradeResp;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.service.InitialService;
import com.lorvezo.vpn.ui.base.Draggable;
import com.lorvezo.vpn.ui.base.TabsPane;
import com.lorvezo.vpn.ui.base.TitlePane;
import com.lorvezo.vpn.ui.help.Knowledge;
import com.lorvezo.vpn.utils.AppUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Window;

public class MainController extends Draggable implements AppUpdateListener, AppReviewListener, UserAuthListener {

    // ================== declare class's field ==================
    private AppUpdateNotifier auNotifier = AppUpdateNotifier.getInstance();
    private AppReviewNotifier arNotifier = AppReviewNotifier.getInstance();
    /**
     * Assigned inside the pool task started by `initialize`, not on the FX thread.
     * `onAppUpgradable` calls `onInitialized` on it when the upgrade check came from app loading.
     */
    private InitialService loader;
    /**
     * Null until `setSelectedNode` is called; `showBridger` refuses to connect and shows an error
     * while it is null.
     */
    private ServiceListResp.NodeBase selectedNode;

    @FXML
    private TitlePane paneTitle;
    @FXML
    private TabsPane paneTabs;
    @FXML
    private AnchorPane paneMain;
    @FXML
    private AnchorPane paneNode;
    @FXML
    private AnchorPane panePlan;
    @FXML
    private AnchorPane paneMobi;
    @FXML
    private Knowledge knowledge;

    // ================ Constructor ==================
    public MainController() {
        // Registering here lets upgrade, review and auth-change events reach the three listener
        // methods below.
        auNotifier.addListener(this);
        arNotifier.addListener(this);
        UserAuthNotifier.getInstance().addListener(this);
    }

    // ================ set user function here =============
    /**
     * initialize method, do when page loaded
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        // Loading runs on the pool so the window is not blocked. The menu build touches controls,
        // so it is posted back to the FX thread with `runLater`.
        Settings.Variable.threadPool.execute(() -> {
            // load title menu
            Platform.runLater(this::loadMenu);

            // initial load
            loader = new InitialService(res);
            // `init` is called before `load` on the same loader, in this order, within the one
            // pool task.
            loader.init();

            loader.load();
        });
    }

    /**
     * initialize title menu
     */
    public void loadMenu() {
        // The label is fixed when the menu is built. `onUserAuthChanged` rebuilds the whole menu
        // so it switches between login and logout.
        String action = res.getString("LOGIN_ACCOUNT");
        if (AuthenService.isLogined())
            action = res.getString("LOGOUT");

        MenuItem home = new MenuItem(res.getString("WEBSITE"));
        MenuItem login = new MenuItem(action);

        home.setOnAction(event -> AppUtil.openUrl("https://www.homepage.example"));

        // Login state is checked again at click time, so the action follows the current state even
        // if the label is stale.
        login.setOnAction(event -> {
            if (AuthenService.isLogined()) {
                AuthenService.logout();
            } else {
                AuthenService.doLogin();
            }
        });

        MenuItem update = new MenuItem(res.getString("CHECK_VERSION"));
        update.setOnAction(event -> CheckUpgrade.showAndWait(MainGui.getWindow()));

        MenuItem about = new MenuItem(res.getString("ABOUT"));
        about.setOnAction(event -> {
            new AboutDialog(MainGui.getWindow()).showAndWait();
        });

        // The order of this array is the order the items are handed to the title pane.
        MenuItem[] menuItems = {home, login, update, about};

        paneTitle.setMenu(menuItems);
    }

    @Override
    public void onUserAuthChanged() {
        // Auth changes can be reported off the FX thread, so the menu rebuild is posted with
        // `runLater`.
        Platform.runLater(this::loadMenu);
    }

    /**
     * show account active dialog
     */
    public void showActive() {
        Window parent = MainGui.getWindow();
        String title = res.getString("ACCOUNT_UNACTIVE");
        MessageBox dialog = new MessageBox(parent, title);
        String caption = res.getString("INFO_ACTIVE_ACCOUNT");
        String account = Settings.Variable.account;
        // `String.format` fills the current account into the format specifier of the bundle text.
        caption = String.format(caption, account);

        String message = res.getString("WARM_PROMPT");
        message += res.getString("COLON_SYMBOL");
        message += res.getString("INFO_ACTIVE_EXTENDS");

        String confirm = res.getString("RESEND_ACTIVE");

        dialog.setConfirmText(confirm);
        dialog.setCancelText(res.getString("LATER_PROMPT"));
        dialog.enableAction(res.getString("BIND_MOBILE"));

        // Blocks until the dialog closes; `getFinish` then tells which control closed it.
        dialog.showAndWait(caption, message, Alert.AlertType.INFORMATION);

        // Cancel and closing the window both abandon the resend. `ACTION` opens phone binding
        // instead. Only the remaining outcome, confirm, falls through to the network request.
        if (dialog.getFinish() == DialogResult.CANCEL)
            return;

        if (dialog.getFinish() == DialogResult.CLOSED)
            return;

        if (dialog.getFinish() == DialogResult.ACTION) {
            new BindPhoneDlg(parent).showAndWait();
            return;
        }

        // The resend request runs on the pool thread; its outcome is shown back on the FX thread.
        Settings.Variable.threadPool.execute(() -> {
            SendActive remote = new SendActive();
            boolean bRet = remote.doSubmit(account);

            Platform.runLater(() -> {
                MessageBox alert = new MessageBox(parent, confirm);
                // The failure text and `ERROR` icon are the defaults. They are used when
                // `doSubmit` returns false and for any result code other than the two handled
                // cases.
                String text = res.getString("INFO_ACTIVE_SEND_FAILED");
                alert.setCancelVisible(false);
                Alert.AlertType type = Alert.AlertType.ERROR;

                if (!bRet) {
                    alert.showAndWait(text, type);
                    return;
                }

                switch (remote.getResult()) {
                    case APICode.Succeed:
                        text = res.getString("INFO_ACTIVE_SENT_SUCCEED");
                        type = Alert.AlertType.CONFIRMATION;
                        break;
                    // An unknown account changes only the text; the icon stays `ERROR`.
                    case APICode.AccountNotFound:
                        text = res.getString("ALERT_ACCOUNT_NOT_FOUND");
                        break;
                }

                alert.showAndWait(text, type);
            });
        });
    }

    /**
     * show bridge selector
     */
    public void showBridger() {
        Window parent = MainGui.getWindow();
        if (selectedNode == null) {
            String title = res.getString("NOT_SELECT_BRIDGE_TITLE");
            String message = res.getString("NOT_SELECT_BRIDGE_TEXT");

            MessageBox dialog = new MessageBox(parent, title);
            dialog.setCancelVisible(false);
            dialog.showAndWait(message, Alert.AlertType.ERROR);
            return;
        }

        // When not logged in, a login is attempted first; if `doLogin` returns false nothing is
        // started.
        if (!AuthenService.isLogined()) {
            if (!AuthenService.doLogin())
                return;
        }

        // A node of bridge type is started directly. Any other type needs a bridge picked in the
        // selector, and that bridge's host id is passed along with the node.
        if (selectedNode.getType() == ServiceListResp.ServerType.bridge) {
            VpnService.getInstance().start(selectedNode);
            return;
        }

        BridgeSelector dialog = new BridgeSelector(parent);
        dialog.showAndWait(selectedNode);

        // Only `CONFIRM` starts the service; cancelling or closing the selector leaves everything
        // as it was.
        if (dialog.getFinish() == DialogResult.CONFIRM) {
            ServiceListResp.NodeBase bridgeNode = dialog.getSelectedNode();
            String bridgeId = bridgeNode.getHostId();
            VpnService.getInstance().start(selectedNode, bridgeId);
        }
    }

    /**
     * show pane by switch tab
     *
     * @param tabPane TabPane enum
     */
    public void showTab(TabPane tabPane) {
        // A null tab is ignored and the current pane stays visible.
        if (tabPane == null)
            return;

        // Everything is hidden first, so only the pane of the chosen tab is made visible below.
        paneMain.setVisible(false);
        paneNode.setVisible(false);
        panePlan.setVisible(false);
        paneMobi.setVisible(false);
        knowledge.setVisible(false);

        paneTabs.setSelected(tabPane);

        switch (tabPane) {
            case MAIN:
                paneMain.setVisible(true);
                break;
            case NODE:
                paneNode.setVisible(true);
                break;
            case PLAN:
                panePlan.setVisible(true);
                break;
            case MOBI:
                paneMobi.setVisible(true);
                break;
            case HELP:
                // HELP calls `showAndLoad` on the knowledge view instead of setting its visibility
                // here.
                knowledge.showAndLoad();
                break;
        }
    }

    /**
     * called when version upgrade checked
     *
     * @param resp   UpgradeResp result
     * @param isLoad boolean load by app
     */
    @Override
    public void onAppUpgradable(UpgradeResp resp, boolean isLoad) {
        // Built and shown on the FX thread because the notifier may call from elsewhere.
        Platform.runLater(() -> {
            Window parent = MainGui.getWindow();
            UpgradeDialog dialog = new UpgradeDialog(parent);

            boolean isShowed = dialog.showAndWait(resp);
            boolean isCancel = (dialog.getFinish() == DialogResult.CANCEL);

            // Closing the window counts the same as cancel.
            if (!isCancel)
                isCancel = (dialog.getFinish() == DialogResult.CLOSED);

            // At startup, loading continues only if the dialog was not shown or the user declined.
            // For example, a confirmed upgrade at launch does not call `onInitialized` here.
            if (isLoad) {
                if (!isShowed || isCancel)
                    loader.onInitialized();
            }
        });
    }

    public ServiceListResp.NodeBase getSelectedNode() {
        return selectedNode;
    }

    public void setSelectedNode(ServiceListResp.NodeBase selectedNode) {
        this.selectedNode = selectedNode;
    }

    /**
     * remove tab when app in review
     *
     * @param isReview boolean
     */
    @Override
    public void onReviewChanged(boolean isReview) {
        // Only entering review changes anything; a later false call does not put the removed tabs
        // back.
        if (!isReview)
            return;

        paneTabs.remove(TabPane.PLAN);
        paneTabs.remove(TabPane.MOBI);
    }


    // ================== Enum list here ===============
    /**
     * main tabs list
     */
    public static enum TabPane {
        /**
         * HELP is the only constant whose case in `showTab` does not call `setVisible`.
         */
        MAIN, NODE, PLAN, MOBI, HELP;
    }

}
