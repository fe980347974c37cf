/*
 * Switches the plan page between a loading grid and a list of package kinds, whose selection
 * decides which one of five detail panes is shown: prepaid card, package meal, private host, host
 * purchase or QR payment. In initialize it registers for package-load and QR-pay notifications. A
 * successful package response fills the list and swaps the loading view for the meal view on the
 * FX application thread. A static reference to the last constructed instance lets host table cells
 * reach the panes through the static purchaseHost. Every pane switch hides the other panes before
 * showing its own.
 */
package com.lorvezo.vpn.ui.plan;

import com.lorvezo.vpn.entity.PackageKind;
import com.lorvezo.vpn.entity.SalesPriHost;
import com.lorvezo.vpn.event.GetPackageListener;
import com.lorvezo.vpn.event.GetPackageNotifier;
import com.lorvezo.vpn.rmi.resp.PackageResp;
import com.lorvezo.vpn.ui.base.Accessible;
import com.lorvezo.vpn.ui.event.QRPayListener;
import com.lorvezo.vpn.ui.event.QRPayNotifier;
import com.lorvezo.vpn.ui.plan.host.PurchaseHost;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * 套餐选择
 */
public class PlanControl extends Accessible implements GetPackageListener, QRPayListener {
	/**
	 * Set by the constructor to the most recently created instance; purchaseHost does nothing
	 * while it is null.
	 */
	private static PlanControl instance = null;
	/**
	 * Holds the last response that onPackageLoaded accepted, which is always one with result 0.
	 */
	private PackageResp resp;
	@FXML
	GridPane loadView;
	@FXML
	HBox mealView;
	@FXML
	ListView<PackageKind> listView;
	@FXML
	PurchaseHost purchaseHost;
	@FXML
	PackageMeal packageMeal;
	@FXML
	QRCodePay qrcodePay;
	@FXML
	HBox prepaidCard;
	@FXML
	VBox privateHost;

	public PlanControl() {
		instance = this;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);
		QRPayNotifier.getInstance().addListener(this);
		GetPackageNotifier.getInstance().addListener(this);
	}

	@FXML
	public void onMouseClicked(MouseEvent event) {
		// Only clicks on the kind list are handled; ids 0 to 4 pick a pane, and any other id
		// leaves the panes as they are.
		if (event.getSource() == listView) {
			MultipleSelectionModel<PackageKind> model = listView.getSelectionModel();
			if (model == null) return;
			PackageKind item = model.getSelectedItem();
			if (item == null) return;
			switch (item.getId()) {
				case 0:
					qrcodePay.setVisible(false);
					packageMeal.setVisible(false);
					privateHost.setVisible(false);
					purchaseHost.setVisible(false);
					prepaidCard.setVisible(true);
					break;
				case 1:
				case 2:
				case 3:
					// Kinds 1, 2 and 3 share the meal pane, which is given the id before it is
					// shown; clicking kind 2, for example, calls setView(2).
					packageMeal.setView(item.getId());
					qrcodePay.setVisible(false);
					prepaidCard.setVisible(false);
					privateHost.setVisible(false);
					purchaseHost.setVisible(false);
					packageMeal.setVisible(true);
					break;
				case 4:
					qrcodePay.setVisible(false);
					prepaidCard.setVisible(false);
					packageMeal.setVisible(false);
					purchaseHost.setVisible(false);
					privateHost.setVisible(true);
					break;
			}
		}
	}

	@Override
	public void onPackageLoaded(PackageResp resp) {
		// A null response or a nonzero result leaves the loading view showing and keeps any
		// earlier response.
		if (resp == null || resp.result != 0) return;
		this.resp = resp;
		setListView(resp);
		// Visibility changes are posted with runLater so they run on the FX application thread, as
		// the list update in setListView does.
		Platform.runLater(() -> {
			loadView.setVisible(false);
			mealView.setVisible(true);
		});
	}

	public static void purchaseHost(SalesPriHost value) {
		// Reached from the buy link in the host table; it returns when no row value is given or no
		// PlanControl has been built yet.
		if (value == null || instance == null) return;
		instance.packageMeal.setVisible(false);
		instance.prepaidCard.setVisible(false);
		instance.privateHost.setVisible(false);
		instance.qrcodePay.setVisible(false);
		instance.purchaseHost.setVisible(true);
		instance.purchaseHost.setViewData(value);
	}

	private void setListView(PackageResp resp) {
		Platform.runLater(() -> {
			// An empty kind list clears the items instead of leaving the previous rows in place.
			if (resp == null || resp.kinds.size() < 1) {
				listView.setItems(null);
				return;
			}
			// The kinds are copied, so the observable list wraps this copy rather than resp.kinds.
			List<PackageKind> kinds = new ArrayList<>(resp.kinds);
			listView.setItems(FXCollections.observableList(kinds));
			listView.setCellFactory(new KindListCell());
		});
	}

	@Override
	public void onQRCodePay(String payCode, String orderId, byte kind, String qrCode) {
		packageMeal.setVisible(false);
		privateHost.setVisible(false);
		purchaseHost.setVisible(false);
		prepaidCard.setVisible(false);
		// The data is set before the pane becomes visible. Hiding this pane later through any
		// other pane switch cancels its order polling, because QRCodePay listens to its own
		// visibility.
		qrcodePay.setViewData(payCode, orderId, kind, qrCode);
		qrcodePay.setVisible(true);
	}
}
