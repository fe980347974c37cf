/*
 * Cell factory for PackageKind lists: each cell shows the kind's name and clears its text on empty
 * rows, so a reused cell keeps no stale name.
 */
package com.lorvezo.vpn.ui.plan;

import com.lorvezo.vpn.entity.PackageKind;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

/**
 * One row per kind, showing its name.
 */
public class KindListCell implements Callback<ListView<PackageKind>, ListCell<PackageKind>> {

	private static class KindCell extends ListCell<PackageKind> {

		@Override
		protected void updateItem(PackageKind item, boolean empty) {
			super.updateItem(item, empty);
			setText(empty || item == null ? null : item.getName());
		}
	}

	@Override
	public ListCell<PackageKind> call(ListView<PackageKind> param) {
		return new KindCell();
	}
}
