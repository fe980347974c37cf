/*
 * Builds cells for the host price list; each non-empty cell shows the box of a PurchaseItem made
 * from its SalesHostItem and passes selection changes on to it.
 */
package com.lorvezo.vpn.ui.plan.host;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

/**
 * 套餐价格选择
 */
public class PriceListCell implements Callback<ListView<SalesHostItem>, ListCell<SalesHostItem>> {

	private static class ItemCell extends ListCell<SalesHostItem> {
		private PurchaseItem data;

		public ItemCell() {}

		@Override
		protected void updateItem(SalesHostItem item, boolean empty) {
			super.updateItem(item, empty);
			if (empty || item == null) {
				setGraphic(null);
			} else {
				// A new PurchaseItem is made on each update, so later selection changes reach the
				// box that is currently shown.
				data = new PurchaseItem(item);
				setGraphic(data.getBox());
			}
		}

		@Override
		public void updateSelected(boolean selected) {
			super.updateSelected(selected);
			data.updateSelected(selected);
		}
	}

	@Override
	public ListCell<SalesHostItem> call(ListView<SalesHostItem> param) {
		return new ItemCell();
	}
}
