/*
 * Shows a QR code for a payment and polls the order until it succeeds, then swaps the scan view
 * for a result message. setViewData draws the code, stores the order details and starts a Timer
 * that runs the inner task every 5 seconds after a first 5-second delay. Each tick hands one order
 * check to the shared thread pool. Hiding the pane cancels the timer through the visibility
 * listener added in initialize, and each new setViewData with an order id cancels the earlier
 * timer before starting its own. The FXML layout is loaded in the constructor with this object as
 * both root and controller.
 */
package com.lorvezo.vpn.ui.plan;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.rmi.CheckOrder;
import com.lorvezo.vpn.utils.QRCode;
import com.lorvezo.vpn.utils.StringUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Timer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

/**
 * 扫码支付窗口
 */
public class QRCodePay extends AnchorPane implements Initializable, ChangeListener<Boolean> {
	private final String fxml = "/resources/layout/plan/" + QRCodePay.class.getSimpleName() + ".fxml";
	private ResourceBundle res;
	/**
	 * Stays null until the first setViewData that has an order id, and is replaced for each new
	 * payment.
	 */
	private Timer timer = null;
	private String payCode;
	private String orderId;
	private byte kind;
	private String qrCode;

	/**
	 * Polls the order status on the pool. At a 5 s period, a limit of 40 ticks gives about 200 s
	 * before polling stops without a result. It keeps the order and timer it was made for, so a
	 * check still running when a new payment starts leaves the new one alone.
	 */
	private class TimerTask extends java.util.TimerTask {
		/**
		 * These fields are captured when the task is built, so it must be created after
		 * setViewData has assigned timer, orderId and kind.
		 */
		private final Timer timer = QRCodePay.this.timer;
		private final String orderId = QRCodePay.this.orderId;
		private final byte kind = QRCodePay.this.kind;
		private long count = 0L;

		@Override
		public boolean cancel() {
			count = 0L;
			return super.cancel();
		}

		@Override
		public void run() {
			count++;
			// On the 41st tick the timer is cancelled without sending a check, so at most 40
			// checks go out.
			if (count > 40L) {
				timer.cancel();
				return;
			}
			// The Timer thread only hands the check to the pool, so a slow request does not hold
			// back later ticks.
			Settings.Variable.threadPool.execute(() -> {
				CheckOrder remote = new CheckOrder();
				// A failed request or a nonzero result just waits for the next tick; only a result
				// of 0 stops polling and shows success.
				if (!remote.doSubmit(orderId)) return;
				if (remote.getResult() != 0) return;
				timer.cancel();
				// 交易成功，关闭二维码支付窗口
				String text = res.getString("PAY_SUCCEED");
				text += res.getString("COMMA_SYMBOL");
				// Kind 0x03 and kind 0x04 get their own tips, and every other kind gets the
				// generic one; kind 0x04 gives PAY_SUCCEED, then COMMA_SYMBOL, then
				// BUY_PRIHOST_TIPS.
				switch (kind) {
					case 0X03: // 购买高速通道
						text += res.getString("BUY_BRIDGER_TIPS");
						break;
					case 0X04: // 购买专线
						text += res.getString("BUY_PRIHOST_TIPS");
						break;
					default:
						text += res.getString("BUY_SUCCEED_TIPS");
						break;
				}
				final String finalText = text;
				// The label and view changes run on the FX application thread, because this code
				// runs on a pool thread.
				Platform.runLater(() -> {
					message.setText(finalText);
					scanView.setVisible(false);
					resultView.setVisible(true);
				});
			});
		}
	}

	@FXML
	Label info, tips1, tips2, title;
	@FXML
	VBox scanView;
	@FXML
	ImageView icon, qrcode, sample;
	@FXML
	Label message;
	@FXML
	VBox resultView;

	public QRCodePay() {
		res = Main.getResources();
		URL location = getClass().getResource(fxml);
		FXMLLoader loader = new FXMLLoader(location);
		loader.setResources(res);
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Watching its own visibility lets any hide of this pane end the polling.
		visibleProperty().addListener(this);
	}

	@Override
	public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		try {
			// Only hiding cancels the timer; showing the pane again does not restart polling.
			if (!newValue && timer != null) timer.cancel();
		} catch (Exception e) {}
	}

	/**
	 * @param payCode -- 支付渠道代码
	 * @param orderId -- 平台规划的订单号
	 * @param kind    -- 支付种类，购买套餐、高速通道、专线
	 * @param qrCode    -- 二维码图片内容
	 */
	public void setViewData(String payCode, String orderId, byte kind, String qrCode) {
		// The pane returns to the scan view on every call, even when it returns early below.
		scanView.setVisible(true);
		resultView.setVisible(false);
		// An empty qrCode or a failed image leaves the stored order and any running timer
		// untouched. An empty orderId shows the code but neither stores the order nor polls.
		if (StringUtil.isEmpty(qrCode)) return;
		BufferedImage image = QRCode.generate(qrCode);
		if (image == null) return;
		qrcode.setImage(SwingFXUtils.toFXImage(image, null));
		if (StringUtil.isEmpty(orderId)) return;
		this.payCode = payCode;
		this.kind = kind;
		this.orderId = orderId;
		this.qrCode = qrCode;
		// The previous payment's polling is stopped before the new Timer is made, and the task is
		// built after the fields are set so it captures this order.
		if (timer != null) timer.cancel();
		timer = new Timer();
		// 5000 ms serves as both the first delay and the period.
		long delay = 5000L;
		TimerTask task = new TimerTask();
		timer.schedule(task, delay, delay);
	}
}
