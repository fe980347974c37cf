/*
 * List cells for PayChannel rows, each cell holding one RadioButton that it reuses for every item
 * it shows. The radio and the list selection are kept in step both ways. updateSelected copies the
 * list's selection into the radio. Clicking the radio selects that row and sends a ChannelData
 * with the cell's current item to ChannelNotifier.
 */
package com.lorvezo.vpn.ui.plan;

import com.lorvezo.vpn.entity.PayChannel;
import com.lorvezo.vpn.ui.event.radio.ChannelNotifier;

import java.net.URL;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

/**
 * Pay channel rows: a radio per channel, with the logo /resources/image/plan/{imgName}.png when
 * it exists.
 */
public class ChannelCell implements Callback<ListView<PayChannel>, ListCell<PayChannel>> {
	private static final String imageDir = "/resources/image/plan/";

	private static class RadioCell extends ListCell<PayChannel> {
		private RadioButton radio = new RadioButton();

		public RadioCell() {
			// getIndex and getItem are read when the click happens, so they refer to whatever item
			// the cell shows at that moment.
			radio.setOnAction(e -> {
				// The radio selects its row and tells the visible purchase panel.
				getListView().getSelectionModel().select(getIndex());
				ChannelNotifier.getInstance().notify(new ChannelData(getItem()));
			});
		}

		@Override
		protected void updateItem(PayChannel item, boolean empty) {
			super.updateItem(item, empty);
			if (empty || item == null) {
				setGraphic(null);
				return;
			}
			// A channel without a logo file gets a radio with no graphic instead of an error.
			URL url = getClass().getResource(imageDir + item.getImgName() + ".png");
			radio.setGraphic(url == null ? null : new ImageView(url.toString()));
			radio.setText(item.getPayName());
			// The radio keeps its state from the cell's previous item, so it is reset to this
			// cell's selection.
			radio.setSelected(isSelected());
			setGraphic(radio);
		}

		@Override
		public void updateSelected(boolean selected) {
			super.updateSelected(selected);
			radio.setSelected(selected);
		}
	}

	@Override
	public ListCell<PayChannel> call(ListView<PayChannel> param) {
		return new RadioCell();
	}
}
