package com.lorvezo.vpn.ui.help;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.utils.StringUtil;

import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;

/**
 * HELP tab: the support site in a web view, or a short help text when the profile gave none.
 * The content is made the first time the tab is shown.
 */
public class Knowledge extends StackPane {

	public void showAndLoad() {
		setVisible(true);
		// Once content exists, later calls only show the pane, so the page is not loaded again.
		if (!getChildren().isEmpty())
			return;

		String site = Settings.Variable.supportSite;
		// An empty or missing site falls back to the local help text.
		if (StringUtil.isEmpty(site)) {
			Label label = new Label(Main.getResources().getString("HELP_TEXT"));
			label.setWrapText(true);
			getChildren().add(label);
		} else {
			WebView webView = new WebView();
			webView.getEngine().load(site);
			getChildren().add(webView);
		}
	}
}
