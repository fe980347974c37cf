/*
 * Shows an upgrade prompt for an UpgradeResp and, once the user agrees, downloads the new package
 * into the home directory, passes the saved file to AppUtil.exec and exits the application. The
 * dialog starts in an ask stage, and the isAskStage flag decides whether OK starts the download or
 * confirms and closes. Download progress, success and failure arrive through the Download.Listener
 * callbacks, and every control change they make is queued with Platform.runLater. Callers must use
 * showAndWait(UpgradeResp), because the title and message are only filled in there.
 */
package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.DialogResult;
import com.lorvezo.vpn.rmi.resp.UpgradeResp;
import com.lorvezo.vpn.ui.base.DragStage;
import com.lorvezo.vpn.ui.base.TitlePane;
import com.lorvezo.vpn.utils.AppUtil;
import com.lorvezo.vpn.utils.Download;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import javax.swing.filechooser.FileSystemView;

import okhttp3.Call;
import okhttp3.Request;

public class UpgradeDialog extends DragStage implements Download.Listener {

    /**
     * The FXML resource path is the FXML_PATH constant plus the simple class name, so it ends in
     * "UpgradeDialog.fxml".
     */
    private final String fxml = Settings.Constant.FXML_PATH + UpgradeDialog.class.getSimpleName() + ".fxml";
    private Logger log = Logger.getLogger(getClass().getName());
    /**
     * Stays true until doDownload runs. After that, OK closes the dialog with CONFIRM instead of
     * starting another download.
     */
    private boolean isAskStage = true;
    private String fileName;
    /**
     * Holds the localized DOWNLOADING pattern loaded in initialize. It is formatted with the file
     * name and a percentage, and "%" is appended afterwards.
     */
    private String format;
    private UpgradeResp update;
    /**
     * Both fields stay null until doDownload runs. savePath is used to run or delete the file, and
     * call is kept so Cancel can abort the request.
     */
    private Path savePath;
    private Call call;

    @FXML
    private TitlePane paneTitle;
    @FXML
    private VBox download;
    @FXML
    private Label downText;
    @FXML
    private ProgressBar downProg;
    @FXML
    private HBox question;
    @FXML
    private Hyperlink downLink;
    @FXML
    private ImageView msgIcon;
    @FXML
    private Label msgText;
    @FXML
    private Button btnOK;
    @FXML
    private Button btnCancel;

    public UpgradeDialog(Window parent) {
        super(parent);
        URL url = getClass().getResource(fxml);
        FXMLLoader loader = new FXMLLoader(url);
        loader.setResources(Main.getResources());
        loader.setController(this);
        setResizable(false);
        initModality(Modality.WINDOW_MODAL);
        initStyle(StageStyle.TRANSPARENT);
        try {
            Scene scene;
            scene = new Scene(loader.load());
            scene.setFill(Color.TRANSPARENT);
            setScene(scene);
        } catch (IOException e) {
            log.warning(e.getMessage());
        }
        getIcons().add(MainGui.getLogoImage());
    }

    /**
     * Returns false without showing anything when update is null or its result code is non-zero.
     * Otherwise it stores update for the link and the download, blocks until the dialog closes,
     * and returns true. For a forced upgrade the Cancel button is hidden.
     */
    public boolean showAndWait(UpgradeResp update) {
        if (update == null) {
            return false;
        }
        if (update.result != 0) {
            return false;
        }
        this.update = update;
        paneTitle.setTitle(res.getString("VERSION_UPGRADE"));
        if (update.force) {
            btnCancel.setVisible(false);
            msgText.setText(res.getString("FORCE_UPGRADE"));
        } else {
            msgText.setText(res.getString("ASK_UPGRADE"));
        }
        super.showAndWait();
        return true;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        format = res.getString("DOWNLOADING");
    }

    @FXML
    void onAction(ActionEvent event) {
        // Cancel aborts a running download first, so no callbacks keep updating a closed dialog.
        if (event.getSource() == btnCancel) {
            if (call != null) {
                call.cancel();
            }
            finish = DialogResult.CANCEL;
            close();
        } else if (event.getSource() == btnOK) {
            if (isAskStage) {
                doDownload();
                return;
            }
            finish = DialogResult.CONFIRM;
            close();
        } else if (event.getSource() == downLink) {
            // The link opens update.url externally. Only when AppUtil.openUrl reports success does
            // the dialog close and the whole application exit; otherwise nothing changes.
            if (AppUtil.openUrl(update.url) == false) {
                return;
            }
            finish = DialogResult.CONFIRM;
            close();
            MainGui.getApplication().exit();
        }
    }

    /**
     * Swaps the question pane for the progress pane and clears isAskStage. It then names the
     * target file after the URL's last extension: ".../app.exe" gives ext ".exe" and fileName
     * "SaveVPN.exe".
     */
    private void doDownload() {
        btnOK.setVisible(false);
        btnCancel.setVisible(true);
        download.setVisible(true);
        question.setVisible(false);
        String url = update.url;
        isAskStage = false;
        String ext = url.substring(url.lastIndexOf("."));
        this.fileName = "SaveVPN" + ext;
        // Before the first callback arrives, the label already shows 0 followed by "%".
        downText.setText(String.format(format, fileName, 0) + "%");
        FileSystemView fsv = FileSystemView.getFileSystemView();
        // savePath is built from the same folder and file name that are handed to Download, so the
        // success and failure callbacks can find the file it writes.
        String desktop = fsv.getHomeDirectory().getPath();
        this.savePath = Paths.get(desktop + "/" + fileName);
        Download download = new Download(desktop, fileName, this);
        Request request = new Request.Builder().url(url).build();
        this.call = download.newCall(request);
        // The request runs asynchronously. The Download object is the OkHttp callback and reports
        // back to this listener.
        this.call.enqueue(download);
    }

    @Override
    public void onDownloadSuccess() {
        Platform.runLater(() -> {
            btnOK.setVisible(true);
            downLink.setVisited(true);
            btnCancel.setVisible(false);
        });
        if (savePath == null) {
            return;
        }
        File file = savePath.toFile();
        if (file.exists()) {
            AppUtil.exec(file);
        }
        Platform.runLater(() -> {
            MainGui.getApplication().exit();
        });
    }

    @Override
    public void onDownloading(int progress) {
        // Treats progress as a percentage. For example, 42 shows the pattern with 42 plus "%" and
        // sets the bar to 0.42.
        String text = String.format(format, fileName, progress);
        Platform.runLater(() -> {
            downText.setText(text + "%");
            downProg.setProgress(progress / 100.0);
        });
    }

    @Override
    public void onDownloadFailed(Exception e) {
        Platform.runLater(() -> {
            download.setVisible(false);
            question.setVisible(true);
            downLink.setVisited(true);
            btnOK.setVisible(true);
            btnCancel.setVisible(false);
            String path = "/resources/image/info.png";
            URL url = getClass().getResource(path);
            msgIcon.setImage(new Image(url.toString()));
            paneTitle.setTitle(res.getString("DOWN_FAILED"));
            msgText.setText(res.getString("DOWN_VERSION_FAILED"));
            if (savePath != null) {
                savePath.toFile().delete();
            }
        });
    }
}
