/*
 * Checks that NodeService.pingAsync keeps its priority queue current. A node pinged while a
 * loopback ServerSocket listens on its port is reported through NodePingNotifier and joins
 * priority. Once the socket is closed, a second ping reports delay -1 and the node leaves
 * priority. Each ping is awaited through a queue filled by a listener on the shared notifier.
 */
package com.lorvezo.vpn.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.vpn.event.NodePingNotifier;
import com.lorvezo.vpn.rmi.resp.ServiceListResp;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NodeServiceTest {

    @Test
    void aNodeThatStopsAnsweringLeavesTheBestNodeQueue() throws Exception {
        NodeService service = NodeService.getInstance();
        ServiceListResp.PublicNode node = new ServiceListResp.PublicNode();
        node.setHostId("gone-1");
        node.setCode("US");
        node.setType(ServiceListResp.ServerType.overseas);
        node.setPingHost("127.0.0.1");
        BlockingQueue<ServiceListResp.NodeBase> pinged = new LinkedBlockingQueue<>();
        // The notifier is a shared singleton, so the listener keeps only this node, compared by
        // identity.
        NodePingNotifier.getInstance().addListener(pingedNode -> {
            if (pingedNode == node)
                pinged.add(pingedNode);
        });
        // Port 0 on loopback with a backlog of 1 gives a free local port for the node to reach.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            node.setPingPort(socket.getLocalPort());
            service.pingAsync(node);
            assertSame(node, pinged.poll(5, TimeUnit.SECONDS));
            assertTrue(service.priority.contains(node));
        }
        // try-with-resources has closed the socket by now, so this ping's connection is refused.
        service.pingAsync(node);
        assertSame(node, pinged.poll(5, TimeUnit.SECONDS));
        assertEquals(-1, node.getDelay());
        assertFalse(service.priority.contains(node));
    }
}
