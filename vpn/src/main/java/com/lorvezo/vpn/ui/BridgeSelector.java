/*
 * Shows a modal dialog where the user picks a bridge node to pair with a given destination node.
 * showAndWait stores the destination and starts a Timer that advances the progress bar. It shows
 * the destination's flag and name, and hands run() to the shared thread pool before blocking.
 * run() builds one list of BridgeNode copies per country plus a combined list placed first, fills
 * the list and table on the FX thread, then swaps the loading pane for the data pane and cancels
 * the timer. Clicking a country fills the table, and clicking a row records selectNode, which
 * getSelectedNode returns after the dialog closes.
 */
package com.lorvezo.vpn.ui;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.DialogResult;
import com.lorvezo.vpn.rmi.ServerPing;
import com.lorvezo.vpn.rmi.resp.ServiceListResp;
import com.lorvezo.vpn.service.NodeService;
import com.lorvezo.vpn.ui.base.DragStage;
import com.lorvezo.vpn.ui.node.NodeListCell;
import com.lorvezo.vpn.ui.node.NodeTabCell;
import com.lorvezo.vpn.utils.LogUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class BridgeSelector extends DragStage implements Runnable {
    /**
     * The layout path is built from the class's simple name, so the layout file must be
     * BridgeSelector.fxml under Settings.Constant.FXML_PATH.
     */
    private final String fxml = Settings.Constant.FXML_PATH + BridgeSelector.class.getSimpleName() + ".fxml";
    /**
     * Flag resource pattern where %s receives a node's code; for example, code "US" gives
     * "/resources/image/flag/US.png".
     */
    private final String flag = "/resources/image/flag/%s.png";
    @FXML
    private TableView tableView;
    @FXML
    private VBox loadBox;
    @FXML
    private VBox dataBox;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private ListView<ServiceListResp.Server> listView;
    @FXML
    private Button btnConfirm;
    @FXML
    private ImageView bridgeImage;
    @FXML
    private ImageView remoteImage;
    @FXML
    private Label bridgeLabel;
    @FXML
    private Label remoteLabel;
    @FXML
    private Label statusLabel;

    /**
     * Created in showAndWait and cancelled either by the progress task near the end of the bar or
     * by run() when loading ends.
     */
    private Timer timer;

    /**
     * Destination passed to showAndWait; run() uses its code to skip that country and its host id
     * for the remote delay query.
     */
    private ServiceListResp.NodeBase remoteNode;
    /**
     * Row last clicked in the table, null until then; the confirm button refuses to close while it
     * is null.
     */
    private ServiceListResp.NodeBase selectNode;

    public BridgeSelector(Window parent) {
        super(parent);
        URL url = this.getClass().getResource(fxml);
        FXMLLoader loader = new FXMLLoader(url);
        loader.setResources(Main.getResources());
        // With this object as controller, the loader fills the @FXML fields and calls initialize
        // during load(), so those fields are only usable after the constructor's load succeeds.
        loader.setController(this);

        setResizable(false);
        initModality(Modality.WINDOW_MODAL);
        initStyle(StageStyle.TRANSPARENT);
        try {
            Scene scene = new Scene(loader.load());
            scene.setFill(Color.TRANSPARENT);
            setScene(scene);
        } catch (IOException e) {
            LogUtil.e(e);
        }

        this.getIcons().add(MainGui.getLogoImage());
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        // Columns are addressed by position, so the layout must declare at least four columns in
        // the order name, delay, remote, load.
        ObservableList<TableColumn> columns = tableView.getColumns();

        // PropertyValueFactory reads the row property named by the string; for example, "delay" is
        // read through the row's getDelay() or delayProperty().
        columns.get(0).setCellValueFactory(new PropertyValueFactory("name"));
        columns.get(0).setCellFactory(new NodeTabCell.Name());

        columns.get(1).setCellValueFactory(new PropertyValueFactory("delay"));
        columns.get(1).setCellFactory(new NodeTabCell.Delay());

        columns.get(2).setCellValueFactory(new PropertyValueFactory("remote"));
        // The remote delay column reuses the Delay cell renderer, so both delay columns are drawn
        // the same way.
        columns.get(2).setCellFactory(new NodeTabCell.Delay());

        columns.get(3).setCellValueFactory(new PropertyValueFactory("load"));
        columns.get(3).setCellFactory(new NodeTabCell.Load());
    }

    /**
     * A null node returns without showing the dialog or starting the timer.
     */
    public void showAndWait(ServiceListResp.NodeBase node) {
        if (node == null) {
            return;
        }

        this.remoteNode = node;
        this.timer = new Timer();
        // Ticks every 200 ms starting now, and each tick adds 0.005. The bar would pass 0.99 after
        // about 198 ticks, roughly 40 seconds, unless run() finishes first.
        this.timer.schedule(task, 0, 200);

        progressBar.setProgress(0);

        String flagPath = String.format(this.flag, node.getCode());
        // The node's code must have a matching image under the flag directory for this lookup to
        // give a URL.
        flagPath = this.getClass().getResource(flagPath).toString();
        this.remoteImage.setImage(new Image(flagPath));
        this.remoteLabel.setText(remoteNode.getName());

        // Loading starts on the pool before super.showAndWait blocks; run() posts its UI changes
        // through Platform.runLater, so they appear while the dialog is open.
        Settings.Variable.threadPool.execute(this);
        super.showAndWait();
    }

    @FXML
    private void onAction(ActionEvent event) {
        // Only the confirm button is handled here; other sources routed to this handler do
        // nothing.
        if (event.getSource() == btnConfirm) {
            if (selectNode != null) {
                this.finish = DialogResult.CONFIRM;
                this.close();
            } else {
                String title = res.getString("NOT_SELECT_BRIDGE_TITLE");
                String message = res.getString("NOT_SELECT_BRIDGE_TEXT");
                // The error box is owned by the parent window, not by this dialog.
                MessageBox dialog = new MessageBox(parent, title);
                dialog.setCancelVisible(false);
                dialog.showAndWait(message, Alert.AlertType.ERROR);
            }
        }
    }

    @FXML
    private void onMouseClicked(MouseEvent event) {
        // A country click replaces the table rows with that server's nodes, but leaves selectNode
        // and the bridge flag unchanged.
        if (event.getSource() == listView) {
            setTableView(listView.getSelectionModel().getSelectedItem());
        } else if (event.getSource() == tableView) {
            TableView.TableViewSelectionModel<?> selectionModel = tableView.getSelectionModel();
            // The double click below confirms only after the selection has been recorded, and,
            // like the confirm button, only with a node selected.
            this.selectNode = (ServiceListResp.NodeBase)selectionModel.getSelectedItem();
            setSelectedNode(this.selectNode);
            // A single click only records the row; a double click on a row also closes with
            // CONFIRM.
            if(event.getClickCount() <= 1 || this.selectNode == null){
                return;
            }

            this.finish = DialogResult.CONFIRM;
            this.close();
        }
    }

    /**
     * This runs on the Timer thread and posts each step of the progress bar to the FX thread.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            Platform.runLater(() -> {
                // Runs on the FX thread, as do run()'s setProgress(100) calls. Once progress is
                // 100, the next tick computes 100.005, which is above 0.99, and cancels the timer.
                double pos = progressBar.getProgress() + 0.005;
                if (pos > 0.99) {
                    timer.cancel();
                    return;
                }

                progressBar.setProgress(pos);
            });
        }
    };

    private void setTableView(ServiceListResp.Server server) {
        // A null server or one with no nodes clears the table.
        if (server == null || server.node.size() < 1) {
            this.tableView.setItems(null);
        } else {
            this.tableView.setItems(FXCollections.observableArrayList(server.node));
        }
    }

    private void setSelectedNode(ServiceListResp.NodeBase node){
        // A node without a code leaves the bridge flag and label as they were.
        if(node == null || node.getCode() == null){
            return;
        }

        // The image is loaded on the pool, and only the setImage and setText calls are posted to
        // the FX thread.
        Settings.Variable.threadPool.execute(()->{
            String flagPath = String.format(this.flag, node.getCode());
            flagPath = this.getClass().getResource(flagPath).toString();
            Image image = new Image(flagPath);

            Platform.runLater(()->{
                this.bridgeImage.setImage(image);
                this.bridgeLabel.setText(node.getName());
            });
        });
    }

    /**
     * Returns the last clicked row whatever the dialog result, so callers should check the result
     * before using it.
     */
    public ServiceListResp.NodeBase getSelectedNode(){
        return selectNode;
    }

    /**
     * Posts the text to the FX thread so that run() can call it from the pool.
     */
    private void setStatusText(final String text){
        Platform.runLater(()->{
            statusLabel.setText(text);
        });
    }

    private void showPane(Pane pane, boolean visible){
        Platform.runLater(()->{
            pane.setVisible(visible);
        });
    }

    /**
     * Background loader that copies each public server except the destination's own country into
     * BridgeNode rows. It pings nodes that lack a plausible delay and then asks the destination host
     * for its delay to each node.
     */
    @Override
    public void run() {
        NodeService nodeService = NodeService.getInstance();

        List<ServiceListResp.Server> pubList = null;
        if (nodeService.getResult() != null) {
            pubList = nodeService.getResult().publicServer;
        }
        // If the public list is missing or empty, the bar is filled, a failure status is shown and
        // the timer is stopped. The loading pane stays visible and the list and table get no
        // items.
        if (pubList == null || pubList.size() < 1) {
            Platform.runLater(() -> progressBar.setProgress(100));
            setStatusText(res.getString("LOAD_SERVER_FAILED"));
            timer.cancel();
            return;
        }

        String allNodeText = res.getString("ALL_Node");
        // Combined entry with code "ALL" that receives every copied node from every country and is
        // inserted first in the list.
        ServiceListResp.Server allServer = new ServiceListResp.Server(allNodeText, "ALL");
        List<ServiceListResp.Server> servers = new ArrayList<>();
        // Concurrent map because the pool tasks below write to it at once; keyed by host id, so
        // each host id keeps the ping host written last.
        Map<String, String> pingMap = new ConcurrentHashMap<>();

        for (ServiceListResp.Server server : pubList) {
            // Servers in the destination's own country are skipped, so the bridge cannot be paired
            // with a node in the same country.
            if (server.node.size() < 1 || this.remoteNode.getCode().equalsIgnoreCase(server.code)) {
                continue;
            }

            // Only the descriptive fields are copied; the node list of the copy is filled by the
            // tasks below.
            ServiceListResp.Server bridgeServer = new ServiceListResp.Server();
            bridgeServer.code = server.code;
            bridgeServer.name = server.name;
            bridgeServer.type = server.type;
            bridgeServer.index = server.index;

            int size = server.node.size();
            // One count per node; the await below holds this thread until every node of this
            // country is copied, before moving to the next country.
            CountDownLatch count = new CountDownLatch(size);

            server.node.forEach(nodeBase -> {
                ServiceListResp.PublicNode node = (ServiceListResp.PublicNode) nodeBase;
                Settings.Variable.threadPool.execute(()->{
                    ServiceListResp.BridgeNode copyNode = new ServiceListResp.BridgeNode();
                    // Load is scaled by 100; for example, 0.42 becomes 42.0.
                    copyNode.setLoad(node.getLoad() * 100D);
                    copyNode.setName(node.getName());
                    copyNode.setType(node.getType());
                    copyNode.setCode(node.getCode());
                    copyNode.setIndex(node.getIndex());
                    copyNode.setHostId(node.getHostId());
                    copyNode.setPingHost(node.getPingHost());
                    copyNode.setPingPort(node.getPingPort());
                    long delay = node.getDelay();
                    // A delay outside 1..300 is measured again with nodeService.ping and written
                    // back to the source node, so a later opening reuses it. For example, 0 or 450
                    // triggers a ping, while 120 is kept.
                    if(delay < 1 || delay > 300){
                        delay = nodeService.ping(node);
                        node.setDelay(delay);
                    }
                    copyNode.setDelay(delay);

                    // Rows are appended as tasks complete, so their order can differ from the
                    // source order.
                    bridgeServer.node.add(copyNode);
                    allServer.node.add(copyNode);
                    pingMap.put(node.getHostId(), node.getPingHost());
                    // If a task throws before this line, the await below ends only through its
                    // one-minute timeout.
                    count.countDown();
                });
            });

            try {
                // The await result is not checked; after a timeout, the country is still added
                // with whatever nodes were copied by then.
                count.await(1, TimeUnit.MINUTES);
            } catch (Exception e){
                LogUtil.e(e);
            }

            servers.add(bridgeServer);
        }

        // Ask the destination host for its delay to every other node
        ServerPing serverPing = new ServerPing();
        String hosts = getHosts(pingMap);
        String hostId = this.remoteNode.getHostId();
        // The query runs on this background thread and blocks until doSubmit returns.
        boolean bRet = serverPing.doSubmit(hostId, hosts);
        Map<String, Long> resp = serverPing.getResult();
        // If the query fails or returns nothing, the remote delays stay unset.
        if(bRet && resp != null && resp.size() > 0){
            for(ServiceListResp.NodeBase nodeBase: allServer.node){
                ServiceListResp.BridgeNode node = (ServiceListResp.BridgeNode)nodeBase;
                for(Map.Entry<String,Long> entry: resp.entrySet()){
                    // Matching is by ping host, so nodes that share a ping host get the same
                    // remote delay, and the first matching entry wins.
                    if(node.getPingHost().equals(entry.getKey())){
                        node.setRemote(entry.getValue());
                        break;
                    }
                }
            }
        }

        // The combined entry goes to index 0, ahead of the per-country lists, which keep pubList
        // order minus skipped countries.
        servers.add(0, allServer);


        Platform.runLater(() -> {
            setTableView(allServer);
            listView.setItems(FXCollections.observableList(servers));
            listView.setCellFactory(new NodeListCell());
        });

        // The runLater calls are queued in order, so the list and table are filled before the
        // panes switch.
        Platform.runLater(() -> progressBar.setProgress(100));
        showPane(dataBox, true);
        showPane(loadBox, false);
        timer.cancel();
    }

    /**
     * Builds a space-separated list of unique ping hosts, for example "a.example b.example". The
     * duplicate check matches whole hosts only.
     */
    private String getHosts(Map<String, String> pingMap) {
        StringBuilder builder = new StringBuilder();
        // Hosts appear in the map's iteration order, not in the order they were added.
        pingMap.forEach((key, value) -> {
            // A leading space is added so the first host matches too; for example, builder "a b "
            // becomes " a b ", which contains " a " but not " ab ".
            if ((" " + builder).contains(" " + value + " ")) {
                return;
            }
            builder.append(value).append(" ");
        });

        // trim drops the trailing space; an empty map gives an empty string.
        return builder.toString().trim();
    }
}
