/*
 * Supplies cell factories for a table of private host offers. There are three text columns that
 * differ only in alignment, and an action column whose buy link passes the row's host to
 * PlanControl.purchaseHost. Text cells show item.toString() and are cleared on empty rows. The
 * action cell builds a new link on each non-empty update and drops its graphic otherwise.
 */
package com.lorvezo.vpn.ui.plan.host;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.entity.SalesPriHost;
import com.lorvezo.vpn.ui.plan.PlanControl;

import java.util.ResourceBundle;

import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class HostTabCell {

	private static class Alignment implements Callback<TableColumn<SalesPriHost, Object>, TableCell<SalesPriHost, Object>> {
		/**
		 * The constructor always overwrites this value: Location and Desc pass CENTER_LEFT, and
		 * Price passes CENTER.
		 */
		private Pos pos = Pos.CENTER_LEFT;

		public Alignment(Pos pos) {
			this.pos = pos;
		}

		@Override
		public TableCell<SalesPriHost, Object> call(TableColumn<SalesPriHost, Object> column) {
			TableCell<SalesPriHost, Object> cell = new TableCell<SalesPriHost, Object>() {
				@Override
				protected void updateItem(Object item, boolean empty) {
					super.updateItem(item, empty);
					// Cells are reused across rows, so empty or null rows must clear the text left
					// by the previous row.
					if (empty || item == null) {
						setText(null);
					} else {
						setText(item.toString());
					}
				}
			};
			cell.setAlignment(pos);
			return cell;
		}
	}

	public static class Location extends Alignment {

		public Location() {
			super(Pos.CENTER_LEFT);
		}
	}

	public static class Desc extends Alignment {

		public Desc() {
			super(Pos.CENTER_LEFT);
		}
	}

	public static class Price extends Alignment {

		public Price() {
			super(Pos.CENTER);
		}
	}

	public static class Action implements Callback<TableColumn<SalesPriHost, SalesPriHost>, TableCell<SalesPriHost, SalesPriHost>> {

		@Override
		public TableCell<SalesPriHost, SalesPriHost> call(TableColumn<SalesPriHost, SalesPriHost> param) {
			TableCell<SalesPriHost, SalesPriHost> cell = new TableCell<SalesPriHost, SalesPriHost>() {
				@Override
				protected void updateItem(SalesPriHost item, boolean empty) {
					super.updateItem(item, empty);
					if (!empty && item != null) {
						Hyperlink hyperlink = new Hyperlink();
						ResourceBundle res = Main.getResources();
						hyperlink.setText(res.getString("BUY"));
						// The handler captures this update's item, so when a cell is reused its
						// new link buys the row it now shows.
						hyperlink.setOnAction(e -> {
							PlanControl.purchaseHost(item);
						});
						setGraphic(hyperlink);
					} else {
						setGraphic(null);
					}
				}
			};
			cell.setAlignment(Pos.CENTER);
			return cell;
		}
	}
}
