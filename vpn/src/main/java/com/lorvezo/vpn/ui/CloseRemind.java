/*
 * Shows a modal dialog asking whether closing the main window should hide it or exit. initialize
 * preselects a radio button from the OnCloseHide config flag. Each radio click writes that flag at
 * once, so the choice is stored even if the dialog is then cancelled. OK closes with CONFIRM and
 * sets NoCloseTips when the checkbox is ticked, while Cancel closes with CANCEL.
 */
package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.DialogResult;
import com.lorvezo.vpn.service.ConfigService;
import com.lorvezo.vpn.ui.base.DragStage;
import com.lorvezo.vpn.ui.base.TitlePane;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class CloseRemind extends DragStage {
    private Logger log = Logger.getLogger(this.getClass().getName());
    private final String fxml = Settings.Constant.FXML_PATH + CloseRemind.class.getSimpleName() + ".fxml";

    @FXML
    private TitlePane paneTitle;
    @FXML
    private ToggleGroup radioGroup;
    @FXML
    private RadioButton hideRadio;
    @FXML
    private RadioButton exitRadio;
    @FXML
    private CheckBox checkbox;
    @FXML
    private Button btnOK;
    @FXML
    private Button btnCancel;

    /**
     * Shared config store; reads happen in initialize and writes happen in onAction.
     */
    private ConfigService config = ConfigService.getInstance();

    public CloseRemind(Window parent) {
        super(parent);
        URL url = this.getClass().getResource(fxml);

        FXMLLoader loader = new FXMLLoader(url);
        loader.setResources(Main.getResources());
        loader.setController(this);

        this.setResizable(false);
        this.initModality(Modality.WINDOW_MODAL);
        this.initStyle(StageStyle.TRANSPARENT);
        try {
            Scene scene = new Scene(loader.load());
            scene.setFill(Color.TRANSPARENT);
            this.setScene(scene);
        } catch (IOException e) {
            log.warning(e.getMessage());
        }

        this.getIcons().add(MainGui.getLogoImage());
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        // With the key absent the default false applies, so exit is preselected.
        if(config.getBoolean("OnCloseHide", false)){
            radioGroup.selectToggle(hideRadio);
        }else {
            radioGroup.selectToggle(exitRadio);
        }
    }

    @FXML
    void onAction(ActionEvent event) {
        if(event.getSource() == btnCancel){
            this.finish = DialogResult.CANCEL;
            this.close();
        } else if(event.getSource() == btnOK){
            // Only true is ever written, so unticking the box does not clear an earlier
            // NoCloseTips.
            if(checkbox.isSelected()){
                config.setBoolean("NoCloseTips", true);
            }
            this.finish = DialogResult.CONFIRM;
            this.close();
        } else if(event.getSource() == hideRadio){
            // Radio clicks persist immediately, independent of OK or Cancel.
            config.setBoolean("OnCloseHide", true);
        } else if(event.getSource() == exitRadio){
            config.setBoolean("OnCloseHide", false);
        }
    }
}
