/*
 * Hosts a WebView in a modal, transparent, non-resizable window. Callers set the title, size,
 * maximize state, user agent and context-menu flag, then call showAndWait(url), which loads the
 * page and blocks until the window closes. When the context menu is disabled, right-button
 * releases on the view are consumed.
 */
package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.ui.base.DragStage;
import com.lorvezo.vpn.ui.base.TitlePane;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class WebBrowser extends DragStage {

    private final String fxml = Settings.Constant.FXML_PATH + WebBrowser.class.getSimpleName() + ".fxml";
    /**
     * Null means the engine keeps its own user agent. The value is only applied to the engine in
     * showAndWait.
     */
    private String userAgent = null;
    
    @FXML
    private TitlePane paneTitle;
    @FXML
    private WebView webView;

    /**
     * Passes a null parent to DragStage.
     */
    public WebBrowser() {
        this(null);
    }

    public WebBrowser(Window parent) {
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
            LogUtil.e(e);
        }
        getIcons().add(MainGui.getLogoImage());
    }

    @FXML
    private void onMouseReleased(MouseEvent event) {
        if (event.getSource() == webView && webView.isContextMenuEnabled() == false) {
            if (event.getButton() == MouseButton.SECONDARY) {
                event.consume();
            }
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
    }

    public void setWindowSize(int width, int height) {
        // Sizes the window that owns the scene, setting height before width.
        Window window = getScene().getWindow();
        window.setHeight(height);
        window.setWidth(width);
    }

    public boolean isMaximize() {
        return paneTitle.isMaximize();
    }

    public void setMaximize(boolean value) {
        paneTitle.setMaximize(value);
    }

    public void showAndWait(String url) {
        // Setting the agent before load means the first request already uses it. An empty value is
        // ignored.
        if(StringUtil.notEmpty(userAgent)){
            webView.getEngine().setUserAgent(userAgent);
        }
        webView.getEngine().load(url);
        super.showAndWait();
    }

    public void setUserAgent(String value){
        userAgent = value;
    }
    
    public String getWindowTitle() {
        return paneTitle.getTitle();
    }

    public void setWindowTitle(String value) {
        paneTitle.setTitle(value);
    }

    public boolean isContextMenuEnabled() {
        return webView.isContextMenuEnabled();
    }

    public void setContextMenuEnabled(boolean value) {
        webView.setContextMenuEnabled(value);
    }

}
