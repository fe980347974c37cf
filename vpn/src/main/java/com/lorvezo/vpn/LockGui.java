/*
 * Shows a borderless, transparent notice window saying the program is already running, and lets
 * the user close it or kill the running copies and quit. start loads the MessageBox layout with
 * this instance as controller, so initialize runs inside loader.load() and sets the icon, texts
 * and button visibility from the resource bundle before the stage is shown. onAction either ends
 * the JVM at once or hands the kill work to the shared thread pool and then exits back on the FX
 * thread. The press and drag handlers share sceneX/sceneY to move the undecorated window.
 */
package com.lorvezo.vpn;

import com.lorvezo.vpn.ui.MessageBox;
import com.lorvezo.vpn.ui.base.TitlePane;
import com.lorvezo.vpn.utils.OSUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.SysUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * 程序已在运行时的提示窗口
 */
public class LockGui extends Application {

    private Logger logger = Logger.getLogger(this.getClass().getName());

    private final String logo32 = "/resources/image/logo_32x32.png";
    private final String fxml = Settings.Constant.FXML_PATH + MessageBox.class.getSimpleName() + ".fxml";

    /**
     * Offset of the mouse press inside the scene. onMousePressed records it and onMouseDragged
     * subtracts it, so the same point of the window stays under the cursor.
     */
    protected double sceneX = 0;
    protected double sceneY = 0;

    private ResourceBundle res;
    /**
     * Static handle to the most recently constructed instance, read by getPrimaryStage.
     */
    private static LockGui gui;

    /**
     * 只允许在JavaFx线程中使用
     */
    private Stage primaryStage;
    private Scene rootScene;
    private Image logoIcon;

    @FXML
    private TitlePane paneTitle;

    @FXML
    private ImageView msgIcon;

    @FXML
    private VBox msgBox;

    @FXML
    private AnchorPane captionPane;

    @FXML
    private AnchorPane msgPane;

    /**
     * 标题栏文字
     */
    @FXML
    private Label captionLabel;

    /**
     * 消息正文文字
     */
    @FXML
    private Label msgText;


    @FXML
    private Hyperlink link;

    @FXML
    private CheckBox checkBox;

    /**
     * 【强制退出】按钮
     */
    @FXML
    private Button btnAction;

    @FXML
    private Button btnConfirm;

    /**
     * 【关闭】按钮
     */
    @FXML
    private Button btnCancel;

    /**
     * JavaFX constructs the Application itself, so storing it here is what lets the static getter
     * reach the stage. res is read without null checks in initialize and start, so Main must
     * already hold the bundle.
     */
    public LockGui() {
        gui = this;
        this.res = Main.getResources();
    }

    @FXML
    private void initialize() {
        String image = "/resources/image/info.png";
        this.msgIcon.setImage(new Image(image));
        // On macOS only the cancel button is hidden and the other buttons keep their FXML
        // visibility. Elsewhere the force-exit button is shown with its text and confirm is
        // hidden, which leaves force exit and close as the choices.
        if (OSUtil.isMacOS()) {
            this.btnCancel.setVisible(false);
        } else {
            this.btnAction.setVisible(true);
            this.btnConfirm.setVisible(false);
            this.btnAction.setText(res.getString("FORCE_EXIT"));
        }
        this.msgText.setText(res.getString("PROGRESS_RUNING"));
        this.captionLabel.setText(res.getString("WARM_PROMPT"));
    }

    @Override
    public void start(Stage primaryStage) {
        // With implicit exit off, closing the window does not end the FX runtime, so the process
        // ends only through the exit calls in onAction.
        Platform.setImplicitExit(false);
        this.primaryStage = primaryStage;
        String title = res.getString("APP_NAME");
        String version = Settings.Constant.appVersion;
        // APP_NAME acts as a format pattern that the version fills. For example, a pattern
        // containing %s with version 4.0 yields a title ending in 4.0.
        primaryStage.setTitle(String.format(title, version));
        primaryStage.initStyle(StageStyle.TRANSPARENT);
        try {
            URL url = this.getClass().getResource(this.fxml);
            FXMLLoader loader = new FXMLLoader(url);
            loader.setResources(res);
            // Passing this instance as controller makes the loader inject these fields and call
            // initialize on this object rather than on a new one.
            loader.setController(this);
            this.rootScene = new Scene(loader.load());
            // A transparent fill, together with the TRANSPARENT stage style, lets the layout's own
            // shapes form the visible window outline.
            this.rootScene.setFill(Color.TRANSPARENT);
            primaryStage.setScene(this.rootScene);
            primaryStage.setResizable(false);

            url = this.getClass().getResource(this.logo32);
            this.logoIcon = new Image(url.toString());
            primaryStage.getIcons().add(this.logoIcon);

            primaryStage.show();
        } catch (IOException e) {
            // A load failure is only logged, and the stage is then not shown.
            this.logger.warning(e.getMessage());
        }
    }

    /**
     * Returns null until an instance exists; the stage itself stays null until start runs.
     */
    public static Stage getPrimaryStage() {
        if (LockGui.gui == null) {
            return null;
        } else {
            return LockGui.gui.primaryStage;
        }
    }

    @FXML
    void onAction(ActionEvent event) {
        // Confirm and close both stop FX and then the whole JVM at once, without killing any other
        // process.
        if (event.getSource() == this.btnConfirm || event.getSource() == this.btnCancel) {
            Platform.exit();
            System.exit(0);
        } else if (event.getSource() == this.btnAction) {
            // Disabling the button keeps a second click from queuing another kill task while the
            // first one runs.
            this.btnAction.setDisable(true);
            Settings.Variable.threadPool.execute(() -> {
                String appName = Settings.Constant.appDomain;
                // On Windows the targets carry the .exe suffix; on other systems the same two
                // names are used without it.
                String[] process = new String[]{"javaw.exe", appName + ".exe"};
                if (!OSUtil.isWindows()) {
                    process = new String[]{"javaw", appName};
                }
                String rootPass = Settings.Variable.rootPass;
                // A non-empty stored root password selects the elevated kill; otherwise the kill
                // runs with the user's own rights.
                if (StringUtil.notEmpty(rootPass)) {
                    // 提权终止进程
                    SysUtil.killAsAdmin(rootPass, process);
                } else {
                    // 普通权限终止进程
                    SysUtil.killAsUser(process);
                }
                // 直接退出系统
                Platform.runLater(() -> {
                    // The exit is posted to the FX thread only after the kill call returns.
                    // System.exit is still needed because implicit exit is off.
                    Platform.exit();
                    System.exit(0);
                });
            });
        }
    }

    /**
     * 鼠标按下 获取初始拖动位置
     *
     * @param event 按下事件
     */
    @FXML
    public void onMousePressed(MouseEvent event) {
        this.sceneX = event.getSceneX();
        this.sceneY = event.getSceneY();
    }

    /**
     * 鼠标拖动
     *
     * @param event
     */
    @FXML
    void onMouseDragged(MouseEvent event) {
        // The source node's window is this Stage. Example: a press at scene (30,10) followed by a
        // drag to screen (500,300) puts the stage at (470,290).
        Node node = (Node) event.getSource();
        Scene scene = node.getScene();
        Stage stage = (Stage) scene.getWindow();
        stage.setX(event.getScreenX() - this.sceneX);
        stage.setY(event.getScreenY() - this.sceneY);
    }

}
