/*
 * Lets the user buy a private host for 1, 3, 6 or 12 months and pay through a chosen channel.
 * setViewData builds the four period items from the host's prices, filters the global pay channel
 * list, and fills both lists on the FX thread. The default item is announced through
 * BuyHostNotifier, which this pane listens to; onPackageItemSelected records the item and shows
 * its total. The channel comes from the default in setChannels, list clicks or radio events. The
 * payment button logs in if needed, then starts a Stripe, Paddle or PayPal task with the item id,
 * channel id and pay code.
 */
package com.lorvezo.vpn.ui.plan.host;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.PayGateway;
import com.lorvezo.vpn.define.StripeSource;
import com.lorvezo.vpn.entity.PayChannel;
import com.lorvezo.vpn.entity.SalesPriHost;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.ui.event.BuyHostListener;
import com.lorvezo.vpn.ui.event.BuyHostNotifier;
import com.lorvezo.vpn.ui.event.radio.ChannelListener;
import com.lorvezo.vpn.ui.event.radio.ChannelNotifier;
import com.lorvezo.vpn.ui.plan.ChannelCell;
import com.lorvezo.vpn.ui.plan.ChannelData;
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

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * 专线套餐购买
 */
public class PurchaseHost extends VBox implements Initializable, BuyHostListener, ChannelListener {
	private final String fxml = "/resources/layout/plan/" + PurchaseHost.class.getSimpleName() + ".fxml";
	/**
	 * Prints up to two decimals with no trailing zeros, so 12.5 prints as 12.5 and 120.0 prints as
	 * 120.
	 */
	private static final DecimalFormat dFormat = new DecimalFormat("#.##");
	/**
	 * Payment kind handed to every payment task; 0x04 is the kind that QRCodePay pairs with
	 * BUY_PRIHOST_TIPS.
	 */
	private final byte kind = 0X04;
	/**
	 * Set only in onPackageItemSelected and read by doPurchase.
	 */
	private SalesHostItem selectedItem;
	private SalesPriHost salesPriHost;
	/**
	 * Set by setChannels, list clicks and radio events; doPurchase returns while it is null.
	 */
	private PayChannel payChannel;
	private ResourceBundle res = Main.getResources();

	@FXML
	private ListView<SalesHostItem> items;
	@FXML
	private ListView<PayChannel> channels;
	@FXML
	private Hyperlink linkMore;
	@FXML
	private Button btnPayment;
	@FXML
	private Label totalLabel;
	@FXML
	private HBox paymentBox;

	public PurchaseHost() {
		URL location = this.getClass().getResource(this.fxml);
		FXMLLoader loader = new FXMLLoader(location);
		loader.setResources(this.res);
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
		// Registering with both notifiers lets item and channel selections made in the cells reach
		// this pane.
		BuyHostNotifier.getInstance().addListener(this);
		ChannelNotifier.getInstance().addListener(this);
	}

	private void setItems(List<SalesHostItem> value) {
		Platform.runLater(() -> {
			if (value == null || value.size() < 1) {
				items.setItems(null);
				return;
			}
			SalesHostItem selected = null;
			List<SalesHostItem> list = new ArrayList<>();
			for (SalesHostItem item : value) {
				// When several items are hot, the last one wins; when none is, the first row is
				// chosen. In setViewData only the 12-month item is hot, so the annual plan is
				// preselected.
				if (item.isHotFlag()) {
					selected = item;
				}
				list.add(item);
			}
			items.setItems(FXCollections.observableList(list));
			items.setCellFactory(new PriceListCell());
			MultipleSelectionModel<SalesHostItem> selection = items.getSelectionModel();
			if (selected == null) {
				// The size check above ensures the list has a row here for get(0) to return.
				selected = list.get(0);
			}
			if (selected != null) {
				// 选中默认套餐
				selection.select(selected);
				// 通知合计金额计算
				BuyHostNotifier.getInstance().notify(selected);
			}
		});
	}

	private void setChannels(List<PayChannel> value) {
		Platform.runLater(() -> {
			if (value == null || value.size() < 1) {
				channels.setItems(null);
				return;
			}
			List<PayChannel> list = new ArrayList<>();
			for (PayChannel item : value) {
				// Channels with an unsupported gateway are dropped, and so are Stripe channels
				// with an unsupported pay code, before any default is picked.
				if (!PayGateway.isSupported(item.getGateway())) continue;
				if ("stripe".equals(item.getGateway()) && !StripeSource.isSupported(item.getPayCode())) {
					continue;
				}
				list.add(item);
			}
			// Prefers alipay by pay code, wxpay by image name, then paypal, whichever comes first
			// in the list; with no match the first row is chosen below.
			payChannel = null;
			for (PayChannel item : list) {
				if ("alipay".equals(item.getPayCode())) {
					payChannel = item;
					break;
				} else if ("wxpay".equals(item.getImgName())) {
					payChannel = item;
					break;
				} else if ("paypal".equals(item.getPayCode())) {
					payChannel = item;
					break;
				}
			}
			// With more than 16 channels the more link is added, and the contains check keeps it
			// from being added twice; with 16 or fewer it is removed.
			if (list.size() > 16) {
				if (!paymentBox.getChildren().contains(linkMore)) {
					paymentBox.getChildren().add(linkMore);
				}
			} else {
				paymentBox.getChildren().remove(linkMore);
			}
			channels.setItems(FXCollections.observableList(list));
			channels.setCellFactory(new ChannelCell());
			MultipleSelectionModel<PayChannel> selection = channels.getSelectionModel();
			if (payChannel != null) {
				selection.select(payChannel);
			} else {
				// With no preferred channel, the first row is highlighted and chosen.
				selection.select(0);
				payChannel = selection.getSelectedItem();
			}
		});

	}

