/*
 * Keeps the latest node list from the server and ranks nodes by measured latency. load fetches the
 * list through one shared ServerList, keeps it when its result is 0, broadcasts it and can ping
 * every node. Pings run on the service's own work-stealing pool and feed delay-ordered queues: a
 * global one of usable overseas nodes and one per node code. peek and poll read those queues,
 * while refresh and asyncLoad reload the list, one load at a time, while the VPN is down.
 */
package com.lorvezo.vpn.service;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.core.VpnService;
import com.lorvezo.vpn.entity.BooleanResult;
import com.lorvezo.vpn.event.NodeLoadNotifier;
import com.lorvezo.vpn.event.NodePingNotifier;
import com.lorvezo.vpn.rmi.ServerList;
import com.lorvezo.vpn.rmi.resp.ServiceListResp;
import com.lorvezo.vpn.rmi.resp.ServiceListResp.NodeBase;
import com.lorvezo.vpn.rmi.resp.ServiceListResp.PublicNode;
import com.lorvezo.vpn.rmi.resp.ServiceListResp.Server;
import com.lorvezo.vpn.utils.DateUtil;
import com.lorvezo.vpn.utils.DateUtil.Type;
import com.lorvezo.vpn.utils.NetworkUtil;
import com.lorvezo.vpn.utils.OSUtil;
import com.lorvezo.vpn.utils.SimplePing;
import com.lorvezo.vpn.utils.StringUtil;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class NodeService {
	/**
	 * Separate from Settings.Variable.threadPool and used only for ping tasks, which keeps ping
	 * work off the shared pool.
	 */
	ExecutorService threadPool = Executors.newWorkStealingPool();

	/**
	 * Gates asyncLoad so at most one load started through it runs at a time; a direct call to load
	 * is not gated.
	 */
	private AtomicBoolean isLoading = new AtomicBoolean(false);

	/**
	 * One request object reused by every load.
	 */
	private ServerList remote = new ServerList();
	private static NodeService instance = null;
	private static PingService pingService = null;

	private ServiceListResp resp = null;
	/**
	 * Epoch milliseconds of the last load whose result was 0, and 0 until then.
	 */
	private long lastLoadTime = 0;

	private NodeService() {
	}

	/**
	 * Sorts by delay ascending with null nodes last; e.g. delays 40, 120 and 75 come out as 40,
	 * 75, 120.
	 */
	Comparator<ServiceListResp.NodeBase> order = (node1, node2) -> {
		if (node1 == null) {
			return 1;
		}
		if (node2 == null) {
			return -1;
		}
		if (node1.getDelay() > node2.getDelay()) {
			return 1;
		} else if (node2.getDelay() > node1.getDelay()) {
			return -1;
		} else {
			return 0;
		}
	};

	/**
	 * Global queue whose head is the fastest usable overseas node.
	 */
	Queue<ServiceListResp.NodeBase> priority = new PriorityBlockingQueue<>(100, order);
	/**
	 * One queue per node.getCode(), holding each pinged public node of that code whatever its
	 * delay or load.
	 */
	Map<String, Queue<ServiceListResp.NodeBase>> priorityMap = new ConcurrentHashMap<>();

	/**
	 * Returns the fastest global node without removing it, or null when the queue is empty.
	 */
	public ServiceListResp.NodeBase peek() {
		if (priority.size() < 1) {
			return null;
		}
		return priority.peek();
	}

	/**
	 * Removes the node as well, so the next call gets the next fastest.
	 */
	public ServiceListResp.NodeBase poll() {
		if (priority.size() < 1) {
			return null;
		}
		return priority.poll();
	}

	/**
	 * Per-code lookup; returns null when no node of that code has been pinged yet.
	 */
	public ServiceListResp.NodeBase peek(String isoCode) {
		Queue<ServiceListResp.NodeBase> queue = priorityMap.get(isoCode);
		return queue == null ? null : queue.peek();
	}

	public ServiceListResp.NodeBase poll(String isoCode) {
		Queue<ServiceListResp.NodeBase> queue = priorityMap.get(isoCode);
		return queue == null ? null : queue.poll();
	}

	/**
	 * PingService is created only when not on macOS, so pingService stays null there.
	 */
	synchronized public static NodeService getInstance() {
		if (instance == null) {
			if (!OSUtil.isMacOS()) {
				pingService = PingService.getInstance();
			}
			instance = new NodeService();
		}
		return instance;
	}

	// Ping测试所有线路
	public void ping(ServiceListResp resp) {
		// Queues async pings for the traffic and bridge server nodes, then for every public
		// server, and returns before the pings end.
		if (resp == null) {
			return;
		}

		if (resp.trafficServer.node.size() > 0) {
			ping(resp.trafficServer);
		}
		if (resp.bridgeServer.node.size() > 0) {
			ping(resp.bridgeServer);
		}

		if (resp.publicServer == null) {
			return;
		}

		for (Server server : resp.publicServer) {
			ping(server);
		}
	}

	// Ping测试某地区的线路
	public void ping(Server server) {
		if (server == null || server.node == null) {
			return;
		}
		for (NodeBase node : server.node) {
			pingAsync(node);
		}
	}

	// Ping测试单条线路
	public long ping(NodeBase node) {
		// Only a PublicNode carries a ping host and port; every other node gets -1.
		if (node == null || !(node instanceof ServiceListResp.PublicNode)) {
			return -1;
		}

		return ping((ServiceListResp.PublicNode) node);
	}

	// Ping测试单条公网线路
	public long ping(ServiceListResp.PublicNode publicNode) {
		// Returns -1 when there is no host. Only the TCP branch writes the delay into the node
		// itself; for the other branches pingAsync stores the returned value.
		if (publicNode == null) {
			return -1;
		}

		int port = publicNode.getPingPort();
		String host = publicNode.getPingHost();
		if (StringUtil.isEmpty(host)) {
			return -1;
		}

		// A valid port means a TCP connect test with a 1000 ms timeout. Without one, SimplePing is
		// used on Linux and macOS and ICMP through pingService elsewhere.
		if (port > 0 && port < 65536) {
			long delay = NetworkUtil.pingPort(host, port, 1000);
			publicNode.setDelay(delay);
			return publicNode.getDelay();
		}

		if (OSUtil.isLinux() || OSUtil.isMacOS()) {
			SimplePing ping = new SimplePing(host);
			ping.start();
			return ping.getDelay();
		} else {
			// Reached only off Linux and macOS, where getInstance has created pingService.
			return pingService.pingHost(host);
		}
	}

	public void refresh() {
		// Reloads when nothing is kept, when the kept list has no public servers or its private
		// server has no nodes, or when the minute difference from lastLoadTime exceeds 30; e.g. 31
		// minutes gives 31 > 30.
		boolean isReload = (resp == null || resp.publicServer.size() < 1);
		if (!isReload) {
			isReload = (resp.privateServer.node.size() < 1);
		}

		if (!isReload) {
			Date nowTime = new Date();
			Date lastTime = new Date(lastLoadTime);
			isReload = DateUtil.dateDiff(Type.Minute, nowTime, lastTime) > 30;
		}

		// Never reloads while the VPN is running, so the node list stays fixed during a session.
		if (!VpnService.getInstance().isRunning() && isReload) {
			asyncLoad(true);
		}
	}

	public void pingAsync(NodeBase node) {
		if (node == null || !(node instanceof PublicNode)) {
			return;
		}

		threadPool.execute(() -> {
			// The node's delay is overwritten with this ping's result, including -1 on failure,
			// before the queues are updated.
			node.setDelay(ping((PublicNode) node));
			// Only overseas nodes with a positive delay and load under 95% join the global queue.
			// Removing and then re-adding reorders a node whose delay changed; a node that no longer
			// qualifies leaves it.
			priority.remove(node);
			if (node.getType() == ServiceListResp.ServerType.overseas && node.getDelay() > 0
					&& node.getLoad() < 0.95) {
				priority.add(node);
			}
			// Per-code queues are created once and updated from pool threads.
			Queue<NodeBase> queue = priorityMap.computeIfAbsent(node.getCode(),
					code -> new PriorityBlockingQueue<>(50, order));
			queue.remove(node);
			queue.add(node);
			NodePingNotifier.getInstance().notify(node);
		});
	}

	// 获取服务端推荐的节点列表
	public BooleanResult<ServiceListResp> load(boolean ping) {
		// Success means only that the request went through; a body with a nonzero result still
		// comes back with isSucceed true.
		BooleanResult<ServiceListResp> result = new BooleanResult<>(remote.doSubmit());
		if (!result.isSucceed()) {
			return result;
		}

		// The loaded list replaces the kept one only when it is good.
		ServiceListResp resp = remote.getResult();
		result.setResult(resp);
		if (resp != null) {
			// routeVersion is taken from any response that has a body, even one whose result is
			// not 0.
			Settings.Variable.routeVersion = resp.routeVer;
		}

		if (resp == null || resp.result != 0) {
			return result;
		}

		// Only a good response reaches here, so the kept list, lastLoadTime and listeners never
		// see a failed one.
		this.resp = resp;
		lastLoadTime = System.currentTimeMillis();

		// 广播线路消息
		NodeLoadNotifier.getInstance().notify(resp);

		if (ping) {
			ping(resp);
		}
		return result;
	}

	public void asyncLoad(final boolean ping) {
		// Skips the call while a load is running.
		if (isLoading.getAndSet(true)) {
			return;
		}

		// Only the submission is synchronized; load runs later on the shared pool, and the finally
		// block clears isLoading even when load throws.
		synchronized (this) {
			Settings.Variable.threadPool.execute(() -> {
				try {
					load(ping);
				} finally {
					isLoading.set(false);
				}
			});
		}
	}

	/**
	 * The getters read the last good response and return null before the first one arrives.
	 */
	public ServiceListResp getResult() {
		return resp;
	}

	public ServiceListResp.Server getPrivate() {
		return resp == null ? null : resp.privateServer;
	}

	public List<ServiceListResp.Server> getPublic() {
		return resp == null ? null : resp.publicServer;
	}

	public long getLastLoadTime() {
		return this.lastLoadTime;
	}

	@Override
	protected void finalize() throws Throwable {
		// Stops the ping pool when the singleton is collected.
		threadPool.shutdown();
		super.finalize();
	}
}
