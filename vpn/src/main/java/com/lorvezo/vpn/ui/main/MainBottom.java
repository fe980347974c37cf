/*
 * Runs the bottom panel of the main view, switching among an idle pane, a connecting pane and a
 * prompt pane, and holding the route and proxy-mode radio groups. Connecting starts a Timer whose
 * ProgressTask creeps the bar forward, while onVpnConnectPhases jumps the bar to each phase's
 * start and advances five stage indicators. Connected and Disconnected stop the timer, lock or
 * unlock the radios and push a notification. Prompt and radio choices are broadcast through shared
 * notifiers; each instance skips its own events and mirrors those of others.
 */
package com.lorvezo.vpn.ui.main;

import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.core.VpnPhases;
import com.lorvezo.vpn.core.VpnService;
import com.lorvezo.vpn.core.VpnStatus;
import com.lorvezo.vpn.define.PromptData;
import com.lorvezo.vpn.entity.StringResult;
import com.lorvezo.vpn.event.VpnStatusListener;
import com.lorvezo.vpn.event.VpnStatusNotifier;
import com.lorvezo.vpn.rmi.resp.GetBillingResp;
import com.lorvezo.vpn.ui.MainController;
import com.lorvezo.vpn.ui.MessageBox;
import com.lorvezo.vpn.ui.base.Accessible;
import com.lorvezo.vpn.ui.base.ProgPlayer;
import com.lorvezo.vpn.ui.event.PromptListener;
import com.lorvezo.vpn.ui.event.PromptNotifier;
import com.lorvezo.vpn.ui.event.radio.ConnectListener;
import com.lorvezo.vpn.ui.event.radio.ConnectNotifier;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Timer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class MainBottom extends Accessible implements VpnStatusListener, ConnectListener, PromptListener {

	/**
	 * Each handler that switches panes shows one of these three and hides the other two.
	 */
	@FXML private AnchorPane unconnectedPane;
	@FXML private AnchorPane connectingPane;
	@FXML private AnchorPane promptInfoPane;
	
	@FXML private RadioButton rbOverseas;
	@FXML private RadioButton rbGlobal;
	@FXML private RadioButton rbProxy;
	@FXML private RadioButton rbDrive;
	
	@FXML private ToggleGroup routeSroup;
	@FXML private ToggleGroup proxySroup;
	
	/**
	 * One stage indicator per phase, Makeing through Routing in order, driven by
	 * onVpnConnectPhases.
	 */
	@FXML private ProgPlayer prog1;
	@FXML private ProgPlayer prog2;
	@FXML private ProgPlayer prog3;
	@FXML private ProgPlayer prog4;
	@FXML private ProgPlayer prog5;
	
	@FXML private Label promptInfo;	
	@FXML private Label progText;
	@FXML private ProgressBar progBar;
	
	@FXML private Button promptConfirm;
	@FXML private Button promptCancel;
	
	@FXML private Tooltip promptConfirmTip;
	@FXML private Tooltip promptCancelTip;
	
	@FXML private GridPane progGrid;
	@FXML private ImageView promptImage;
	@FXML private VBox promptBox;
	
	private ConnectNotifier rbNotifier;
	private PromptNotifier  pNotifier;
	
	/**
	 * lastStatus filters repeated status reports; lastPhases is written on the caller's thread and
	 * read by ProgressTask on the FX thread to choose the bar's ceiling.
	 */
	private VpnStatus lastStatus;
	private VpnPhases lastPhases;
	private Timer timer;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);

		// The drive-mode radio starts enabled; Connected disables all four radios and Disconnected
		// re-enables them.
		rbDrive.setDisable(false);

		VpnStatusNotifier.getInstance().addListener(this);
		pNotifier = PromptNotifier.getInstance();
		pNotifier.addListener(this);
		rbNotifier = ConnectNotifier.getInstance();
		rbNotifier.addListener(this);
	}
	
	/**
	 * 在当前连接阶段内缓慢推进进度条, 不超过该阶段的上限.
	 */
	private class ProgressTask extends java.util.TimerTask {
		@Override
		public void run() {
			// The bar is read and moved on the FX thread, as every other change to it is.
			Platform.runLater( ()->{
				if( lastPhases == null ) return;
				// Each tick adds 0.0025, and the phase caps the bar at the next phase's starting
				// value. At 200 ms per tick the bar needs 80 ticks, 16 seconds, to go from 0 to
				// Makeing's cap of 0.2, and it waits there until Authing arrives.
				progBar.setProgress(progBar.getProgress() + 0.0025 );
				switch (lastPhases) {
				case Makeing:
					if( progBar.getProgress() > 0.2 ) {
						progBar.setProgress(0.2);
					}
					break;
				case Authing:
					if( progBar.getProgress() > 0.4 ) {
						progBar.setProgress(0.4);
					}
					break;
				case Discuss:
					if( progBar.getProgress() > 0.6 ) {
						progBar.setProgress(0.6);
					}
					break;
				case Transit:
					if( progBar.getProgress() > 0.8 ) {
						progBar.setProgress(0.8);
					}
					break;
				case Routing:
					if( progBar.getProgress() > 1.0 ) {
						progBar.setProgress(1.0);
					}
					break;
				default:
					break;
				}
			});
		}
		/**
		 * Timer.cancel in the status handler does not call this method, so this reset runs only if
		 * the task itself is cancelled; Connecting clears the bar on its own.
		 */
		@Override
		public boolean cancel() {
			progBar.setProgress(0);
			return super.cancel();
		}
	}
	
	@Override
	public void onVpnStatusChanged(final VpnStatus status, final int code) {
		// Only a change of status passes, whatever the code. Disconnected with code 0 followed by
		// Disconnected with code 5 drops the second report, so no prompt is shown for it.
		if( status == lastStatus ) return;
		lastStatus = status;
		Platform.runLater( ()->{
			switch (status) {
			case Connecting:
			{
				// Cancelling the previous Timer ends its thread and task, so only one ProgressTask
				// ticks per attempt.
				if( timer != null )
					timer.cancel();
				timer = new Timer();
				long delay = 200;
				timer.scheduleAtFixedRate(new ProgressTask(), delay, delay);
				
				progBar.setProgress(0);
				prog1.stop();
				prog2.stop();
				prog3.stop();
				prog4.stop();
				prog5.stop();
				
				unconnectedPane 	.setVisible(false);
				connectingPane 		.setVisible(true);	
				promptInfoPane 		.setVisible(false);	
			}
				break;
				
			case Connected:
			{
				// The attempt is over, so its progress timer stops.
				if( timer != null )
					timer.cancel();
				rbOverseas	.setDisable(true);
				rbGlobal	.setDisable(true);
				rbProxy     .setDisable(true);
				rbDrive     .setDisable(true);

				unconnectedPane 	.setVisible(true);
				connectingPane 		.setVisible(false);	
				promptInfoPane 		.setVisible(false);	

				String title = res.getString("CONNECTED");
				String text ;
				if( rbGlobal.isSelected() ) {
					text = res.getString("INFO_PROXYALL_MODE");
				} else {
					text = res.getString("INFO_ALLOCATE_MODE");
				}
				MainGui.pushNotify(title, text);
			}
				break;
				
			case Disconnected:
			{
				if( timer != null )
					timer.cancel();
				// Code 0 returns to the idle pane. Any other code is mapped by
				// MainControl.getPromptData to a message and a button set for the prompt pane. The
				// notification is pushed in both cases.
				if( code == 0 ) {
					unconnectedPane 	.setVisible(true);
					connectingPane 		.setVisible(false);	
					promptInfoPane 		.setVisible(false);
				} else {
					StringResult<PromptData> result = MainControl.getPromptData(code);	
					showPrompt( result.value, result.result);					
				}
				String title = res.getString("DISCONNECTED");
				String text = res.getString("INFO_STOPPED_SPEED");
				MainGui.pushNotify(title, text);
				
				rbOverseas.setDisable(false);
				rbGlobal.setDisable(false);
				rbProxy.setDisable(false);
				rbDrive.setDisable(false);
			}
				break;
				
			case Warning:
			{
				LogUtil.d("Warning");
			}
				break;
				
			case Waiting:
			{
				// Code 1002 calls showPrompt() on the FX thread, which blocks in its dialog until
				// the user closes it.
				if( code == 1002 ) {
					this.showPrompt();
				}
			}
				break;
				
			default:
				break;
			}
		});
	}



	@Override
	public void onVpnConnectPhases(VpnPhases phase) {
		// Set before the runLater, so the next ProgressTask tick already applies the new phase's
		// ceiling.
		lastPhases = phase;
		Platform.runLater( ()->{
			switch (phase) {
			// Each phase sets the bar to the previous phase's ceiling, marks the prior indicator
			// done and plays its own. For example, Discuss jumps to 0.4, marks prog2 succeeded and
			// starts prog3, and ticks then creep toward 0.6.
			case Makeing:
				progBar.setProgress(0);
				prog1.play();
				break;
			case Authing:
				progBar.setProgress(0.2);
				prog1.setSucc();
				prog2.play();
				break;
			case Discuss:
				progBar.setProgress(0.4);
				prog2.setSucc();
				prog3.play();
				break;
			case Transit:
				progBar.setProgress(0.6);
				prog3.setSucc();
				prog4.play();
				break;
			case Routing:
				progBar.setProgress(0.8);
				prog4.setSucc();
				prog5.play();
				break;
			default:
				break;
			}
		});
	}

	@Override
	public void onConfirmClicked(Button button) {
		// A notification from this panel's own confirm button returns early, because onAction
		// already reset its panes. A confirm from another panel returns this one to the idle pane,
		// without going through runLater.
		if( button == promptConfirm )
			return;

		unconnectedPane 	.setVisible(true);
		connectingPane 		.setVisible(false);	
		promptInfoPane 		.setVisible(false);	
	}

	@Override
	public void onCancelClicked(Button button) {
		if( button == promptCancel )
			return;

		unconnectedPane 	.setVisible(true);
		connectingPane 		.setVisible(false);	
		promptInfoPane 		.setVisible(false);	
	}
	
	public void showPrompt(final String text, final PromptData info) {
		Platform.runLater( ()->{
			unconnectedPane 	.setVisible(false);
			connectingPane 		.setVisible(false);	
			// A missing PromptData or label hides the matching button; the flag stored as user
			// data goes with the button to listeners that receive it through the notifier.
			if( info != null && info.ok != null ) {
				promptConfirm		.setVisible(true);
				promptConfirm		.setText(info.ok);
				promptConfirmTip	.setText(info.ok);
				promptConfirm		.setUserData(info.okFlag);
			} else {
				promptConfirm		.setVisible(false);
			}
			if( info != null && info.cancel != null ) {
				promptCancel	    .setVisible(true);
				promptCancel		.setText(info.cancel);
				promptCancelTip		.setText(info.cancel);
				promptCancel		.setUserData(info.cancelFlag);
			} else {
				promptCancel	    .setVisible(false);								
			}
			if( info != null && info.image != null ) {
				promptImage.setImage(info.image);
			}
			promptInfo			.setText(text);
			promptInfoPane 		.setVisible(true);	
		});
	}

	/**
	 * Builds the reminder from INFO_BALANCE_REMIND. Billing type 1 fills in remaining traffic,
	 * type 2 remaining whole days, and any other type shows the template unformatted. The user's
	 * answer then decides between stopping and continuing.
	 */
	public void showPrompt() {
		String strMessage = res.getString("INFO_BALANCE_REMIND");
		if( Settings.Variable.billingType == 1 ) {
			String strTraffic =  res.getString("INFO_REMAIN_TRAFFIC");
			if( Settings.Variable.residual != null ){
				String traffic = StringUtil.trafficFormat( Settings.Variable.residual.traffic );
				strTraffic = String.format(strTraffic, traffic);					
			}
			strMessage = String.format(strMessage, strTraffic, "");
		} else if( Settings.Variable.billingType == 2 ) {
			String strDuration = res.getString("INFO_REMAIN_DURATION");
			if( Settings.Variable.residual != null ) {
				GetBillingResp resp = Settings.Variable.residual;
				// Integer division truncates and negatives clamp to 0: 200000 seconds gives 2
				// days, and -50 gives 0.
				long days = Math.max( resp.duration/(24*3600L), 0L );
				String strDay = String.format(res.getString("DAY"),  days) ;
				strDuration = String.format(strDuration, strDay);
			}
			strMessage = String.format(strMessage, strDuration, "");
		}
		MessageBox msgDlg = new MessageBox(MainGui.getWindow());
		msgDlg.setWindowTitle(res.getString("WARM_PROMPT"));
		msgDlg.showAndWait( strMessage, Alert.AlertType.INFORMATION );
		// A finish value of 1 opens the plan tab and stops the VPN; every other value calls make.
		if( msgDlg.getFinish() == 1 )
		{
			MainGui.getController().showTab(MainController.TabPane.PLAN);
			VpnService.getInstance().stop();
		} else {
			VpnService.getInstance().make();
		}
	}

	
	@FXML
    void onAction(ActionEvent event) {
    	if( event.getSource() == promptConfirm ) {
    		unconnectedPane 	.setVisible(true);
    		connectingPane 		.setVisible(false);	
    		promptInfoPane 		.setVisible(false);	
    		pNotifier.notifyConfirm(promptConfirm);
    	} else if( event.getSource() == promptCancel ) {
    		unconnectedPane 	.setVisible(true);
    		connectingPane 		.setVisible(false);	
    		promptInfoPane 		.setVisible(false);	
    		pNotifier.notifyCancel(promptCancel);
    	} else if( event.getSource() == rbOverseas ) {
    		// Each radio writes its choice to Settings first, then broadcasts with its own group,
    		// so this instance skips the echo and other instances mirror it.
    		Settings.Variable.isGlobalProxy = false;
    		rbNotifier.notifyRoute( routeSroup, false );
    	} else if( event.getSource() == rbGlobal ) {
    		Settings.Variable.isGlobalProxy = true;
    		rbNotifier.notifyRoute( routeSroup, true );
    	} else if( event.getSource() == rbProxy ) {
    		Settings.Variable.isDriveMode = false;
    		rbNotifier.notifyDrive( proxySroup, false );
    	} else if( event.getSource() == rbDrive ) {
    		Settings.Variable.isDriveMode = true;
    		rbNotifier.notifyDrive( proxySroup, true );
    	}
    }

	@Override
	public void onRouteChanged(ToggleGroup group, boolean global) {
		// selectToggle changes the selection without firing onAction, so mirroring another
		// instance's choice does not broadcast again.
		if( group == routeSroup )
			return ;
		if( global ) { 
			routeSroup.selectToggle(rbGlobal);
		} else {
			routeSroup.selectToggle(rbOverseas);
		}
	}

	@Override
	public void onDriveChanged(ToggleGroup group, boolean drive ) {
		if( group == proxySroup )
			return ;
		if( drive ) { 
			proxySroup.selectToggle(rbDrive);
		} else {
			proxySroup.selectToggle(rbProxy);
			
		}
	}
}
