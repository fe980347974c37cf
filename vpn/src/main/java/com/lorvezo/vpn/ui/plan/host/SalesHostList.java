/*
 * Shows the hosts for sale in a four-column table, and this VBox is both the FXML root and the
 * controller. initialize binds each column by its position to a row property and a HostTabCell
 * factory, then subscribes to SalesHostNotifier. When a response arrives with at least one host,
 * the rows are replaced on the FX application thread. A double-click on a selected row passes that
 * row to PlanControl.purchaseHost.
 */
package com.lorvezo.vpn.ui.plan.host;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.entity.SalesPriHost;
import com.lorvezo.vpn.event.SalesHostListener;
import com.lorvezo.vpn.event.SalesHostNotifier;
import com.lorvezo.vpn.rmi.resp.GetSalesHostResp;
import com.lorvezo.vpn.ui.plan.PlanControl;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public class SalesHostList extends VBox implements Initializable, SalesHostListener {
    private final String fxml = "/resources/layout/plan/" + SalesHostList.class.getSimpleName() + ".fxml";
    /**
     * Field initializers run before the constructor body, so res is already set when it is handed
     * to the loader.
     */
    private ResourceBundle res = Main.getResources();

    public SalesHostList() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource(fxml));
        loader.setResources(res);
        // With setRoot(this), the loaded nodes attach to this VBox instead of a new root node.
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Columns are looked up by index, so the FXML column order must stay: location,
        // description, price, then action.
        ObservableList<TableColumn> list = tableView.getColumns();

        list.get(0).setCellValueFactory(new PropertyValueFactory("location"));
        list.get(0).setCellFactory(new HostTabCell.Location());

        list.get(1).setCellValueFactory(new PropertyValueFactory("desc"));
        list.get(1).setCellFactory(new HostTabCell.Desc());

        list.get(2).setCellValueFactory(new PropertyValueFactory("price"));
        list.get(2).setCellFactory(new HostTabCell.Price());

        // The "self" property gives the Action cell the whole row object rather than a single
        // field.
        list.get(3).setCellValueFactory(new PropertyValueFactory("self"));
        list.get(3).setCellFactory(new HostTabCell.Action());

        SalesHostNotifier.getInstance().addListener(this);
    }

    @FXML
    public void onMouseClicked(MouseEvent event) {
        if (event.getSource() == tableView) {
            // A single click only changes the selection, so it returns here. Only a double-click
            // goes on to a purchase.
            if (event.getClickCount() < 2) {
                return;
            }
            SalesPriHost item = getSelected();
            // A double-click on an empty area of the table has no selected row and is ignored.
            if (item == null) {
                return;
            }
            PlanControl.purchaseHost(item);
        }
    }

    public SalesPriHost getSelected() {
        TableView.TableViewSelectionModel<SalesPriHost> selection = tableView.getSelectionModel();
        if (selection == null) {
            return null;
        }
        return selection.getSelectedItem();
    }

    private void setTableItem(List<SalesPriHost> hosts) {
        // JavaFX requires changes to a shown table to run on the FX application thread.
        Platform.runLater(() -> {
            if (hosts == null || hosts.size() < 1) {
                tableView.setItems(null);
            } else {
                // The hosts are copied into a new observable list, so later changes to the source
                // list don't reach the table.
                tableView.setItems(FXCollections.observableArrayList(hosts));
            }
        });
    }

    @Override
    public void onSalesHostLoaded(GetSalesHostResp resp) {
        // A null response or one with no hosts leaves the current rows in place instead of
        // clearing the table.
        if (resp == null || resp.hosts.size() < 1) {
            return;
        }
        setTableItem(resp.hosts);
    }

    @FXML
    TableView tableView;
    @FXML
    TableColumn<?, ?> cloumnLoc;
    @FXML
    TableColumn<?, ?> columnDesc;
    @FXML
    TableColumn<?, ?> columnPrice;
    @FXML
    TableColumn<?, ?> columnAction;
}
