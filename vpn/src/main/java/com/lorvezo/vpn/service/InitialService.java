/*
 * Drives application startup. init fills the shared Settings.Variable state from local config, the
 * SQLite store and the account service. load then runs the networked phase on the shared thread
 * pool: it refreshes the remote profile when that profile is over seven days old and pings the web
 * servers to keep only the ones that respond and to compare the app version. That phase ends in
 * onInitialized, hands an upgrade to the update notifier, or exits through MainGui. Timestamps
 * kept in ConfigService decide which network calls are skipped.
 */
package com.lorvezo.vpn.service;

import com.lorvezo.vpn.MainGui;
import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.core.VpnService;
import com.lorvezo.vpn.define.Platform;
import com.lorvezo.vpn.entity.BooleanResult;
import com.lorvezo.vpn.entity.IntegerResult;
import com.lorvezo.vpn.entity.MailServer;
import com.lorvezo.vpn.entity.WebDomain;
import com.lorvezo.vpn.entity.WebServer;
import com.lorvezo.vpn.event.AppReviewNotifier;
import com.lorvezo.vpn.event.AppStatusNotifier;
import com.lorvezo.vpn.event.AppUpdateNotifier;
import com.lorvezo.vpn.event.GetMobileNotifier;
import com.lorvezo.vpn.event.GetPackageNotifier;
import com.lorvezo.vpn.event.SalesHostNotifier;
import com.lorvezo.vpn.rmi.GetLocation;
import com.lorvezo.vpn.rmi.GetMobile;
import com.lorvezo.vpn.rmi.GetPackage;
import com.lorvezo.vpn.rmi.GetReview;
import com.lorvezo.vpn.rmi.GetSalesHost;
import com.lorvezo.vpn.rmi.Upgrade;
import com.lorvezo.vpn.rmi.resp.GetLocationResp;
import com.lorvezo.vpn.rmi.resp.GetMobileResp;
import com.lorvezo.vpn.rmi.resp.GetProfileResp;
import com.lorvezo.vpn.rmi.resp.GetSalesHostResp;
import com.lorvezo.vpn.rmi.resp.PackageResp;
import com.lorvezo.vpn.rmi.resp.ServiceListResp;
import com.lorvezo.vpn.rmi.resp.UpgradeResp;
import com.lorvezo.vpn.utils.DateUtil;
import com.lorvezo.vpn.utils.Language;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.SysUtil;
import com.lorvezo.vpn.utils.Tools;

