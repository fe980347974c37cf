/*
 * Drives a grid of six feature buttons. One shared onAction handler dispatches on the event
 * source: it opens an in-app browser on an address-lookup page, an external speed-test page, a
 * share dialog, the plan tab or a find-password dialog, a password setup call, or a phone-binding
 * dialog. The hover handlers restyle whichever button raised the event. After base initialization
 * the controller registers with AppReviewNotifier. When review mode switches on, the fourth slot
 * is relabelled and given a new icon for finding a password. This matches onAction, which checks
 * the same Settings flag at click time.
 */
package com.lorvezo.vpn.ui.main;

import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.event.AppReviewListener;
import com.lorvezo.vpn.event.AppReviewNotifier;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.ui.AppShareDlg;
import com.lorvezo.vpn.ui.BindPhoneDlg;
import com.lorvezo.vpn.ui.FindPasswdDlg;
import com.lorvezo.vpn.ui.MainController;
import com.lorvezo.vpn.ui.WebBrowser;
import com.lorvezo.vpn.ui.base.Accessible;
import com.lorvezo.vpn.utils.AppUtil;
import com.lorvezo.vpn.utils.LogUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

public class GridFeatures extends Accessible implements AppReviewListener {

	@FXML Label     lableApps;
	@FXML Hyperlink linkMore ;
	@FXML GridPane  gridApps;

	@FXML Button appButton1;
	@FXML Button appButton2;
	@FXML Button appButton3;
	@FXML Button appButton4;
	@FXML Button appButton5;
	@FXML Button appButton6;

	@FXML ImageView imageView1;	
	@FXML ImageView imageView2;	
	@FXML ImageView imageView3;	
	@FXML ImageView imageView4;
	@FXML ImageView imageView5;	
	@FXML ImageView imageView6;	

	@FXML Label appLabel1;	
	@FXML Label appLabel2;	
	@FXML Label appLabel3;
	@FXML Label appLabel4;	
	@FXML Label appLabel5;
	@FXML Label appLabel6;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);

		AppReviewNotifier.getInstance().addListener(this);
	}

	@FXML
	void onAction(ActionEvent e) {
		// The main window owns every dialog and browser opened below.
		Window parent = MainGui.getWindow();
		if( e.getSource() == appButton1 ) {
			String strTitle = res.getString("MY_IP_ADDR");
			WebBrowser webBrowser = new WebBrowser(parent);
			webBrowser.setWindowTitle(strTitle);
			webBrowser.setWindowSize(400,600);
			webBrowser.setUserAgent("AppleWebKit/534.30");
			// The ISO code picks between two lookup pages; any value other than exactly CN, null
			// included, takes the second.
			if( "CN".equals(Settings.Variable.isoCode) ) {
				webBrowser.showAndWait("https://ip.skk.moe");
			} else {
				webBrowser.showAndWait("https://ip.sb");
			}
		} else if( e.getSource() == appButton2 ) {
			AppUtil.openUrl("https://fast.com");
		} else if( e.getSource() == appButton3 ) {
			new AppShareDlg(parent).showAndWait();
		} else if( e.getSource() == appButton4 ) {
			// The flag is read on each click, so this branch follows the review state even before
			// onReviewChanged has updated the label.
			if( Settings.Variable.isReview ) {
				new FindPasswdDlg(parent).showAndWait();
			} else {
				MainGui.getController().showTab(MainController.TabPane.PLAN);
			}
		} else if( e.getSource() == appButton5 ) {
			AuthenService.setPassword();
		} else if( e.getSource() == appButton6 ) {
			new BindPhoneDlg(parent).showAndWait();
		} else if( e.getSource() == linkMore ) {
		}
	}
	
	@FXML
	void onMouseEntered(MouseEvent e) {
		// An empty inline style drops the override set on exit, so the stylesheet's look shows
		// while hovering; onMouseExited puts the transparent background back.
		String strStyle = "";
		if( e.getSource() == appButton1 ) {
			appButton1.setStyle(strStyle);
		} else if( e.getSource() == appButton2 ) {
			appButton2.setStyle(strStyle);
		} else if( e.getSource() == appButton3 ) {
			appButton3.setStyle(strStyle);
		} else if( e.getSource() == appButton4 ) {
			appButton4.setStyle(strStyle);
		} else if( e.getSource() == appButton5 ) {
			appButton5.setStyle(strStyle);
		} else if( e.getSource() == appButton6 ) {
			appButton6.setStyle(strStyle);
		}
	}
	
	@FXML
	void onMouseExited(MouseEvent e) {
		String strStyle = "-fx-background-color: transparent;";
		if( e.getSource() == appButton1 ) {
			appButton1.setStyle(strStyle);
		} else if( e.getSource() == appButton2 ) {
			appButton2.setStyle(strStyle);
		} else if( e.getSource() == appButton3 ) {
			appButton3.setStyle(strStyle);
		} else if( e.getSource() == appButton4 ) {
			appButton4.setStyle(strStyle);
		} else if( e.getSource() == appButton5 ) {
			appButton5.setStyle(strStyle);
		} else if( e.getSource() == appButton6 ) {
			appButton6.setStyle(strStyle);
		}
	}
	
	@Override
	public void onReviewChanged(boolean isReview) {
		// Only a switch into review mode is handled; false leaves the fourth slot as it is, so the
		// change is never reverted here.
		if( ! isReview ) return;
		Platform.runLater( ()->{
			appLabel4.setText(res.getString("FIND_PASSWORD"));
			String strImage = "/resources/image/apps/Locker.png";
			// If the icon resource is missing, getResource returns null and toString throws; the
			// exception is logged, leaving the new label with the old image.
			try {
				URL url = getClass().getResource(strImage);
				imageView4.setImage(new Image(url.toString()));
			} catch (Exception e) {
				LogUtil.e(e.getMessage());
			}
		});
	}
}
