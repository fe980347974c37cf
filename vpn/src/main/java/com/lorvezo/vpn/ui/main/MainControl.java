/*
 * Maps an API or local error code to a prompt: the resource-bundle text plus a PromptData holding
 * button labels and, for codes the user can act on, an action flag. One instance, registered with
 * PromptNotifier in the static initializer, gets confirm and cancel clicks alike and passes the
 * clicked button's user data to doAction, which opens the matching dialog, tab, page or service
 * call. Because both callbacks use the same dispatch, only the user data on the button decides
 * what runs.
 */
package com.lorvezo.vpn.ui.main;

import com.lorvezo.vpn.Main;
import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.APICode;
import com.lorvezo.vpn.define.PromptData;
import com.lorvezo.vpn.entity.StringResult;
import com.lorvezo.vpn.service.AuthenService;
import com.lorvezo.vpn.service.NodeService;
import com.lorvezo.vpn.ui.BindPhoneDlg;
import com.lorvezo.vpn.ui.CheckUpgrade;
import com.lorvezo.vpn.ui.DownloadDlg;
import com.lorvezo.vpn.ui.MainController;
import com.lorvezo.vpn.ui.SetProxyHelp;
import com.lorvezo.vpn.ui.event.PromptListener;
import com.lorvezo.vpn.ui.event.PromptNotifier;
import com.lorvezo.vpn.utils.AppUtil;

import java.util.ResourceBundle;

import javafx.scene.control.Button;
import javafx.stage.Window;

/**
 * Turns a disconnect code into the prompt text and buttons that MainBottom shows, and runs the
 * PromptData action of a prompt button when it is clicked.
 */
public class MainControl implements PromptListener {

	// Prompt buttons appear only after getPromptData, so its first call registers the handler.
	static {
		// A static block runs once per class loading, so this registers a single handler however
		// many times getPromptData is called.
		PromptNotifier.getInstance().addListener(new MainControl());
	}

	/**
	 * Codes that share a meaning share a prompt; e.g. BridgeExpired and UserHostExpire both give
	 * PROMPT_HOST_EXPIRED with a BTN_RECHARGE button flagged GoToRecharge, which doAction turns
	 * into showing the PLAN tab.
	 */
	public static StringResult<PromptData> getPromptData(int code) {
		switch (code) {
		case APICode.AuthFailed:
			return prompt("ALERT_AUTH_FAILED", "LOGIN_ACCOUNT", PromptData.GoToUserLogin);
		case APICode.AccountNotFound:
			return prompt("ALERT_ACCOUNT_NOT_FOUND", "LOGIN_ACCOUNT", PromptData.GoToUserLogin);
		case APICode.SessionNotFound:
			return prompt("NOT_LOGIN", "LOGIN_ACCOUNT", PromptData.GoToUserLogin);
		case APICode.AccountNotActive:
			return prompt("ACCOUNT_UNACTIVE", "BTN_ACTIVATE", PromptData.ActiveAccount);
		case APICode.AccountArrearage:
			return prompt("PROMPT_ARREARAGE", "BTN_RECHARGE", PromptData.GoToRecharge);
		case APICode.BridgeExpired:
		case APICode.UserHostExpire:
			return prompt("PROMPT_HOST_EXPIRED", "BTN_RECHARGE", PromptData.GoToRecharge);
		case APICode.AccountDisabled:
			return prompt("PROMPT_ACCOUNT_DISABLED", "BTN_SUPPORT", PromptData.GoToSupport);
		case APICode.PasswordInvalid:
			return prompt("PROMPT_PASSWORD_INVALID", "BTN_SET_PASSWORD", PromptData.SetPassword);
		case APICode.UnverifiedPhone:
			return prompt("PROMPT_BIND_PHONE", "BIND_MOBILE", PromptData.GoToBindPhone);
		case APICode.AppNotSupport:
		// An unsupported app and a required upgrade both offer CHECK_VERSION, which doAction runs
		// as CheckUpgrade.showAndWait.
		case APICode.UpgradeVersion:
			return prompt("FORCE_UPGRADE", "CHECK_VERSION", PromptData.CheckUpdate);
		// Maintenance, overload and missing-node codes all offer BTN_REFRESH_NODES, whose
		// LoadNetNode flag makes doAction reload the node list through NodeService.
		case APICode.ServerMaintain:
		case APICode.BridgeMaintain:
			return prompt("PROMPT_SERVER_MAINTAIN", "BTN_REFRESH_NODES", PromptData.LoadNetNode);
		case APICode.ServerOverload:
		case APICode.BridgeOverflow:
		case APICode.ServerBusy:
			return prompt("PROMPT_SERVER_BUSY", "BTN_REFRESH_NODES", PromptData.LoadNetNode);
		case APICode.BridgeNotFound:
		case APICode.RemoteIPInvalid:
		case APICode.TargetNotFound:
		case APICode.URCode_NodeNotAvailable:
			return prompt("PROMPT_NODE_NOT_FOUND", "BTN_REFRESH_NODES", PromptData.LoadNetNode);
		// Cases using the one-argument prompt, such as this one, show text with only a CONFRIM
		// button and no action flag.
		case APICode.SessionOccupied:
			return prompt("PROMPT_SESSION_OCCUPIED");
		case APICode.RemoteReqFailed:
		case APICode.RequestFailed:
		case APICode.ServerFailure:
			return prompt("REQUEST_FAILED");
		case APICode.RequestOverflow:
			return prompt("REQUEST_LIMITED");
		case APICode.Unavailable:
			return prompt("ERROR_CONNECT_FAIL");
		case APICode.URCode_LocalTimeSetup:
			return prompt("PROMPT_TIME_SETUP");
		case APICode.URCode_LocalTimeError:
			return prompt("PROMPT_TIME_ERROR");
		// Component codes pick the download flag by the component they name, e.g.
		// URCode_SocksNotExists gives DownloadSsp; doAction hands that flag unchanged to
		// DownloadDlg.
		case APICode.URCode_RunV2RayFailed:
		case APICode.URCode_V2RayNotExists:
		case APICode.URCode_CheckDataFailed:
			return prompt("PROMPT_COMPONENT", "BTN_DOWNLOAD", PromptData.DownloadV2y);
		case APICode.URCode_RunSocksFailed:
		case APICode.URCode_SocksNotExists:
			return prompt("PROMPT_COMPONENT", "BTN_DOWNLOAD", PromptData.DownloadSsp);
		case APICode.URCode_ProxyNotExists:
		case APICode.URCode_RunProxyFailed:
			return prompt("PROMPT_COMPONENT", "BTN_DOWNLOAD", PromptData.DownloadPxy);
		case APICode.URCode_Tun2sNotExists:
		case APICode.URCode_StartTunFailed:
			return prompt("PROMPT_COMPONENT", "BTN_DOWNLOAD", PromptData.DownloadT2s);
		case APICode.URCode_TapUnavailable:
			return prompt("PROMPT_TAP", "BTN_DOWNLOAD", PromptData.DownloadTap);
		case APICode.URCode_ProcessKilled:
			return prompt("PROMPT_PROCESS_KILLED");
		case APICode.URCode_SetProxyFailed:
			return prompt("PROMPT_SET_PROXY", "BTN_HOW_SET_PROXY", PromptData.HowSetProxy);
		case APICode.URCode_ReadDataFailed:
		case APICode.URCode_ParseDataFailed:
			return prompt("PARSE_DATA_ERROR");
		case APICode.URCode_NetUnavailable:
		case APICode.URCode_GatewayNotFound:
			return prompt("NETWORK_EXCEPTION");
		case APICode.URCode_VpnUnauthorized:
			return prompt("PROMPT_UNAUTHORIZED");
		default:
			ResourceBundle res = Main.getResources();
			// PROMPT_UNKNOWN is formatted with the code, so an unmapped value such as 9999 still
			// appears in the text, with only a CONFRIM button.
			String text = String.format(res.getString("PROMPT_UNKNOWN"), code);
			return new StringResult<>(text, new PromptData(res.getString("CONFRIM")));
		}
	}

