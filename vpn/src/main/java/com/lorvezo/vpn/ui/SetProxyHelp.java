/*
 * Modal help dialog that shows an image picked by the current language. `initialize` lowercases
 * the ISO code, puts it into the image path and sets the loaded image on the view. An empty code,
 * or a failure while loading the image, leaves the view as the FXML defined it; a loading failure
 * is logged.
 */
package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.ui.base.DragStage;
import com.lorvezo.vpn.utils.Language;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class SetProxyHelp extends DragStage {

    // ================== declare class's field ==================
    private final String fxml = Settings.Constant.FXML_PATH + SetProxyHelp.class.getSimpleName() + ".fxml";

    private Logger log = Logger.getLogger(getClass().getName());

    /**
     * `%s` becomes the lowercased ISO code; for example, "EN" gives
     * "/resources/image/en/IESet.gif".
     */
    private final String path = "/resources/image/%s/IESet.gif";

    @FXML
    private ImageView image;

    // ================ Constructor ==================
    public SetProxyHelp(Window parent) {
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

        String isoCode = Language.getIsoCode();
        // With an empty ISO code no image is looked up.
        if (StringUtil.notEmpty(isoCode)) {
            isoCode = Tools.toString(isoCode).toLowerCase();
            String imgPath = String.format(path, isoCode);
            // If no image exists for that language, the error is caught by the outer catch and
            // logged.
            URL url = getClass().getResource(imgPath);

            try {
                Image img = new Image(url.toString());
                
                try {
                    image.setImage(img);
                } catch (Exception e) {}
                
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

}
