/*
 * Registers with GetMobileNotifier when the FXML view initializes; each GetMobileResp then builds
 * the QR image on the calling thread and applies the links and image on the FX thread. Each
 * hyperlink keeps its address as user data, which onAction opens on click.
 */
package com.lorvezo.vpn.ui.mobi;

import com.lorvezo.vpn.event.GetMobileListener;
import com.lorvezo.vpn.event.GetMobileNotifier;
import com.lorvezo.vpn.rmi.resp.GetMobileResp;
import com.lorvezo.vpn.ui.base.Accessible;
import com.lorvezo.vpn.utils.AppUtil;
import com.lorvezo.vpn.utils.QRCode;
import com.lorvezo.vpn.utils.StringUtil;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.ImageView;

/**
 * MOBI tab: download links of the mobile apps and a QR code of the mobile download address.
 */
public class MobiControl extends Accessible implements GetMobileListener {

	@FXML ImageView qrView;
	@FXML Hyperlink android;
	@FXML Hyperlink iphone;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);
		GetMobileNotifier.getInstance().addListener(this);
	}

	@Override
	public void onMobileLoaded(GetMobileResp resp) {
		// The 160 by 160 image is made before runLater; an empty qrcode leaves the previous image
		// showing.
		BufferedImage image = StringUtil.notEmpty(resp.qrcode) ? QRCode.generate(resp.qrcode, 160, 160) : null;
		Platform.runLater(() -> {
			// A link without an address stays hidden.
			android.setUserData(resp.android);
			android.setVisible(StringUtil.notEmpty(resp.android));
			iphone.setUserData(resp.iphone);
			iphone.setVisible(StringUtil.notEmpty(resp.iphone));
			if (image != null)
				qrView.setImage(SwingFXUtils.toFXImage(image, null));
		});
	}

	@FXML
	void onAction(ActionEvent event) {
		// The cast assumes this handler is wired only to the hyperlinks, whose user data is a
		// String.
		AppUtil.openUrl((String) ((Hyperlink) event.getSource()).getUserData());
	}
}
