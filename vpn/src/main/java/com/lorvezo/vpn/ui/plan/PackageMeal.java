/*
 * Panel for buying a package of one kind. setView fills the items list with the cached packages of
 * that kind and the channels list with the pay channels that can be used. MealCell builds a
 * PackageData card per row and records the selected card in selectedData. showTotal prints that
 * card's price times its quantity. onAction makes sure the user is logged in, then starts the
 * payment task that matches the chosen channel's gateway. onPackageLoaded only refreshes the
 * cache, which is read at the next setView.
 */
package com.lorvezo.vpn.ui.plan;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.PayGateway;
import com.lorvezo.vpn.define.StripeSource;
import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.entity.PayChannel;
import com.lorvezo.vpn.event.GetPackageListener;
import com.lorvezo.vpn.event.GetPackageNotifier;
import com.lorvezo.vpn.rmi.resp.PackageResp;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.ui.plan.task.PaddlePayment;
import com.lorvezo.vpn.ui.plan.task.PaypalPayment;
import com.lorvezo.vpn.ui.plan.task.StripePayment;
import com.lorvezo.vpn.utils.CurrencyUtil;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * The packages of one kind (1 traffic, 2 monthly, 3 bridger), a pay channel and the pay
 * button, paid like PurchaseHost does for private hosts.
 */
public class PackageMeal extends VBox implements Initializable, GetPackageListener {
	private final String fxml = "/resources/layout/plan/" + PackageMeal.class.getSimpleName() + ".fxml";
	private static final DecimalFormat dFormat = new DecimalFormat("#.##");
	private ResourceBundle res = Main.getResources();
	/**
	 * Kind of the packages on show, passed on to the payment task.
	 */
	private byte kind;
	/**
	 * Card of the selected row. MealCell.select sets it and setView clears it.
	 */
	private PackageData selectedData;
	private PayChannel payChannel;

	@FXML
	private ListView<PackageItem> items;
	@FXML
	private ListView<PayChannel> channels;
	@FXML
	private Label totalLabel;

	/**
	 * Row cell that shows a PackageData card and forwards selection changes to it and to the
	 * panel.
	 */
	private class MealCell extends ListCell<PackageItem> {
		private PackageData data;

		@Override
		protected void updateItem(PackageItem item, boolean empty) {
			super.updateItem(item, empty);
			if (empty || item == null) {
				data = null;
				setGraphic(null);
				return;
			}
			// A fresh card is built on every item update, so a reused cell starts again at
			// quantity 1. Its Runnable is showTotal, so spinner changes refresh the total.
			data = new PackageData(item, PackageMeal.this::showTotal);
			setGraphic(data.getBox());
			// The cell may already be selected when it gets its item, and updateSelected may have
			// run while data was still null.
			select(isSelected());
		}

		@Override
		public void updateSelected(boolean selected) {
			super.updateSelected(selected);
			select(selected);
		}

		private void select(boolean selected) {
			// updateSelected can arrive before updateItem has built a card.
			if (data == null) return;
			data.updateSelected(selected);
			if (!selected) return;
			// Deselecting leaves selectedData alone; the next selected cell replaces it.
			selectedData = data;
			showTotal();
		}
	}

	public PackageMeal() {
		FXMLLoader loader = new FXMLLoader(getClass().getResource(fxml));
		loader.setResources(res);
		// With setRoot(this), the FXML root element becomes this VBox, so the loaded nodes are
		// added as this panel's children.
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		items.setCellFactory(param -> new MealCell());
		channels.setCellFactory(new ChannelCell());
		// payChannel follows the channel list's selection and becomes null when the selection is
		// cleared.
		channels.getSelectionModel().selectedItemProperty().addListener((o, oldValue, newValue) -> payChannel = newValue);
		GetPackageNotifier.getInstance().addListener(this);
	}

	@Override
	public void onPackageLoaded(PackageResp resp) {
		if (resp == null || resp.result != 0) return;
		// Only the shared cache changes; the lists on screen stay as they are until setView runs
		// again.
		Settings.Variable.packageItems = resp.items;
	}

	/**
	 * Shows the packages of the kind; the last hot one, else the first, is selected.
	 */
	public void setView(byte kind) {
		this.kind = kind;
		// The total and the chosen card are reset first, so the previous kind's values do not
		// remain if no row gets selected.
		selectedData = null;
		totalLabel.setText(null);
		List<PackageItem> list = new ArrayList<>();
		PackageItem selected = null;
		for (PackageItem item : Settings.Variable.packageItems) {
			if (item.getKind() != kind) continue;
			// The last hot item wins: with A (hot), B, C (hot) of this kind, C is selected. With
			// no hot item the first one is selected, and an empty list selects null.
			if (item.isHotFlag()) selected = item;
			list.add(item);
		}
		items.setItems(FXCollections.observableList(list));
		if (selected == null && list.size() > 0) selected = list.get(0);
		items.getSelectionModel().select(selected);

		List<PayChannel> payList = new ArrayList<>();
		for (PayChannel item : Settings.Variable.payChannels) {
			// A channel is kept only if its gateway is supported; stripe channels also need a pay
			// code that StripeSource supports.
			if (!PayGateway.isSupported(item.getGateway())) continue;
			if ("stripe".equals(item.getGateway()) && !StripeSource.isSupported(item.getPayCode())) continue;
			payList.add(item);
		}
		channels.setItems(FXCollections.observableList(payList));
		// selectFirst sets payChannel through the listener above; an empty list leaves it null.
		channels.getSelectionModel().selectFirst();
	}

	private void showTotal() {
		if (selectedData == null) return;
		PackageItem item = selectedData.getItem();
		String text = res.getString("TOTAL_AMOUNT") + CurrencyUtil.toSymbol(item.getCurrency());
		// Example: price 4.99 × quantity 3 gives "14.97", so the label reads TOTAL_AMOUNT, the
		// symbol, " 14.97 " and the currency code.
		text += " " + dFormat.format(item.getPrice() * selectedData.getTotal());
		totalLabel.setText(text + " " + item.getCurrency());
	}

	@FXML
	void onAction(ActionEvent event) {
		// When the user is not logged in, a login is attempted first, and a failed or cancelled
		// login ends the action.
		if (!AuthenService.isLogined()) {
			if (!AuthenService.doLogin()) return;
		}
		if (selectedData == null || payChannel == null) return;
		Window parent = MainGui.getWindow();
		int total = selectedData.getTotal();
		// Every payment task gets the same parameters in this order: package id, channel id, pay
		// code.
		String[] params = {selectedData.getItem().getId(), payChannel.getId(), payChannel.getPayCode()};
		// A gateway other than these three starts no payment.
		switch (payChannel.getGateway()) {
			case "stripe":
				new StripePayment(parent, res, kind, total).execute(params);
				break;
			case "paddle":
				new PaddlePayment(parent, res, kind, total).execute(params);
				break;
			case "paypal":
				new PaypalPayment(parent, res, kind, total).execute(params);
				break;
		}
	}
}
