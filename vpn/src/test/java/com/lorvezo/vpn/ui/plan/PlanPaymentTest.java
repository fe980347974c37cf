/*
 * Exercises the PLAN tab, loaded from PlanControl.fxml into its own 420 by 540 stage, and the
 * payment tasks, against an ApiServer on a local port. BeforeAll points
 * Settings.Variable.webServer at that server, sets the account and routes AppUtil.opener into a
 * queue. payPage then checks that a task opened the server's pay page for the latest order.
 * Scene-graph work goes through fx on the FX application thread, and waitFor polls it for a
 * result. Settings.Variable.payChannels is shared between tests: one sets it from GetPackage and
 * another narrows it and then restores it.
 */
package com.lorvezo.vpn.ui.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.stub.ApiServer;
import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.entity.PackageKind;
import com.lorvezo.vpn.entity.PayChannel;
import com.lorvezo.vpn.entity.SalesPriHost;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.event.GetPackageNotifier;
import com.lorvezo.vpn.rmi.GetPackage;
import com.lorvezo.vpn.rmi.GetSalesHost;
import com.lorvezo.vpn.ui.FxToolkit;
import com.lorvezo.vpn.ui.MessageBox;
import com.lorvezo.vpn.ui.plan.host.SalesHostItem;
import com.lorvezo.vpn.ui.plan.task.PaddlePayment;
import com.lorvezo.vpn.ui.plan.task.PaypalPayment;
import com.lorvezo.vpn.ui.plan.task.StripePayment;
import com.lorvezo.vpn.utils.AppUtil;
import com.lorvezo.vpn.utils.CurrencyUtil;

import java.text.DecimalFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The PLAN tab as the main window includes it, paying through the payment tasks against the
 * stand-in API server; the URL the system browser would get is taken from AppUtil.opener.
 */
class PlanPaymentTest {
	static ApiServer server;
	static String url;
	static ResourceBundle res = Main.getResources();
	static Parent plan;
	/**
	 * Receives the URLs the app would hand to the system browser.
	 */
	static final BlockingQueue<String> opened = new LinkedBlockingQueue<>();

	@BeforeAll
	static void start() throws Exception {
		server = ApiServer.start(0);
		url = "http://127.0.0.1:" + server.getPort();
		Settings.Variable.webServer = List.of(new WebServer(url));
		Settings.Variable.account = "demo@example.com";
		AppUtil.opener = opened::add;
		FxToolkit.start();
		plan = fx(() -> {
			// Loaded with the app's resource bundle so the %-keys in the FXML resolve to the same
			// strings the assertions read.
			Parent root = FXMLLoader.load(PlanControl.class.getResource("/resources/layout/plan/PlanControl.fxml"), res);
			Stage stage = new Stage();
			stage.setScene(new Scene(root, 420, 540));
			stage.show();
			return root;
		});
	}

	@AfterAll
	static void stop() throws Exception {
		// Hides the stage created in start so that no window stays open after this class.
		fx(() -> { plan.getScene().getWindow().hide(); return null; });
		AppUtil.opener = null;
		server.stop();
	}

	/**
	 * Runs the callable on the FX thread and waits up to 10 seconds for it.
	 */
	static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Polls up to 150 times at 100 ms, about 15 seconds. Both null and Boolean.FALSE count as not
	 * ready, so the same helper waits on conditions and on values.
	 */
	static <T> T waitFor(Callable<T> value) throws Exception {
		for (int i = 0; i < 150; i++) {
			T result = fx(value);
			if (result != null && !Boolean.FALSE.equals(result)) return result;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * The page must be url/pay/ followed by ApiServer.lastOrder, the order the task created.
	 */
	static String payPage() throws Exception {
		String page = opened.poll(10, TimeUnit.SECONDS);
		assertEquals(url + "/pay/" + ApiServer.lastOrder(), page);
		return page;
	}

	@Test
	@SuppressWarnings("unchecked")
	void aKindShowsItsPackagesWithTheirTotal() throws Exception {
		GetPackage remote = new GetPackage();
		assertTrue(remote.doSubmit());
		// Stored globally, because later tests in this class read these channels back from
		// Settings.
		Settings.Variable.payChannels = remote.getResult().channels;
		ListView<PackageKind> kinds = (ListView<PackageKind>) plan.lookup("#listView");
		Node meal = plan.lookup("#packageMeal");
		ListView<PackageItem> items = (ListView<PackageItem>) meal.lookup("#items");
		List<Boolean> offFx = new CopyOnWriteArrayList<>();
		fx(() -> {
			// Records, for each change of #mealView's visibility, whether it ran off the FX
			// thread.
			plan.lookup("#mealView").visibleProperty().addListener((o, was, now) -> offFx.add(!Platform.isFxApplicationThread()));
			return null;
		});
		// Package replies come on a pool thread.
		GetPackageNotifier.getInstance().notify(remote.getResult());
		// Five kinds in the list and a visible meal view show that the notification was applied.
		waitFor(() -> kinds.getItems().size() == 5 && plan.lookup("#mealView").isVisible());
		assertFalse(offFx.contains(true));
		fx(() -> {
			kinds.getSelectionModel().select(1);
			// A primary single click with stillSincePress true, fired after the selection so a
			// MOUSE_CLICKED handler sees the new item.
			kinds.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, false, false, false, false, false, true, null));
			// Forces a layout pass before the views are read below.
			plan.layout();
			return null;
		});
		assertTrue(meal.isVisible());
		// The kind at index 1 holds exactly one package, month-1.
		assertEquals("month-1", items.getItems().get(0).getId());
		assertEquals(1, items.getItems().size());
		// The total reads TOTAL_AMOUNT, then the USD symbol, then the price and the code, ending
		// in "$ 6.99 USD".
		String total = res.getString("TOTAL_AMOUNT") + CurrencyUtil.toSymbol("USD") + " 6.99 USD";
		assertEquals(total, fx(() -> ((Label) meal.lookup("#totalLabel")).getText()));
	}

