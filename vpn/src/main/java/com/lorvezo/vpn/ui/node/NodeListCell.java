package com.lorvezo.vpn.ui.node;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.rmi.resp.ServiceListResp;
import com.lorvezo.vpn.utils.StringUtil;

import java.net.URL;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

/**
 * Server list cell: country flag and server name.
 */
public class NodeListCell implements Callback<ListView<ServiceListResp.Server>, ListCell<ServiceListResp.Server>> {

	/**
	 * Flag of an ISO code; a code without its own image gets NULL.png.
	 */
	static Image getFlag(String code) {
		// For example code "US" looks up /resources/image/flag/US.png on the classpath.
		URL url = NodeListCell.class.getResource("/resources/image/flag/" + code + ".png");
		if (url == null)
			url = NodeListCell.class.getResource("/resources/image/flag/NULL.png");
		// NULL.png must exist, or url stays null and this throws. A new Image is made on every
		// call.
		return new Image(url.toString());
	}

	@Override
	public ListCell<ServiceListResp.Server> call(ListView<ServiceListResp.Server> param) {
		return new ListCell<ServiceListResp.Server>() {
			@Override
			protected void updateItem(ServiceListResp.Server item, boolean empty) {
				super.updateItem(item, empty);
				// Reused cells must be cleared, or they keep the last server's name and flag.
				if (empty || item == null) {
					setText(null);
					setGraphic(null);
					return;
				}
				String name = item.name;
				// The private, traffic and bridge groups come without a name.
				if (StringUtil.isEmpty(name) && item.type != null)
					name = Main.getResources().getString("SERVER_" + item.type);
				setText(name);
				setGraphic(new ImageView(getFlag(item.code)));
			}
		};
	}
}
