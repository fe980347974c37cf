/*
 * Shows a modal, transparent download dialog that streams one file over HTTP into a local folder,
 * shows percent progress, and then unpacks or launches the file. Loading the FXML in the
 * constructor triggers initialize, which binds the progress bar and submits a DownloadTask to the
 * shared thread pool, so the download starts before the window is shown. The task either fetches
 * the given URL directly or, for a positive action code, asks parseUrl to build a URL for each
 * configured web server and tries them in order. The task thread ends in onSucceed or onFailed,
 * which update the controls through Platform.runLater and set finish before closing.
 */
package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.DialogResult;
import com.lorvezo.vpn.define.PromptData;
import com.lorvezo.vpn.entity.WebDomain;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.ui.base.DragStage;
import com.lorvezo.vpn.utils.AppUtil;
import com.lorvezo.vpn.utils.Download;
import com.lorvezo.vpn.utils.FileUtil;
import com.lorvezo.vpn.utils.HttpClient;
import com.lorvezo.vpn.utils.OSUtil;
import com.lorvezo.vpn.utils.PathUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;
import com.lorvezo.vpn.utils.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;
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
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import javax.swing.filechooser.FileSystemView;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载窗口
 */

public class DownloadDlg extends DragStage {
    private final String fxml = Settings.Constant.FXML_PATH + DownloadDlg.class.getSimpleName() + ".fxml";
    private Logger log = Logger.getLogger(getClass().getName());

    // 下载接口: %s/Download?item=%s&bit=%d
    private static final String DOWNLOAD = "%s/Download?item=%s&bit=%d";

    // 界面状态
    private final String succeed = "/resources/image/Image.png";
    private final String failed = "/resources/image/alert_64x64.png";

    private FileSystemView fileSystemView = FileSystemView.getFileSystemView();
    /**
     * The default target is the user's home directory. parseUrl replaces it with the bin folder
     * under basePath for every action except the TAP download, which keeps this default.
     */
    private String saveDir = fileSystemView.getHomeDirectory().getPath();
    /**
     * linkUrl starts equal to downUrl and is what the hyperlink opens. fileName stays null until
     * the task takes it from the response or falls back to a timestamp.
     */
    private String basePath, downUrl, linkUrl, fileName;

    // 执行模式: [TRUE=下载后执行或解压]
    private boolean onManual = false, onExecute = true;
    private List<WebDomain> webDomain;
    private List<WebServer> webServer;

    /**
     * Created once per dialog in initialize. Both buttons cancel it while it runs.
     */
    private DownloadTask task;
    /**
     * Set only after the target name passes the path check. onSucceed, onFailed and the task's
     * catch block use it to unzip, launch or delete the file.
     */
    private Path savePath;
    /**
     * Zero or negative means downUrl is downloaded directly. Positive values are matched against
     * PromptData download codes in parseUrl.
     */
    private int action;

    @FXML
    private VBox msgBox;
    @FXML
    private Label msgLabel;
    @FXML
    private ImageView msgIcon;
    @FXML
    private Hyperlink downLink;
    @FXML
    private AnchorPane progPane;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private Button btnOK, btnCancel;

    /**
     * Builds the dialog for a component download chosen by action. The URL is resolved later for
     * each web server, so downUrl and linkUrl start null.
     */
    public DownloadDlg(Window parent, int action) {
        this(parent, action, null);
    }

    /**
     * Direct download: action 0 sends the task down the single-URL branch, and the same URL is
     * offered as the manual link.
     */
    public DownloadDlg(Window parent, String httpUrl) {
        this(parent, 0, httpUrl);
    }

    private DownloadDlg(Window parent, int action, String httpUrl) {
        super(parent);
        this.action = action;
        this.basePath = PathUtil.getRealPath();
        this.downUrl = httpUrl;
        this.linkUrl = httpUrl;

        // Setting this instance as controller makes loader.load() inject the @FXML fields and call
        // initialize, which already starts the download. A load failure is only logged, and the
        // stage is left without a scene.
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
            log.warning(e.getMessage());
        }