	@Test
	void paddleOpensThePayPage() throws Exception {
		fx(() -> { new PaddlePayment(null, res, (byte) 4, 3).execute("vps-us", "paddle", "paddle"); return null; });
		payPage();
	}

	@Test
	void paypalOpensThePayPage() throws Exception {
		fx(() -> { new PaypalPayment(null, res, (byte) 1, 2).execute("traffic-10g", "paypal", "paypal"); return null; });
		payPage();
	}

	@Test
	void stripeCardOpensThePayPage() throws Exception {
		fx(() -> { new StripePayment(null, res, (byte) 2, 1).execute("month-1", "stripe-card", "stripe"); return null; });
		payPage();
	}

	@Test
	void wechatShowsTheQrCodeUntilTheTestPaysTheOrder() throws Exception {
		fx(() -> { new StripePayment(null, res, (byte) 2, 1).execute("month-1", "stripe-wechat", "wechat"); return null; });
		Node qr = plan.lookup("#qrcodePay");
		// A QR view appears instead of a pay page being opened.
		waitFor(qr::isVisible);
		Node result = qr.lookup("#resultView");
		assertTrue(fx(() -> qr.lookup("#scanView").isVisible() && !result.isVisible()));
		// Marks the order as paid on the server; the result view must then appear.
		assertTrue(ApiServer.pay(ApiServer.lastOrder()));
		waitFor(result::isVisible);
		String text = res.getString("PAY_SUCCEED") + res.getString("COMMA_SYMBOL") + res.getString("BUY_SUCCEED_TIPS");
		assertEquals(text, fx(() -> ((Label) qr.lookup("#message")).getText()));
		// No browser page was opened for this channel.
		assertNull(opened.poll());
	}

	@Test
	void aChannelTheServerRefusesShowsThePayError() throws Exception {
		fx(() -> { new StripePayment(null, res, (byte) 2, 1).execute("month-1", "stripe-alipay", "alipay"); return null; });
		// The server refuses this channel, so the task shows a MessageBox carrying PAY_ERROR.
		Window box = waitFor(() -> Window.getWindows().stream().filter(MessageBox.class::isInstance).findFirst().orElse(null));
		assertEquals(res.getString("PAY_ERROR"), fx(() -> ((Label) box.getScene().lookup("#msgText")).getText()));
		fx(() -> { box.hide(); return null; });
	}

	@Test
	void purchaseHostTotalsEachPeriod() throws Exception {
		GetSalesHost remote = new GetSalesHost();
		assertTrue(remote.doSubmit());
		SalesPriHost host = remote.getResult().hosts.get(0);
		// Opens the #purchaseHost view for the first host that GetSalesHost returns.
		fx(() -> { PlanControl.purchaseHost(host); return null; });
		Node view = plan.lookup("#purchaseHost");
		@SuppressWarnings("unchecked")
		ListView<SalesHostItem> items = (ListView<SalesHostItem>) view.lookup("#items");
		Label total = (Label) view.lookup("#totalLabel");
		// The hot 12-month item comes selected.
		assertEquals(3, (int) waitFor(() -> items.getItems() == null ? null : items.getSelectionModel().getSelectedIndex()));
		// Prices and month counts are listed in the same order as the items.
		double[] prices = {host.getMonthly(), host.getQuarterly(), host.getSemiannually(), host.getYearly()};
		int[] months = {1, 3, 6, 12};
		for (int i = 0; i < 4; i++) {
			int index = i;
			String text = fx(() -> {
				plan.layout();
				items.getSelectionModel().select(index);
				return total.getText();
			});
			// "#.##" rounds to two decimals and drops trailing zeros, so 60.0 prints as 60 and 5.5
			// stays 5.5.
			String price = new DecimalFormat("#.##").format(prices[i]);
			assertEquals(res.getString("TOTAL_AMOUNT") + CurrencyUtil.toSymbol("USD") + " " + price + " USD", text);
			assertEquals(months[i], items.getItems().get(i).getTotal());
		}
	}

	@Test
	void purchaseHostPaysThroughTheFirstChannelWhenNoneIsPreferred() throws Exception {
		GetPackage packages = new GetPackage();
		assertTrue(packages.doSubmit());
		List<PayChannel> all = Settings.Variable.payChannels;
		// Keeps only two channels, in the order the server lists them, so the pay button must use
		// the first of them.
		Settings.Variable.payChannels = packages.getResult().channels.stream().filter(c -> List.of("stripe-card", "paddle").contains(c.getId())).toList();
		GetSalesHost remote = new GetSalesHost();
		assertTrue(remote.doSubmit());
		fx(() -> { PlanControl.purchaseHost(remote.getResult().hosts.get(0)); return null; });
		fx(() -> { ((Button) plan.lookup("#purchaseHost").lookup("#btnPayment")).fire(); return null; });
		// Restored before payPage runs, so a failed wait does not leave the narrowed list behind.
		Settings.Variable.payChannels = all;
		payPage();
	}
}
