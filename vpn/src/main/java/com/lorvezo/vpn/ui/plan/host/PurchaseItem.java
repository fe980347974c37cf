/*
 * Shows one host-for-sale item as a selectable purchase card. The constructor loads an FXML layout
 * with this object as its controller, and the loader calls initialize. initialize fills the labels
 * from the SalesHostItem and removes the validity label and the capacity row from the layout.
 * updateSelected switches the card's highlight style and, when the card is selected, publishes the
 * item through BuyHostNotifier.
 */
package com.lorvezo.vpn.ui.plan.host;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.ui.event.BuyHostNotifier;
import com.lorvezo.vpn.ui.plan.PackageData;
import com.lorvezo.vpn.utils.CurrencyUtil;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class PurchaseItem implements Initializable, ChangeListener<Integer> {
    /**
     * The path is built from PackageData's class name, so this card loads that layout file rather
     * than one named after PurchaseItem.
     */
    private final String fxml = "/resources/layout/plan/" + PackageData.class.getSimpleName() + ".fxml";
    /**
     * Keeps at most two decimals and drops trailing zeros: 9.5 gives "9.5", 10.0 gives "10", 3.456
     * gives "3.46".
     */
    private static final DecimalFormat dFormat = new DecimalFormat("#.##");
    private SpinnerValueFactory.IntegerSpinnerValueFactory factory;
    private ResourceBundle res;
    private SalesHostItem item;

    public PurchaseItem(SalesHostItem item) {
        // item has to be set before loader.load(), because load calls initialize, which reads
        // item.
        this.item = item;
        res = Main.getResources();
        FXMLLoader loader = new FXMLLoader(getClass().getResource(fxml));
        loader.setController(this);
        loader.setResources(res);
        try {
            loader.load();
        } catch (IOException ex) {
            // Wrapping the IOException as an unchecked exception keeps the constructor free of a
            // throws clause.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The spinner accepts 1 to 100, starts at 1 and steps by 1.
        factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 100, 1, 1);
        factory.valueProperty().addListener(this);
        capacity.setValueFactory(factory);
        String symbol = CurrencyUtil.toSymbol(item.getCurrency());
        amount.setText(symbol + dFormat.format(item.getPrice()));
        currency.setText(item.getCurrency());
        mealName.setText(item.getName());
        description.setText(item.getDesc());
        // Both nodes are detached from their parents, so they take up no space in a host card even
        // though the spinner is still configured.
        descBox.getChildren().remove(validity);
        nameBox.getChildren().remove(capacityBox);
    }

    public VBox getBox() {
        return rootBox;
    }

    public void updateSelected(boolean selected) {
        // The spinner takes mouse input only while its card is selected.
        capacity.setMouseTransparent(!selected);
        ObservableList<String> styles = mealBox.getStyleClass();
        if (selected) {
            BuyHostNotifier.getInstance().notify(item);
            // Each true call appends another copy of the class, and each false call removes only
            // one copy.
            styles.add("meal-selected");
        } else {
            styles.remove("meal-selected");
        }
    }

    @FXML
    private Label amount;
    @FXML
    private Label currency;
    @FXML
    private Label mealName;
    @FXML
    private Label validity;
    @FXML
    private Label description;
    @FXML
    private HBox capacityBox;
    @FXML
    private VBox rootBox;
    @FXML
    private VBox mealBox;
    @FXML
    private VBox nameBox;
    @FXML
    private VBox descBox;
    @FXML
    private Spinner<Integer> capacity;
}
