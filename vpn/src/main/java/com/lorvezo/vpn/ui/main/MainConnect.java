package com.lorvezo.vpn.ui.main;

import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.core.VpnPhases;
import com.lorvezo.vpn.core.VpnService;
import com.lorvezo.vpn.core.VpnStatus;
import com.lorvezo.vpn.event.AppStatusListener;
import com.lorvezo.vpn.event.AppStatusNotifier;
import com.lorvezo.vpn.event.VpnStatusListener;
import com.lorvezo.vpn.event.VpnStatusNotifier;
import com.lorvezo.vpn.ui.base.Accessible;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

/**
 * Connect button, whose text and style follow the VPN status, and the startup status line.
 */
public class MainConnect extends Accessible implements VpnStatusListener, AppStatusListener {

	@FXML private Button btnConnect;
	@FXML private Label statusLabel;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);
		VpnStatusNotifier.getInstance().addListener(this);
		AppStatusNotifier.getInstance().addListener(this);
	}

	@FXML
	void onAction(ActionEvent event) {
		// Any status but Disconnected counts as running, so a click while connecting stops too.
		if (VpnService.getInstance().isRunning())
			VpnService.getInstance().stop();
		else
			MainGui.getController().showBridger();
	}

	@Override
	public void onVpnStatusChanged(VpnStatus status, int code) {
		// A warning reports a minor fault only; the button keeps its look.
		if (status == VpnStatus.Warning)
			return;
		String key = "BTN_CONNECTING";
		if (status == VpnStatus.Connected)
			key = "BTN_DISCONNECT";
		else if (status == VpnStatus.Disconnected)
			key = "BTN_CONNECT";
		else if (status == VpnStatus.Disconnecting)
			key = "BTN_DISCONNECTING";
		String text = res.getString(key);
		Platform.runLater(() -> {
			btnConnect.setText(text);
			btnConnect.getStyleClass().remove("connected");
			if (status == VpnStatus.Connected)
				btnConnect.getStyleClass().add("connected");
		});
	}

	@Override
	public void onVpnConnectPhases(VpnPhases phase) {
	}

	@Override
	public void onAppStatusChanged(String text) {
		Platform.runLater(() -> statusLabel.setText(text));
	}
}