import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class InitialService {

	/**
	 * Localized status and error texts; every key read here must exist in the bundle, since
	 * ResourceBundle.getString throws when a key is missing.
	 */
	private ResourceBundle res;
	private ConfigService config;
	private PropService propService;

	private AppReviewNotifier arNotifier;
	private AppStatusNotifier asNotifier;
	private AppUpdateNotifier auNotifier;

	/**
	 * Only caches the singletons; nothing is read until init or load runs, and load relies on the
	 * server lists that init fills.
	 */
	public InitialService(ResourceBundle res) {
		this.res = res;
		propService = PropService.getInstance();
		config = ConfigService.getInstance();

		arNotifier = AppReviewNotifier.getInstance();
		asNotifier = AppStatusNotifier.getInstance();
		auNotifier = AppUpdateNotifier.getInstance();
	}

	/**
	 * Fills platform, language and OS name, then the device id, first-run flag, review flag and
	 * connection lists; always returns true because none of its steps report failure.
	 */
	public boolean init() {
		Settings.Variable.appPlatform = Platform.get();
		Settings.Variable.isoCode = Language.getIsoCode();
		Settings.Variable.language = Language.getLanguage();
		Settings.Variable.terminal = System.getProperty("os.name");

		// 设备Id
		if (Settings.Variable.deviceId == null || Settings.Variable.deviceId.length() < 10) {
			// An in-memory id that is missing or shorter than 10 characters counts as absent, so
			// the persisted one is tried next.
			Settings.Variable.deviceId = config.getString("deviceId");
		}
		// Falls through to a generated id when config also has none or only a short one; e.g. a
		// 6-character stored id is replaced.
		if (Settings.Variable.deviceId == null || Settings.Variable.deviceId.length() < 10) {
			Settings.Variable.deviceId = SysUtil.getDeviceId();
		}
		// Written back on every start so a generated id is reused on the next run.
		if (StringUtil.notEmpty(Settings.Variable.deviceId)) {
			config.setString("deviceId", Settings.Variable.deviceId);
		}

		// 是否首次运行
		if (config.getDate("FirstRunTime") == null) {
			// Set only when no FirstRunTime is stored; storing it now means later launches skip
			// this.
			Settings.Variable.isFirstRun = true;
			config.setDate("FirstRunTime", new Date());
		}

		// 审核模式
		boolean isReview = Settings.Variable.isReview;
		// The stored flag wins and the in-memory value is only the default; getReview clears both
		// once the server ends review mode.
		isReview = config.getBoolean("isReview", isReview);
		Settings.Variable.isReview = isReview;

		SqliteService dbConfig = SqliteService.getInstance();

		// 网络连接配置信息
		if (Settings.Variable.mailServer == null || Settings.Variable.mailServer.size() < 1) {
			// Each list is read from SQLite only when empty, so values already in memory are kept;
			// saveProfile stores newer ones later.
			Settings.Variable.mailServer = dbConfig.getMailServer();
		}
		if (Settings.Variable.webServer == null || Settings.Variable.webServer.size() < 1) {
			Settings.Variable.webServer = dbConfig.getWebServerList();

		}
		if (Settings.Variable.webDomain == null || Settings.Variable.webDomain.size() < 1) {
			Settings.Variable.webDomain = dbConfig.getWebDomainList();
		}
		// Both sites come only from config here; saveProfile updates config and memory when a
		// profile carries them.
		Settings.Variable.supportSite = config.getString("supportSite");
		Settings.Variable.standbySite = config.getString("standbySite");

		// 加载账号信息
		AuthenService.getInstance().load();

		return true;
	}

	public void load() {
		asNotifier.notify(res.getString("INIT_CONFIG"));

		// Runs off the calling thread; every failure path shows a status and then calls
		// MainGui.exit with the LOAD_CONFIG_FAILED text.
		Settings.Variable.threadPool.execute(() -> {

			Date lastTime = config.getDate("GetProfileTime");
			// diffDate is the cutoff seven days back from DateUtil.addDays(-7); a profile fetched
			// eight days ago is before it and is refreshed, one from three days ago is kept.
			Date diffDate = new Date(DateUtil.addDays(-7));

			String status = res.getString("READ_DATA_FAILED");
			String failed = res.getString("LOAD_CONFIG_FAILED");

			if (lastTime == null || diffDate.after(lastTime)) {
				if (!loadProfile()) {
					asNotifier.notify(status);
					MainGui.exit(failed);
					return;
				}
			}

			Date pingServerTime = config.getDate("PingServerTime");
			// A ping that succeeded within the last seven days skips both pinging and the version
			// check.
			if (pingServerTime != null && pingServerTime.after(diffDate)) {
				onInitialized();
				return;
			}

			// Codes from pingAndUpgrade: 0 means reachable and current, 1 means no server
			// answered, 2 means a newer version with its UpgradeResp attached.
			IntegerResult result = pingAndUpgrade();
			switch (result.code) {
			case 0:
				onInitialized();
				break;
			case 1:
				// No server answered, so a fresh profile is fetched and the ping retried once; a
				// second failure exits with ERROR_CONNECT_FAIL.
				if (!loadProfile()) {
					asNotifier.notify(status);
					MainGui.exit(failed);
					return;
				}
				result = pingAndUpgrade();
				switch (result.code) {
				case 0:
					onInitialized();
					break;
				case 1:
					status = res.getString("ERROR_CONNECT_FAIL");
					asNotifier.notify(status);
					MainGui.exit(failed);
					break;
				case 2:
					// An upgrade result does not call onInitialized here; the update notifier gets
					// the response instead.
					updateAndLoad(result, true);
					break;
				}
				break;
			case 2:
				updateAndLoad(result, true);
				break;
			}

		});

		// Runs alongside the startup task and calls VpnService.exit.
		Settings.Variable.threadPool.execute(() -> {
			VpnService.getInstance().exit();
		});
	}

	/**
	 * getLocation runs on the calling thread, and only when AuthenService.refresh returns false;
	 * the five lookups are then queued on the pool and may finish in any order. loadNode,
	 * getMobile, getPackage and getSalesHost each queue one more pool task of their own.
	 */
	public void onInitialized() {
		if (!AuthenService.refresh()) {
			getLocation();
		}

		// 线路信息
		Settings.Variable.threadPool.execute(this::loadNode);

		// 获取移动地址
		Settings.Variable.threadPool.execute(this::getMobile);

		// 查询审核状态
		Settings.Variable.threadPool.execute(this::getReview);

		// 获取套餐信息
		Settings.Variable.threadPool.execute(this::getPackage);

		// 销售渠道
		Settings.Variable.threadPool.execute(this::getSalesHost);
	}

	// 获取审核状态
	public boolean getReview() {
		// Outside review mode no request is made and listeners hear false at once.
		if (!Settings.Variable.isReview) {
			arNotifier.notify(false);
			return true;
		}
		GetReview remote = new GetReview();
		// A failed request reports true, the same as an active review.
		if (!remote.doSubmit()) {
			arNotifier.notify(true);
			return false;
		}
		// Result 0 ends review mode: the flag is cleared in memory and config, so later starts
		// skip the request.
		if (remote.getResult() == 0) {
			Settings.Variable.isReview = false;
			config.setBoolean("isReview", false);
			arNotifier.notify(false);
		} else {
			arNotifier.notify(true);
		}
		return true;
	}

	// 加载配置信息
	private boolean loadProfile() {
		// Tries three sources in order and stops at the first profile that saveProfile accepts:
		// the known web servers, then servers built from the web domains, then GitHub. Returns
		// false only when all three fail.
		asNotifier.notify(res.getString("LOAD_CONFIG"));

		List<WebServer> webServer = Settings.Variable.webServer;
		if (saveProfile(propService.getFromWeb(webServer))) {
			return true;
		}

		webServer = propService.convert(Settings.Variable.webDomain);
		if (saveProfile(propService.getFromWeb(webServer))) {
			return true;
		}

		if (saveProfile(propService.getFromGithub())) {
			return true;
		}

		return false;
	}

	private boolean saveProfile(GetProfileResp profile) {
		if (profile == null) {
			return false;
		}

		// Support and standby sites are stored before the web-server check, so they are kept even
		// when the profile is then rejected.
		if (StringUtil.notEmpty(profile.getSupportSite())) {
			String supportSite = profile.getSupportSite();
			Settings.Variable.supportSite = supportSite;
			config.setString("supportSite", supportSite);
		}

		if (StringUtil.notEmpty(profile.getStandbySite())) {
			String standbySite = profile.getStandbySite();
			Settings.Variable.standbySite = standbySite;
			config.setString("standbySite", standbySite);
		}

		List<WebServer> webServer = profile.getWebServer();
		// A profile without web servers is rejected and leaves every server list untouched.
		if (webServer == null || webServer.size() < 1) {
			return false;
		}
		Settings.Variable.webServer = profile.getWebServer();

		List<WebDomain> webDomain = profile.getWebDomain();
		// Domains and mail servers are replaced only when the profile has some, so an empty list
		// keeps the old ones.
		if (webDomain != null && webDomain.size() > 0) {
			Settings.Variable.webDomain = profile.getWebDomain();
		}

		List<MailServer> mailServer = profile.getMailServer();
		if (mailServer != null && mailServer.size() > 0) {
			Settings.Variable.mailServer = profile.getMailServer();
		}

		// The in-memory lists are already replaced by now; GetProfileTime is set only when the
		// SQLite save succeeds, so a failed save makes load fetch again on the next start.
		if (SqliteService.getInstance().save(profile)) {
			config.setDate("GetProfileTime", new Date());
			return true;
		} else {
			return false;
		}
	}

	// 获取位置信息
	private boolean getLocation() {
		// Needs a zero result; public IP, isoCode and telCode are each overwritten only when the
		// response carries a non-empty value, so init's language-based isoCode stays otherwise.
		GetLocation remote = new GetLocation();
		if (!remote.doSubmit()) {
			return false;
		}

		GetLocationResp result = remote.getResult();
		if (result == null || result.result != 0) {
			return false;
		}

		if (StringUtil.notEmpty(result.yourIp)) {
			Settings.Variable.publicIp = result.yourIp;
		}
		if (StringUtil.notEmpty(result.isoCode)) {
			Settings.Variable.isoCode = result.isoCode;
		}
		if (StringUtil.notEmpty(result.telCode)) {
			Settings.Variable.telCode = result.telCode;
		}
		return true;
	}

	// Ping测试，并比较版本
	private IntegerResult<?> pingAndUpgrade() {
		// Sends an Upgrade request to every web server in parallel and keeps the servers that
		// answered. Returns 1 when there is nothing to ping or no server answered, 2 with the
		// first collected UpgradeResp when it reports a newer version, and 0 otherwise.
		asNotifier.notify(res.getString("PING_MASTER"));

		List<WebServer> webServer = Settings.Variable.webServer;
		if (webServer == null || webServer.size() < 1) {
			// Falls back to servers built from the web domains when the list is empty.
			webServer = propService.convert(Settings.Variable.webDomain);
		}
		if (webServer == null || webServer.size() < 1) {
			return new IntegerResult(1);
		}

		// 按 Delay 排序
		Queue<WebServer> priority = new PriorityBlockingQueue<>(5, (web1, web2) -> {
			long delay1 = web1.getDelay();
			long delay2 = web2.getDelay();
			if (delay1 > delay2) {
				return 1;
			} else if (delay2 > delay1) {
				return -1;
			} else {
				return 0;
			}
		});

		// Counted down once per server whether its request succeeds or fails, so await returns
		// when every request has finished or the time limit passes.
		CountDownLatch count = new CountDownLatch(webServer.size());
		List<UpgradeResp> resps = new CopyOnWriteArrayList<UpgradeResp>();
		for (WebServer record : webServer) {
			Settings.Variable.threadPool.execute(() -> {
				Upgrade remote = new Upgrade();
				long start = System.currentTimeMillis();
				if (!remote.doSubmit(record.getUrl())) {
					count.countDown();
					return;
				}
				long endTime = System.currentTimeMillis();
				// The delay is the wall-clock time of the whole Upgrade request, in milliseconds.
				record.setDelay((int) (endTime - start));
				if (remote.getResult() != null) {
					resps.add(remote.getResult());
				}
				// A PriorityBlockingQueue, as pool threads add to it at the same time.
				priority.add(record);
				count.countDown();
			});
		}

		asNotifier.notify(res.getString("PING_SERVER"));

		try {
			// Waits at most 120 seconds, then goes on with the servers that have answered so far.
			count.await(120, TimeUnit.SECONDS);
		} catch (Exception e) {
			LogUtil.e(e.getMessage());
		}

		// With no answers the method returns code 1 and leaves the old list and PingServerTime as
		// they were.
		if(priority.size() < 1) {
			return new IntegerResult(1);
		}

		// Replaces the server list with only the servers that responded. Copying from a
		// priority queue keeps heap order, not full sorted order.
		Settings.Variable.webServer = new CopyOnWriteArrayList<WebServer>(priority);
		// Recorded only when at least one server answered, which lets load skip pinging for the
		// next seven days.
		config.setDate("PingServerTime", new Date());

		double version = Tools.toDouble(Settings.Constant.appVersion);
		// resps is in completion order, so the version compared comes from whichever server
		// answered first; e.g. appVersion 2.1 and a reply of 2.3 give code 2.
		if (resps.size() > 0 && resps.get(0).version > version) {
			return new IntegerResult(2, resps.get(0));
		}

		return new IntegerResult(0);
	}

	// 通知升级信息
	private void updateAndLoad(IntegerResult result, boolean isLoad) {
		// resp stays null when the result carries no UpgradeResp; the notifier receives it with
		// isLoad either way.
		UpgradeResp resp = null;
		if (result.result instanceof UpgradeResp) {
			resp = (UpgradeResp) result.result;
		}
		auNotifier.notify(resp, isLoad);
	}

	// 加载路由信息
	public void loadNode() {
		// Posts LOAD_SERVER at once, then loads and pings nodes on another pool task. It posts
		// LOAD_SERVER_FAILED when the request fails, PARSE_SERVER_ERROR when it returns no body,
		// and LOAD_FINISH otherwise.
		asNotifier.notify(res.getString("LOAD_SERVER"));
		Settings.Variable.threadPool.execute(() -> {
			BooleanResult<ServiceListResp> result = NodeService.getInstance().load(true);
			String text = res.getString("LOAD_FINISH");
			if (!result.isSucceed()) {
				text = res.getString("LOAD_SERVER_FAILED");
			} else if (result.getResult() == null) {
				text = res.getString("PARSE_SERVER_ERROR");
			}
			asNotifier.notify(text);
		});
	}

	// 获取移动地址
	public void getMobile() {

		Settings.Variable.threadPool.execute(() -> {
			// Links are fetched at most once per seven days, going by GetMobileTime; on success
			// the non-empty links are stored and the fresh response is sent.
			Date lastTime = config.getDate("GetMobileTime");
			Date diffDate = new Date(DateUtil.addDays(-7));

			if (lastTime == null || diffDate.after(lastTime)) {
				GetMobile remote = new GetMobile();
				boolean result = remote.doSubmit();
				GetMobileResp resp = remote.getResult();
				if (result && resp != null && resp.result == 0) {
					if (StringUtil.notEmpty(resp.android)) {
						config.setString("AndroidUrl", resp.android);
					}
					if (StringUtil.notEmpty(resp.iphone)) {
						config.setString("IPhoneUrl", resp.iphone);
					}
					if (StringUtil.notEmpty(resp.qrcode)) {
						config.setString("QrCodeUrl", resp.qrcode);
					}
					config.setDate("GetMobileTime", new Date());
					GetMobileNotifier.getInstance().notify(resp);
					return;
				}
			}

			// 使用已保存的地址
			GetMobileResp resp = new GetMobileResp(0);
			// Reached when the cache is fresh or the fetch failed, so listeners always get exactly
			// one notification, built with result 0 from whatever links config holds.
			resp.android = config.getString("AndroidUrl");
			resp.iphone = config.getString("IPhoneUrl");
			resp.qrcode = config.getString("QrCodeUrl");

			GetMobileNotifier.getInstance().notify(resp);
		});
	}

	// 获取套餐信息
	public void getPackage() {

		Settings.Variable.threadPool.execute(() -> {
			// A request is made on every call; a failed request or a nonzero result sends nothing
			// and leaves payChannels as it was.
			Date lastTime = config.getDate("GetPackageTime");
			Date diffDate = new Date(DateUtil.addDays(-1));

			GetPackage remote = new GetPackage();
			boolean result = remote.doSubmit();
			PackageResp resp = remote.getResult();
			if (!result || resp == null || resp.result != 0) {
				return;
			}

			Settings.Variable.payChannels = resp.channels;

			config.setDate("GetPackageTime", new Date());
			GetPackageNotifier.getInstance().notify(resp);
		});
	}

	// 获取销售渠道
		public void getSalesHost() {

			Settings.Variable.threadPool.execute(() -> {
				// Same pattern as getPackage: a request on each call, with GetSalesHostTime stored
				// and listeners notified only on a zero result.
				Date lastTime = config.getDate("GetSalesHostTime");
				Date diffDate = new Date(DateUtil.addDays(-1));

				GetSalesHost remote = new GetSalesHost();
				boolean result = remote.doSubmit();
				GetSalesHostResp resp = remote.getResult();
				if (!result || resp == null || resp.result != 0) {
					return;
				}

				config.setDate("GetSalesHostTime", new Date());
				SalesHostNotifier.getInstance().notify(resp);
			});
		}

}
