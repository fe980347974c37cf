package com.lorvezo.vpn.ui.node;

import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.event.NodeLoadListener;
import com.lorvezo.vpn.event.NodeLoadNotifier;
import com.lorvezo.vpn.event.NodePingListener;
import com.lorvezo.vpn.event.NodePingNotifier;
import com.lorvezo.vpn.rmi.resp.ServiceListResp;
import com.lorvezo.vpn.ui.base.Accessible;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyLongWrapper;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;

/**
 * NODE tab: the loaded servers on the left, the nodes of the chosen server with their delays on
 * the right; clicking a node makes it the one MAIN connects to.
 */
public class NodeControl extends Accessible implements NodeLoadListener, NodePingListener {

	@FXML ListView<ServiceListResp.Server> listView;
	@FXML TableView<ServiceListResp.NodeBase> tableView;
	@FXML TableColumn<ServiceListResp.NodeBase, String> columnName;
	@FXML TableColumn<ServiceListResp.NodeBase, Number> columnDelay;
	@FXML TableColumn<ServiceListResp.NodeBase, Number> columnLoad;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);

		listView.setCellFactory(new NodeListCell());
		columnName.setCellValueFactory(cell -> cell.getValue().nameProperty());
		columnName.setCellFactory(new NodeTabCell.Name());
		// Pings set the delay on pool threads, so the column takes a copy and is refreshed on the
		// FX thread when NodePingNotifier reports the node.
		columnDelay.setCellValueFactory(cell -> new ReadOnlyLongWrapper(cell.getValue().getDelay()));
		columnDelay.setCellFactory(new NodeTabCell.Delay());
		columnLoad.setCellValueFactory(cell -> cell.getValue().loadProperty());
		columnLoad.setCellFactory(new NodeTabCell.Load());

		NodeLoadNotifier.getInstance().addListener(this);
		NodePingNotifier.getInstance().addListener(this);
	}

	@Override
	public void onNodeLoaded(ServiceListResp resp) {
		// The fixed private, traffic and bridge groups are listed only when they have nodes.
		List<ServiceListResp.Server> servers = new ArrayList<>();
		// List.of rejects null elements, so all three fixed groups must be present, each with a
		// non-null node list; public servers are listed after them.
		for (ServiceListResp.Server server : List.of(resp.privateServer, resp.trafficServer, resp.bridgeServer)) {
			if (server.node.size() > 0)
				servers.add(server);
		}
		// A missing public list adds nothing.
		if (resp.publicServer != null)
			servers.addAll(resp.publicServer);

		// The list is built on the calling thread and handed whole to the FX thread.
		Platform.runLater(() -> {
			listView.setItems(FXCollections.observableList(servers));
			// With no servers nothing is selected, showNodes gets null and the table is cleared.
			listView.getSelectionModel().selectFirst();
			showNodes(listView.getSelectionModel().getSelectedItem());
		});
	}

	@Override
	public void onNodePinged(ServiceListResp.NodeBase node) {
		// The whole table is refreshed, which re-reads every visible delay through the copying
		// value factory.
		Platform.runLater(tableView::refresh);
	}

	private void showNodes(ServiceListResp.Server server) {
		// A null server clears the table rather than failing.
		tableView.setItems(server == null ? null : FXCollections.observableList(server.node));
	}

	@FXML
	void onMouseClicked(MouseEvent event) {
		// A server click re-shows its nodes; a node click with no selected row does nothing.
		if (event.getSource() == listView) {
			showNodes(listView.getSelectionModel().getSelectedItem());
		} else if (event.getSource() == tableView) {
			ServiceListResp.NodeBase node = tableView.getSelectionModel().getSelectedItem();
			if (node != null)
				MainGui.getController().setSelectedNode(node);
		}
	}
}
