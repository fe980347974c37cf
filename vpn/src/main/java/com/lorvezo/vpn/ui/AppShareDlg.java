/*
 * Shows a share dialog that fetches a share link from the server and lets the user send it by
 * email, copy it, or post it to a social site. The stage is built from FXML like the other
 * dialogs. After initialize, onLoad runs the fetch on the shared thread pool, swaps the loading
 * view for the main view, and fills the url field. The share buttons build a site URL around the
 * form-encoded link from getShareUrl and open it in the browser. The email button submits the
 * typed address on the pool under a mask overlay and reports the outcome in a message box. The
 * hover handlers switch the share buttons' inline background on and off.
 */
package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.rmi.GetShareData;
import com.lorvezo.vpn.rmi.ShareByEmail;
import com.lorvezo.vpn.rmi.resp.GetShareResp;
import com.lorvezo.vpn.ui.base.DragStage;
import com.lorvezo.vpn.ui.base.MaskStage;
import com.lorvezo.vpn.utils.AppUtil;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class AppShareDlg extends DragStage {

    private final String fxml
            = Settings.Constant.FXML_PATH + AppShareDlg.class.getSimpleName() + ".fxml";

    /**
     * Holds the last share response; onLoad assigns it on the pool thread.
     */
    private GetShareResp resp;

    @FXML GridPane loadView;
    @FXML VBox mainView;
    @FXML TextField email;
    @FXML Button sendMail;
    @FXML Button copyUrl;
    @FXML TextField url;
    @FXML GridPane gridApps;
    @FXML Button facebook;
    @FXML Button vk;
    @FXML Button linkedin;
    @FXML Button tumblr;
    @FXML Button twitter;
    @FXML Button reddit;

    public AppShareDlg(Window parent) {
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
        // runLater defers the fetch until after initialize returns, to a later pass of the FX
        // thread.
        Platform.runLater(this::onLoad);
    }

    // 获取分享信息
    private void onLoad() {
        // The remote call runs on the shared pool so the FX thread stays responsive; every UI
        // change goes back through runLater.
        Settings.Variable.threadPool.execute(() -> {
            GetShareData remote = new GetShareData();
            boolean result = remote.doSubmit();
            // The loading view is swapped out whatever the outcome, so a failed fetch leaves the
            // main view showing an empty url field.
            Platform.runLater(() -> {
                loadView.setVisible(false);
                mainView.setVisible(true);
            });
            resp = remote.getResult();
            // The field is filled only after a completed submit with a non-null response;
            // otherwise getShareUrl falls back to the fixed address.
            if (result && resp != null) {
                Platform.runLater(() -> {
                    if (StringUtil.notEmpty(resp.url)) {
                        url.setText(resp.url);
                    } else {
                        url.setText("https://www.vendor.example");
                    }
                });
            }
        });
    }

    @FXML
    private void onAction(ActionEvent event) {
        if (event.getSource() == sendMail) {
            // The button stays disabled until the reply arrives, which blocks a second send while
            // one is running; both outcomes re-enable it.
            sendMail.setDisable(true);
            // The mask stage covers the parent window during the request and is closed first in
            // the FX callback.
            MaskStage stage = new MaskStage(parent);
            stage.show(res.getString("INFO_SUBMIT"));
            // The field is read here on the FX thread; the pool thread sends this address.
            String address = email.getText();
            Settings.Variable.threadPool.execute(() -> {
                ShareByEmail remote = new ShareByEmail();
                boolean ret = remote.doSubmit(address);
                Platform.runLater(() -> {
                    stage.close();
                    // Success needs both a completed submit and a result code of zero; a transport
                    // failure or any other code shows the generic failure box.
                    if (ret && remote.getResult() == 0) {
                        // The outcome is shown in a box, so the address field keeps the address.
                        MessageBox alert = new MessageBox(parent, res.getString("INVITE_BY_MAIL"));
                        alert.setCancelVisible(false);
                        alert.showAndWait("Email sent successfully", Alert.AlertType.INFORMATION);
                    } else {
                        String title = res.getString("INVITE_BY_MAIL");
                        MessageBox alert = new MessageBox(parent, title);
                        String text = res.getString("REQUEST_FAILED");
                        alert.setCancelVisible(false);
                        alert.showAndWait(text, Alert.AlertType.ERROR);
                    }
                    sendMail.setDisable(false);
                });
            });
        } else if (event.getSource() == copyUrl) {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            // Copies the field's current text, which is empty if loading never filled it.
            content.putString(url.getText());
            clipboard.setContent(content);
        } else if (event.getSource() == facebook) {
            // The %s receives the encoded link from getShareUrl, so its own ? and & characters
            // cannot break this query string.
            String url = "https://www.facebook.com/sharer/sharer.php?u=%s";
            AppUtil.openUrl(String.format(url, getShareUrl()));
        } else if (event.getSource() == vk) {
            String url = "https://vk.com/share.php?url=%s";
            AppUtil.openUrl(String.format(url, getShareUrl()));
        } else if (event.getSource() == linkedin) {
            // The title is form-encoded, so its spaces become plus signs in the query.
            String text = URLEncoder.encode("Type what you want to share here");
            String url = "https://www.linkedin.com/shareArticle?mini=true&url=%s&title=%s";
            AppUtil.openUrl(String.format(url, getShareUrl(), text));
        } else if (event.getSource() == tumblr) {
            String text = URLEncoder.encode("Type what you want to share here");
            String url = "https://www.tumblr.com/share?v=3&u=%s&t=%s";
            AppUtil.openUrl(String.format(url, getShareUrl(), text));
        } else if (event.getSource() == twitter) {
            String url = "https://twitter.com/intent/tweet?url=%s";
            AppUtil.openUrl(String.format(url, getShareUrl()));
        } else if (event.getSource() == reddit) {
            String text = URLEncoder.encode("Type what you want to share here");
            String url = "https://reddit.com/submit?url=%s&title=%s";
            AppUtil.openUrl(String.format(url, getShareUrl(), text));
        }
    }

    /**
     * Takes the url field's text, or the fixed address when the field is empty, and form-encodes
     * it as UTF-8. For example, "a b?x=1" becomes "a+b%3Fx%3D1".
     */
    private String getShareUrl() {
        String shareUrl = url.getText();
        if (StringUtil.isEmpty(shareUrl)) {
            shareUrl = "https://www.vendor.example";
        }

        try {
            shareUrl = URLEncoder.encode(shareUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return shareUrl;
    }

    @FXML
    void onMouseEntered(MouseEvent event) {
        String style = "";
        if (event.getSource() == facebook) {
            facebook.setStyle(style);
        } else if (event.getSource() == vk) {
            vk.setStyle(style);
        } else if (event.getSource() == reddit) {
            reddit.setStyle(style);
        } else if (event.getSource() == linkedin) {
            linkedin.setStyle(style);
        } else if (event.getSource() == tumblr) {
            tumblr.setStyle(style);
        } else if (event.getSource() == twitter) {
            twitter.setStyle(style);
        }
    }

    @FXML
    void onMouseExited(MouseEvent event) {
        // Leaving a share button puts the transparent background back; events from other sources
        // are ignored.
        String style = "-fx-background-color: transparent;";
        if (event.getSource() == facebook) {
            facebook.setStyle(style);
        } else if (event.getSource() == vk) {
            vk.setStyle(style);
        } else if (event.getSource() == reddit) {
            reddit.setStyle(style);
        } else if (event.getSource() == linkedin) {
            linkedin.setStyle(style);
        } else if (event.getSource() == tumblr) {
            tumblr.setStyle(style);
        } else if (event.getSource() == twitter) {
            twitter.setStyle(style);
        }
    }
}
