/*
 * Cell factories for tables whose rows are NodeBase items, plugged in per column. Name shows the
 * column's text together with a flag image that NodeListCell.getFlag looks up from the row's node
 * code. Delay and Load turn the column's number into centred text. Every cell clears its content
 * when it becomes empty, because JavaFX reuses cells for other rows while scrolling.
 */
package com.lorvezo.vpn.ui.node;

import com.lorvezo.vpn.rmi.resp.ServiceListResp;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

/**
 * Cell factories of the node tables (NODE tab and BridgeSelector).
 */
public class NodeTabCell {

	/**
	 * Node name with the flag of the row's node.
	 */
	public static class Name implements Callback<TableColumn<ServiceListResp.NodeBase, String>, TableCell<ServiceListResp.NodeBase, String>> {
		@Override
		public TableCell<ServiceListResp.NodeBase, String> call(TableColumn<ServiceListResp.NodeBase, String> column) {
			return new TableCell<ServiceListResp.NodeBase, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					// The flag depends on the row's item, not on this column's value, so the node
					// is fetched through the table row. The row can be null before the cell is
					// attached to one.
					ServiceListResp.NodeBase node = getTableRow() == null ? null : getTableRow().getItem();
					// A reused cell that now has no row item must drop both its text and its flag,
					// or it would keep showing the previous row.
					if (empty || node == null) {
						setText(null);
						setGraphic(null);
						return;
					}
					setText(item);
					setGraphic(new ImageView(NodeListCell.getFlag(node.getCode())));
				}
			};
		}
	}

	/**
	 * Delay in ms; a value below 1 is not measured yet.
	 */
	public static class Delay implements Callback<TableColumn<ServiceListResp.NodeBase, Number>, TableCell<ServiceListResp.NodeBase, Number>> {
		@Override
		public TableCell<ServiceListResp.NodeBase, Number> call(TableColumn<ServiceListResp.NodeBase, Number> column) {
			TableCell<ServiceListResp.NodeBase, Number> cell = new TableCell<ServiceListResp.NodeBase, Number>() {
				@Override
				protected void updateItem(Number item, boolean empty) {
					super.updateItem(item, empty);
					// longValue truncates, so 0.7 counts as 0 and shows "-", while 42 shows "42
					// ms".
					if (empty || item == null)
						setText(null);
					else
						setText(item.longValue() < 1 ? "-" : item.longValue() + " ms");
				}
			};
			// Alignment is set once when the cell is created and holds for every item the cell
			// later shows.
			cell.setAlignment(Pos.CENTER);
			return cell;
		}
	}

	/**
	 * Load as a percentage; NodeBase keeps it as a fraction.
	 */
	public static class Load implements Callback<TableColumn<ServiceListResp.NodeBase, Number>, TableCell<ServiceListResp.NodeBase, Number>> {
		@Override
		public TableCell<ServiceListResp.NodeBase, Number> call(TableColumn<ServiceListResp.NodeBase, Number> column) {
			TableCell<ServiceListResp.NodeBase, Number> cell = new TableCell<ServiceListResp.NodeBase, Number>() {
				@Override
				protected void updateItem(Number item, boolean empty) {
					super.updateItem(item, empty);
					// Example: 0.456 becomes Math.round(45.6) = 46, shown as "46%"; a fraction
					// above 1 shows more than 100%.
					setText(empty || item == null ? null : Math.round(item.doubleValue() * 100) + "%");
				}
			};
			cell.setAlignment(Pos.CENTER);
			return cell;
		}
	}
}
