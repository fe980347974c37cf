/*
 * Modal, transparent dialog whose layout comes from an FXML file named after the class, with
 * itself as the controller. Callers set button texts, an optional extra control and a type, then
 * call a `showAndWait` overload. Every overload ends in the three-argument version, which drops
 * empty panes, picks an icon and blocks. `onAction` records in `finish` which control closed the
 * dialog, for the caller to read afterwards. The hyperlink, checkbox and extra button are mutually
 * exclusive: enabling one hides the other two. The static helpers post a single-button dialog to
 * the FX thread.
 */
package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.DialogResult;
import com.lorvezo.vpn.ui.base.DragStage;
import com.lorvezo.vpn.ui.base.TitlePane;
import com.lorvezo.vpn.utils.AppUtil;
import com.lorvezo.vpn.utils.StringUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class MessageBox extends DragStage {

    // ================== declare class's field ==================
    private final String fxml = Settings.Constant.FXML_PATH + MessageBox.class.getSimpleName() + ".fxml";

    private Logger log = Logger.getLogger(getClass().getName());

    /**
     * Starts as `INFORMATION` and keeps the last value set. A `showAndWait` with a null type
     * reuses it.
     */
    private Alert.AlertType type = Alert.AlertType.INFORMATION;
    private String title, url;
    /**
     * When true, clicking the link also closes the dialog with `LINKED`; it defaults to false.
     */
    private boolean linkedClose;

    @FXML
    private TitlePane paneTitle;
    @FXML
    private ImageView msgIcon;
    @FXML
    private VBox msgBox;
    @FXML
    private AnchorPane captionPane, msgPane;
    @FXML
    private Label captionLabel, msgText;
    @FXML
    private Hyperlink link;
    @FXML
    private CheckBox checkBox;
    @FXML
    private Button btnAction, btnConfirm, btnCancel;

    // ================ Constructor ==================
    public MessageBox(Window parent) {
        // A null title makes `initialize` fall back to the `APP_LOCAL` bundle text.
        this(parent, null);
    }

    public MessageBox(Window parent, String title) {
        super(parent);
        // Stored before `loader.load()`, because loading calls `initialize`, which reads `title`.
        this.title = title;

        URL url = getClass().getResource(fxml);
        FXMLLoader loader = new FXMLLoader(url);
        // The bundle lets the FXML resolve its resource keys, and sets the `res` the controller
        // uses.
        loader.setResources(Main.getResources());
        loader.setController(this);

        setResizable(false);
        // `WINDOW_MODAL` blocks input to the owner window only, not to the whole application.
        initModality(Modality.WINDOW_MODAL);
        initStyle(StageStyle.TRANSPARENT);

        try {
            Scene scene = new Scene(loader.load());
            // Together with the `TRANSPARENT` stage style, the transparent fill leaves only the
            // FXML content visible, with no window decoration.
            scene.setFill(Color.TRANSPARENT);
            setScene(scene);
        } catch (IOException e) {
            // A load failure is only logged; the constructor still completes and adds the icon.
            log.warning(e.getMessage());
        }

        getIcons().add(MainGui.getLogoImage());
    }

    // ================ set user function here =============
    /**
     * initialize method, do when page loaded
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        // Null or empty titles fall back to the application name text from the bundle.
        if (StringUtil.isEmpty(title))
            title = res.getString("APP_LOCAL");

        paneTitle.setTitle(title);
    }

    /**
     * show dialog and block until button click.
     *
     * @param message String, message body of dialog
     */
    public void showAndWait(String message) {
        // The two- and one-argument overloads pass null for what they omit; null caption or type
        // is then handled in the three-argument version.
        showAndWait(null, message);
    }

    /**
     * show dialog and block until button click.
     *
     * @param caption String, text of caption label in dialog
     * @param message String, message body of dialog
     */
    public void showAndWait(String caption, String message) {
        showAndWait(caption, message, null);
    }

    /**
     * show dialog and block until button click.
     *
     * @param message   String, message body of dialog
     * @param alertType the dialog style
     */
    public void showAndWait(String message, Alert.AlertType alertType) {
        showAndWait(null, message, alertType);
    }

    /**
     * show dialog and block until button click.
     *
     * @param caption   String, text of caption label in dialog
     * @param message   String, message body of dialog
     * @param alertType the dialog style
     */
    public void showAndWait(String caption, String message, Alert.AlertType alertType) {
        // An empty caption or message removes its pane from the box, leaving no blank gap. The
        // removal lasts for this instance, so a later call on the same dialog cannot bring that
        // pane back.
        if (StringUtil.isEmpty(caption))
            msgBox.getChildren().remove(captionPane);
        else
            captionLabel.setText(caption);

        if (StringUtil.isEmpty(message))
            msgBox.getChildren().remove(msgPane);
        else
            msgText.setText(message);

        // A null type keeps the stored one. For example, `setAlertType(WARNING)` followed by
        // `showAndWait(msg)` shows the warning icon.
        if (alertType != null)
            this.type = alertType;

        String path = null;

        // A type with no case here, such as `NONE`, leaves `path` null, so the icon from the FXML
        // is kept.
        switch (this.type) {
            case INFORMATION:
                path = "/resources/image/info_64x64.png";
                break;
            case WARNING:
                path = "/resources/image/warn_64x64.png";
                break;
            case CONFIRMATION:
                path = "/resources/image/confirm_64x64.png";
                break;
            case ERROR:
                path = "/resources/image/error_64x64.png";
                break;
        }

        if (path != null) {
            URL url = getClass().getResource(path);
            msgIcon.setImage(new Image(url.toString()));
        }

        // Blocks until `close()` is called from `onAction` or the window is closed.
        super.showAndWait();
    }

    /**
     * change icon by alert type
     */
    public void setAlertType(Alert.AlertType alertType) {
        // Only stored here; the icon changes on the next `showAndWait`.
        this.type = alertType;
    }

    public String getWindowTitle() {
        return paneTitle.getTitle();
    }

    public void setWindowTitle(String value) {
        // Replaces the title that `initialize` put in the title pane.
        paneTitle.setTitle(value);
    }

    public void setConfirmText(String value) {
        btnConfirm.setText(value);
    }

    public void setCancelText(String value) {
        btnCancel.setText(value);
    }

    public void setConfirmVisible(boolean value) {
        btnConfirm.setVisible(value);
    }

    public void setCancelVisible(boolean value) {
        btnCancel.setVisible(value);
    }

    /**
     * enable Hyperlink with input url link
     */
    public void setHyperlink(String text, String url) {
        setHyperlink(text, url, false);
    }

    /**
     * enable Hyperlink with input url link
     */
    public void setHyperlink(String text, String url, Boolean linkedClose) {
        setHyperlink(text, url, linkedClose, null);
    }

    /**
     * enable Hyperlink with input url link
     */
    public void setHyperlink(String text, String url, EventHandler<ActionEvent> action) {
        setHyperlink(text, url, null, action);
    }

    /**
     * A null `linkedClose` keeps the previous setting. A non-null action replaces the link's
     * handler, so clicks go to that action rather than to the link branch of `onAction`.
     */
    private void setHyperlink(String text, String url, Boolean linkedClose, EventHandler<ActionEvent> action) {
        // Kept for `onAction`, which opens it when the link is clicked.
        this.url = url;

        link.setText(text);
        link.setVisible(true);
        checkBox.setVisible(false);
        btnAction.setVisible(false);

        if (action != null)
            link.setOnAction(action);

        if (linkedClose != null)
            this.linkedClose = linkedClose;
    }

    /**
     * enable CheckBox to dialog
     */
    public void enableCheckBox(String text) {
        enableCheckBox(text, null);
    }

    /**
     * enable CheckBox to dialog
     */
    public void enableCheckBox(String text, Boolean selected) {
        enableCheckBox(text, selected, null);
    }

    /**
     * enable CheckBox to dialog
     */
    public void enableCheckBox(String text, Boolean selected, EventHandler<ActionEvent> action) {
        link.setVisible(false);
        checkBox.setVisible(true);
        btnAction.setVisible(false);

        checkBox.setText(text);

        // As with the link, a non-null action replaces the checkbox's existing handler.
        if (action != null)
            checkBox.setOnAction(action);

        // A null selection leaves the checkbox state from the FXML.
        if (selected != null)
            checkBox.setSelected(selected);
    }

    /**
     * enable button to dialog
     */
    public void enableAction(String text) {
        enableAction(text, null);
    }

    /**
     * enable button to dialog
     */
    public void enableAction(String text, EventHandler<ActionEvent> action) {
        link.setVisible(false);
        checkBox.setVisible(false);
        btnAction.setVisible(true);

        btnAction.setText(text);

        // Without an action the button keeps its FXML handler. `MainController` relies on this to
        // get the `ACTION` result.
        if (action != null)
            btnAction.setOnAction(action);
    }

    // ================== set javaFX event here ================
    @FXML
    void onAction(ActionEvent event) {
        // Dispatches on the control that fired. Each closing branch sets `finish` before
        // `close()`, so the caller sees the result as soon as `showAndWait` returns.
        if (event.getSource() == btnCancel) {
            finish = DialogResult.CANCEL;
            close();
        } else if (event.getSource() == btnConfirm) {
            finish = DialogResult.CONFIRM;
            close();
        } else if (event.getSource() == link) {
            // With no URL, a link click only closes the dialog, and only when `linkedClose` is
            // set.
            if (url != null) {
                AppUtil.openUrl(url);
            }

            // Without `linkedClose` the dialog stays open after the URL is opened, and `finish` is
            // unchanged.
            if (linkedClose) {
                finish = DialogResult.LINKED;
                close();
            }
        } else if (event.getSource() == btnAction) {
            finish = DialogResult.ACTION;
            close();
        }
    }

    public boolean isVisited() {
        // Reports the hyperlink's visited flag, which is set once it has been clicked.
        return link.isVisited();
    }

    public boolean isSelected() {
        return checkBox.isSelected();
    }

    // ================ user code here ===============
    public static void showAndTitle(String text, String title) {
        // Callable from any thread: the dialog is built on the FX thread, and this method returns
        // without waiting for it to be dismissed.
        Platform.runLater(() -> {
            MessageBox dialog = new MessageBox(MainGui.getWindow());
            dialog.setCancelVisible(false);
            // Set after construction, so it overrides the default title applied during
            // `initialize`.
            dialog.setWindowTitle(title);
            dialog.showAndWait(text);
        });
    }

    public static void show(String text) {
        Platform.runLater(() -> {
            MessageBox dialog = new MessageBox(MainGui.getWindow());
            dialog.setCancelVisible(false);
            dialog.showAndWait(text);
        });
    }

}