	/**
	 * value must not be null, because its getters are read below. setChannels and setItems both
	 * post work to the FX thread, with the channels queued first.
	 */
	public void setViewData(SalesPriHost value) {
		salesPriHost = value;

		setChannels(Settings.Variable.payChannels);

		List<SalesHostItem> list = new ArrayList<>();
		String months = res.getString("PERIOD_01_MONTH");
		String quarter = res.getString("PERIOD_03_MONTH");
		String semiannual = res.getString("PERIOD_06_MONTH");
		String annual = res.getString("PERIOD_12_MONTH");
		String hostDesc = res.getString("BUY_HOST_DESC");

		// Each item carries the host id, the price for its period and the number of months in
		// total; the quarterly item, for example, has the quarterly price and a total of 3.
		SalesHostItem item01 = new SalesHostItem();
		item01.setId(value.getId());
		item01.setName(months);
		item01.setDesc(hostDesc);
		item01.setPrice(value.getMonthly());
		item01.setCurrency(value.getCurrency());
		item01.setTotal(1);

		SalesHostItem item02 = new SalesHostItem();
		item02.setId(value.getId());
		item02.setName(quarter);
		item02.setDesc(hostDesc);
		item02.setPrice(value.getQuarterly());
		item02.setCurrency(value.getCurrency());
		item02.setTotal(3);

		SalesHostItem item03 = new SalesHostItem();
		item03.setId(value.getId());
		item03.setName(semiannual);
		item03.setDesc(hostDesc);
		item03.setPrice(value.getSemiannually());
		item03.setCurrency(value.getCurrency());
		item03.setTotal(6);

		SalesHostItem item04 = new SalesHostItem();
		item04.setHotFlag(true);
		item04.setId(value.getId());
		item04.setName(annual);
		item04.setDesc(hostDesc);
		item04.setPrice(value.getYearly());
		item04.setCurrency(value.getCurrency());
		item04.setTotal(12);

		list.add(item01);
		list.add(item02);
		list.add(item03);
		list.add(item04);

		setItems(list);
	}

	@FXML
	void onAction(ActionEvent event) {
		if (event.getSource() == this.btnPayment) {
			doPurchase();
		} else if (event.getSource() == this.linkMore) {

		}
	}

	/**
	 * A failed or cancelled login aborts, and so does having no channel chosen.
	 */
	private void doPurchase() {
		// A logged-out user is prompted to log in first, and the purchase stops if that fails.
		if (!AuthenService.isLogined()) {
			if (!AuthenService.doLogin()) return;
		}
		if (payChannel == null) return;
		Window parent = MainGui.getWindow();
		// total is the month count of the chosen item, which is 12 for the default annual plan.
		int total = selectedItem.getTotal();
		String payCode = payChannel.getPayCode();
		// A gateway other than these three starts no task.
		switch (payChannel.getGateway()) {
			case "stripe": {
				StripePayment task = new StripePayment(parent, res, kind, total);
				// All three gateways receive the same arguments in the same order: item id,
				// channel id and pay code.
				task.execute(new String[] {selectedItem.getId(),payChannel.getId(),payCode});
				break; }
			case "paddle": {
				PaddlePayment task = new PaddlePayment(parent, res, kind, total);
				task.execute(new String[] {selectedItem.getId(),payChannel.getId(),payCode});
				break; }
			case "paypal": {
				PaypalPayment task = new PaypalPayment(parent, res, kind, total);
				task.execute(new String[] {selectedItem.getId(),payChannel.getId(),payCode});
				break; }
		}
	}

	@FXML
	void onMouseClicked(MouseEvent event) {
		if (event.getSource() == channels) {
			MultipleSelectionModel<PayChannel> model = channels.getSelectionModel();
			payChannel = model.getSelectedItem();
		}
	}

	@Override
	public void onPackageItemSelected(SalesHostItem item) {
		selectedItem = item;
		String text = res.getString("TOTAL_AMOUNT");
		// The label is TOTAL_AMOUNT, the currency symbol, a space, the formatted price, a space
		// and the currency; a price of 120.0 prints as 120.
		text += CurrencyUtil.toSymbol(item.getCurrency());
		text += " " + dFormat.format(item.getPrice());
		totalLabel.setText(text + " " + item.getCurrency());
	}

	@Override
	public void onRadioSelected(ChannelData data) {
		// Channel radio events that arrive while this pane is hidden leave its choice unchanged.
		if (!isVisible()) return;
		payChannel = data.getItem();
	}
}