        getIcons().add(MainGui.getLogoImage());
    }

    @FXML
    void onAction(ActionEvent event) {
        // OK and Cancel both stop a running task, which the copy loop notices after its next
        // write. They differ only in the finish value the caller reads.
        if (event.getSource() == btnCancel) {
            if (task != null && task.isRunning()) {
                task.cancel();
            }
            finish = DialogResult.CANCEL;
            close();
        } else if (event.getSource() == btnOK) {
            if (task != null && task.isRunning()) {
                task.cancel();
            }
            finish = DialogResult.CONFIRM;
            close();
        } else if (event.getSource() == downLink) {
            // Opens linkUrl, which parseUrl may have pointed at the first web domain rather than
            // at the server used for the download.
            AppUtil.openUrl(linkUrl);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        this.webDomain = Settings.Variable.webDomain;
        this.webServer = Settings.Variable.webServer;
        // The bar follows the task's progress property, which updateProgress feeds after each
        // buffer written.
        this.task = new DownloadTask();
        progressBar.progressProperty().bind(task.progressProperty());
        Settings.Variable.threadPool.execute(task);
    }

    /**
     * 下载完成
     * @param message 状态
     */
    private void onFinish(final String message) {
        // End state shared by both outcomes: the progress area is swapped for the OK button. It is
        // wrapped in runLater so the task thread can call it.
        Platform.runLater(() -> {
            msgLabel.setText(message);
            btnOK.setVisible(true);
            btnCancel.setVisible(false);
            progressBar.setVisible(false);
            msgBox.getChildren().remove(progPane);
        });
    }

    /**
     * 下载成功
     * @param message 状态
     */
    private void onSucceed(final String message) {
        Platform.runLater(() -> {
            onFinish(message);
            downLink.setVisible(false);
            URL url = getClass().getResource(succeed);
            msgIcon.setImage(new Image(url.toString()));
        });

        // The code below runs on the task thread, so unzipping or launching does not block the UI,
        // and only control updates are posted to the FX thread. Without a saved file there is
        // nothing to process, and the dialog closes as confirmed.
        if (savePath == null || !savePath.toFile().exists()) {
            finish = DialogResult.CONFIRM;
            Platform.runLater(this::close);
            return;
        }

        String path = savePath.toString().toLowerCase();
        // A .zip is unpacked into saveDir and then removed. If unzipping fails, the dialog
        // switches to the failed view, whose handler deletes the archive. An .exe is launched only
        // with onExecute, while .dmg and .pkg are launched whenever they arrive.
        if (onExecute && path.endsWith(".zip")) {
            if (!ZipUtil.unzip(savePath.toFile(), saveDir)) {
                onFailed(res.getString("UNZIP_FILE_FAILED"));
                return;
            } else {
                // 解压成功删除ZIP文件
                savePath.toFile().delete();
            }
        } else if ((onExecute && path.endsWith(".exe"))
                || path.endsWith(".dmg")
                || path.endsWith(".pkg")) {
            // If launching fails, the success view stays with the error text, and the dialog
            // remains open until the user presses OK.
            if (!AppUtil.exec(savePath.toFile())) {
                // 先显示成功，再报打开文件失败
                String text = res.getString("OPEN_FILE_FAILED");
                Platform.runLater(() -> msgLabel.setText(text));
                return;
            }
        }

        // Files with any other extension are simply left in saveDir.
        finish = DialogResult.CONFIRM;
        Platform.runLater(this::close);
    }

    /**
     * 下载失败
     * @param message 状态
     */
    private void onFailed(final String message) {
        Platform.runLater(() -> {
            onFinish(message);
            // The manual link is shown only for downloads that parseUrl marked as manual, so the
            // user can fetch the file from the web domain.
            downLink.setVisible(onManual);
            URL url = getClass().getResource(failed);
            msgIcon.setImage(new Image(url.toString()));

            // Removes any partial or unusable file. This runs on the FX thread, possibly after the
            // catch block has already deleted the file.
            if (savePath == null) return;
            File file = savePath.toFile();
            if (file.exists()) {
                file.delete();
            }
        });
    }

    /**
     * Runs on the shared thread pool and returns true only when the whole body was written. It
     * reports each outcome itself through onSucceed or onFailed, not through the Task result.
     */
    private class DownloadTask extends Task<Boolean> {
        /**
         * Format string from the resources, filled with the file name and a percentage. On failure
         * it is replaced by the error text.
         */
        private String text = res.getString("DOWNLOADING");
        private Response response;
        /**
         * Declared body size. When the size is unknown it is not positive, which keeps the
         * displayed percentage at 0.
         */
        private long length = 0;

        @Override
        protected Boolean call() {
            try {
                if (action > 0) {
                    // With no configured servers, no URL can be built.
                    if (webServer == null || webServer.size() < 1) {
                        onFailed(res.getString("ERROR_CONNECT_FAIL"));
                        return false;
                    }

                    // Servers are tried in list order. parseUrl builds downUrl for each one, an
                    // IOException moves on to the next, and the first successful response is kept
                    // open for reading. Unsuccessful responses are closed, so if every server
                    // fails, response is left null or holding a failed response, and the check
                    // below catches both.
                    for (WebServer record : webServer) {
                        if (!parseUrl(action, record.getUrl())) {
                            continue;
                        }

                        Request request = new Request.Builder().url(downUrl).build();
                        try {
                            response = HttpClient.execute(request, 0, 600);
                        } catch (IOException e) {
                            // 服务器不可达时尝试下一个
                            log.warning(e.getMessage());
                            continue;
                        }
                        if (response.isSuccessful()) {
                            break;
                        } else {
                            HttpClient.close(response);
                        }
                    }

                    // Once a URL has been parsed, onManual is known, so the manual link can be
                    // shown while downloading.
                    Platform.runLater(() -> downLink.setVisible(onManual));
                } else {
                    // Direct mode has no fallback, so an empty URL fails at once.
                    if (StringUtil.isEmpty(downUrl)) {
                        Platform.runLater(() -> downLink.setVisible(false));
                        onFailed(res.getString("DOWN_FAILED1"));
                        return false;
                    }

                    Request request = new Request.Builder().url(downUrl).build();
                    response = HttpClient.execute(request);
                }

                if (response == null || !response.isSuccessful()) {
                    onFailed(res.getString("DOWN_FAILED2"));
                    HttpClient.close(response);
                    return false;
                }

                if (!FileUtil.isExists(saveDir)) {
                    FileUtil.newFolder(saveDir);
                }

                // The name comes from the response unless it is already set. Otherwise it falls
                // back to the current time in milliseconds: a bare digit string with no extension,
                // which onSucceed will neither unzip nor launch.
                if (StringUtil.isEmpty(fileName)) {
                    fileName = Download.getFileName(response);
                }

                if (StringUtil.isEmpty(fileName)) {
                    fileName = System.currentTimeMillis() + "";
                }

                final String workText = String.format(text, fileName, 0);
                Platform.runLater(() -> msgLabel.setText(workText + "%"));

                // Rejects names that leave saveDir after normalising or that resolve to saveDir
                // itself. For example, with saveDir /home/u/bin/ and the name ../a.zip, the target
                // normalises to /home/u/a.zip, which is outside /home/u/bin. The IOException then
                // sends the task down the failure path.
                Path baseDir = Paths.get(saveDir).toAbsolutePath().normalize();
                Path target = Paths.get(saveDir + File.separator + fileName).toAbsolutePath().normalize();
                if (!target.startsWith(baseDir) || target.equals(baseDir)) {
                    throw new IOException("Invalid file name: " + fileName);
                }

                savePath = target;
                try (InputStream input = response.body().byteStream();
                     OutputStream output = Files.newOutputStream(savePath)) {

                    length = response.body().contentLength();
                    // Copies in 8 KB chunks and updates progress after every chunk. Cancellation
                    // is checked after each write and turned into an IOException, so the catch
                    // block deletes the partial file.
                    byte[] buffer = new byte[8192];
                    long bytes = 0, read;
                    while ((read = input.read(buffer)) > 0) {
                        output.write(buffer, 0, (int) read);
                        bytes += read;
                        updateProgress(bytes, length);
                        if (isCancelled()) {
                            throw new IOException("Download cancelled");
                        }
                    }
                }
            } catch (Exception e) {
                // Manual downloads get the message that fits the visible link; other downloads get
                // a different resource text.
                if (onManual) {
                    text = res.getString("DOWN_FAILED2");
                } else {
                    text = res.getString("DOWN_FAILED3");
                }

                log.warning(e.getMessage());
                if (savePath != null) {
                    savePath.toFile().delete();
                }
                onFailed(text);
                return false;
            } finally {
                // Closes the response on every path, including the early failure return inside the
                // try.
                HttpClient.close(response);
            }

            // Reached only when the copy loop ran to the end of the stream without an exception.
            onSucceed(res.getString("DOWN_SUCCEED"));
            return true;
        }

        @Override
        protected void updateProgress(long workDone, long max) {
            // Percentage of the declared length: 4096 of 16384 bytes gives 25, and an unknown
            // length (max <= 0) shows 0. The label change is posted to the FX thread because this
            // runs on the task thread.
            int ratio = max > 0 ? (int) (workDone * 100 / max) : 0;
            final String workText = String.format(text, fileName, ratio);
            Platform.runLater(() -> msgLabel.setText(workText + "%"));
            super.updateProgress(workDone, max);
        }
    }

    /**
     * 解析下载连接
     * @param action 执行类型
     * @param serverUrl Web服务器
     * @return 是否正常解析
     */
    private boolean parseUrl(int action, String serverUrl) {
        // Picks an item name from the action and the OS. An action that matches no case leaves
        // item null and returns false, which makes the server loop skip every server. Each case
        // also sets onManual, and every case except TAP switches saveDir to the bin folder under
        // basePath.
        String item = null;
        switch (action) {
            case PromptData.DownloadV2y:
                saveDir = basePath + "bin" + File.separator;
                if (OSUtil.isMacOS()) {
                    item = "MacOS-V2R";
                } else if (OSUtil.isLinux()) {
                    item = "Linux-V2R";
                } else {
                    item = "Windows-V2R";
                }
                onManual = false;
                break;

            case PromptData.DownloadT2s:
                saveDir = basePath + "bin" + File.separator;
                if (OSUtil.isMacOS()) {
                    item = "MacOS-T2S";
                } else if (OSUtil.isLinux()) {
                    item = "Linux-T2S";
                } else {
                    item = "Windows-T2S";
                }
                onManual = false;
                break;

            case PromptData.DownloadTap:
                // Chooses the driver by the parsed OS version: 6.1 gives Windows7-TAP, 10.0 gives
                // Windows10-TAP, and anything below 5.1 gives Windows-TAP. saveDir is left
                // unchanged here.
                float version = Tools.toFloat(OSUtil.getVersion());
                if (version >= 5.1f && version < 10) {
                    item = "Windows7-TAP";
                } else if (version >= 10) {
                    item = "Windows10-TAP";
                } else {
                    item = "Windows-TAP";
                }
                onManual = true;
                break;

            case PromptData.DownloadSsp:
                saveDir = basePath + "bin" + File.separator;
                if (OSUtil.isMacOS()) {
                    item = "MacOS-SSP";
                } else if (OSUtil.isLinux()) {
                    item = "Linux-SSP";
                } else {
                    item = "Windows-SSP";
                }
                onManual = false;
                break;

            case PromptData.DownloadPxy:
                saveDir = basePath + "bin" + File.separator;
                if (OSUtil.isMacOS()) {
                    item = "MacOS-PXY";
                } else if (OSUtil.isLinux()) {
                    item = "Linux-PXY";
                } else {
                    item = "Windows-PXY";
                }
                onManual = false;
                break;
        }

        if (StringUtil.isEmpty(item)) {
            return false;
        }

        // Bitness goes into the query, so the current server with item Linux-SSP on 64-bit gives
        // <server>/Download?item=Linux-SSP&bit=64. Without any web domain, linkUrl keeps its
        // earlier value.
        int bit = OSUtil.is64Bit() ? 64: 32;
        downUrl = String.format(DOWNLOAD, serverUrl, item, bit);
        if (webDomain != null && webDomain.size() > 0) {
            // 下载地址用Web服务器，手动下载链接使用Web域名
            String server = webDomain.get(0).getUrl();
            linkUrl = String.format(DOWNLOAD, server, item, bit);
        }

        return true;
    }
}
