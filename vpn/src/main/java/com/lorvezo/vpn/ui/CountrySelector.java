/*
 * Shows a modal dialog listing countries from a bundled XML file for a single pick. initialize
 * installs CountryListCell and parses country.xml on the pool, then posts the result to the FX
 * thread through setItems. A parse failure or an empty result leaves the list empty. Any mouse
 * click on the list records the current selection and closes with CONFIRM, and getSelected returns
 * that selection.
 */
package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.DialogResult;
import com.lorvezo.vpn.entity.CountryCode;
import com.lorvezo.vpn.parser.CountryParser;
import com.lorvezo.vpn.ui.base.DragStage;
import com.lorvezo.vpn.ui.base.TitlePane;
import com.lorvezo.vpn.utils.FileUtil;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class CountrySelector extends DragStage {
    private final String fxml = Settings.Constant.FXML_PATH + CountrySelector.class.getSimpleName() + ".fxml";

    private Logger log = Logger.getLogger(this.getClass().getName());

    @FXML
    private TitlePane paneTitle;
    @FXML
    private ListView<CountryCode> listView;

    /**
     * Null until the list is clicked.
     */
    private CountryCode selected = null;

    public CountrySelector(Window parent){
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

        listView.setCellFactory(new CountryListCell());

        // Path without a leading slash, passed to FileUtil.getResourceAsString.
        String xml = "resources/data/country.xml";
        Settings.Variable.threadPool.execute(()->{
            CountryParser parser = new CountryParser();
            String doc = FileUtil.getResourceAsString(xml);
            // The loader's resource bundle goes to the parser; on failure the task returns and the
            // list stays empty.
            if(!parser.doParse(doc, resources)){
                return;
            }

            List<CountryCode> countrys = parser.getResult();
            if(countrys == null || countrys.size() < 1){
                return;
            }

            setItems(FXCollections.observableList(countrys));
        });
    }

    /**
     * Posts the list to the FX thread because it is called from the pool task.
     */
    private void setItems(ObservableList<CountryCode> value){
        Platform.runLater(()->{
            listView.setItems(value);
        });
    }

    @FXML
    public void onMouseClicked(MouseEvent event){
        // Every click closes with CONFIRM, even one that selects nothing, in which case selected
        // is null.
        selected = listView.getSelectionModel().getSelectedItem();
        finish = DialogResult.CONFIRM;
        this.close();
    }

    public CountryCode getSelected(){
        return selected;
    }
}