	// An action button and a cancel button that only closes the prompt.
	private static StringResult<PromptData> prompt(String text, String ok, int okFlag) {
		ResourceBundle res = Main.getResources();
		// Every action prompt pairs the action label and flag with a CANCEL label for the second
		// button.
		PromptData data = new PromptData(res.getString(ok), okFlag, res.getString("CANCEL"));
		return new StringResult<>(res.getString(text), data);
	}

	// Only a button that closes the prompt.
	private static StringResult<PromptData> prompt(String text) {
		ResourceBundle res = Main.getResources();
		// The one-argument PromptData carries only the CONFRIM label.
		return new StringResult<>(res.getString(text), new PromptData(res.getString("CONFRIM")));
	}

	@Override
	public void onConfirmClicked(Button button) {
		doAction(button.getUserData());
	}

	@Override
	public void onCancelClicked(Button button) {
		// Cancel shares doAction with confirm, so a cancel button does something only if its user
		// data holds an action flag.
		doAction(button.getUserData());
	}

	/**
	 * Runs on the FX thread, where MainBottom fires the prompt buttons.
	 */
	private void doAction(Object flag) {
		// Null or non-Integer user data returns here without any action.
		if (!(flag instanceof Integer))
			return;
		// The main window is fetched once and used as the owner of each dialog opened below.
		Window parent = MainGui.getWindow();
		switch ((Integer) flag) {
		case PromptData.LoadNetNode:
			NodeService.getInstance().asyncLoad(true);
			break;
		case PromptData.HowSetProxy:
			new SetProxyHelp(parent).showAndWait();
			break;
		case PromptData.SetPassword:
			AuthenService.setPassword();
			break;
		case PromptData.GoToSupport:
			AppUtil.openUrl(Settings.Variable.supportSite);
			break;
		case PromptData.DownloadV2y:
		case PromptData.DownloadT2s:
		case PromptData.DownloadTap:
		case PromptData.DownloadSsp:
		case PromptData.DownloadPxy:
			// All five download flags share one dialog, which receives the flag itself.
			new DownloadDlg(parent, (Integer) flag).showAndWait();
			break;
		case PromptData.CheckUpdate:
			CheckUpgrade.showAndWait(parent);
			break;
		case PromptData.GoToRecharge:
			MainGui.getController().showTab(MainController.TabPane.PLAN);
			break;
		case PromptData.ActiveAccount:
			MainGui.getController().showActive();
			break;
		case PromptData.GoToBindPhone:
			new BindPhoneDlg(parent).showAndWait();
			break;
		case PromptData.GoToUserLogin:
			AuthenService.doLogin();
			break;
		default:
			break;
		}
	}
}
