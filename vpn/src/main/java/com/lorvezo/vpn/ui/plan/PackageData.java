/*
 * Controller for the card of one PackageItem. The constructor loads PackageData.fxml with this
 * object as controller, and loading triggers initialize, which fills the labels and sets up the
 * quantity spinner. The owner places getBox in its layout, reads getTotal for the quantity and
 * calls updateSelected on selection changes. Each change of quantity runs the owner's Runnable.
 */
package com.lorvezo.vpn.ui.plan;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.utils.CurrencyUtil;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.VBox;

/**
 * The card of one package of PackageMeal; the spinner sets how many are bought.
 */
public class PackageData implements Initializable {
	/**
	 * Resolves to "/resources/layout/plan/PackageData.fxml".
	 */
	private final String fxml = "/resources/layout/plan/" + PackageData.class.getSimpleName() + ".fxml";
	private static final DecimalFormat dFormat = new DecimalFormat("#.##");
	private ResourceBundle res;
	private PackageItem item;
	private Runnable onChanged;

	@FXML
	private Label amount, currency, mealName, validity, description;
	@FXML
	private VBox rootBox, mealBox;
	@FXML
	private Spinner<Integer> capacity;

	/**
	 * onChanged runs whenever the quantity changes.
	 */
	public PackageData(PackageItem item, Runnable onChanged) {
		// item and onChanged are assigned before load(), because load() calls initialize, which
		// reads both.
		this.item = item;
		this.onChanged = onChanged;
		res = Main.getResources();
		FXMLLoader loader = new FXMLLoader(getClass().getResource(fxml));
		loader.setController(this);
		loader.setResources(res);
		try {
			loader.load();
		} catch (IOException ex) {
			// The IOException is rethrown unchecked, so a missing or broken layout makes
			// construction fail.
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Quantity runs from 1 to 100, starts at 1 and steps by 1.
		capacity.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 100, 1, 1));
		capacity.valueProperty().addListener((observable, oldValue, newValue) -> onChanged.run());
		// The "#.##" format drops trailing zeros, so a price of 12.0 shows "12" and 9.5 shows
		// "9.5", after the currency symbol.
		amount.setText(CurrencyUtil.toSymbol(item.getCurrency()) + dFormat.format(item.getPrice()));
		currency.setText(item.getCurrency());
		mealName.setText(item.getName());
		description.setText(item.getDesc());
		// The DAY string is a format pattern filled with the validity value.
		validity.setText(String.format(res.getString("DAY"), item.getValidValue()));
	}

	public VBox getBox() {
		return rootBox;
	}

	public PackageItem getItem() {
		return item;
	}

	public int getTotal() {
		return capacity.getValue();
	}

	public void updateSelected(boolean selected) {
		// On an unselected card the spinner ignores the mouse, so only the selected card's
		// quantity can be changed.
		capacity.setMouseTransparent(!selected);
		if (selected) {
			mealBox.getStyleClass().add("meal-selected");
		} else {
			mealBox.getStyleClass().remove("meal-selected");
		}
	}
}
