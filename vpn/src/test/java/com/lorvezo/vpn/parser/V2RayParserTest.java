/*
 * Calls V2RayParser.parse with hand-built server replies and inspects the v2ray JSON it builds.
 * reply() wraps an app tag and the outbound JSON in a successful MakeV2RayResp. The two vmess
 * tests contrast the global and the routed configuration. The last test covers the shadowsocks
 * branch, then shows that data which is not JSON fails and leaves getJsonObject null.
 */
package com.lorvezo.vpn.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvezo.vpn.rmi.resp.MakeV2RayResp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class V2RayParserTest {

    private static MakeV2RayResp reply(String app, String data) {
        MakeV2RayResp resp = new MakeV2RayResp();
        resp.setResult(0);
        resp.setApp(app);
        // The outbound JSON text is appended to the response's data buffer, which parse reads.
        resp.getData().append(data);
        return resp;
    }

    private static final String VMESS = "{\"protocol\":\"vmess\",\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":10086,"
            + "\"users\":[{\"id\":\"6f1d3c0e-5a2b-4c8d-9e7f-0a1b2c3d4e5f\",\"alterId\":0}]}]}}";

    @Test
    void globalSendsEverythingThroughTheNode() {
        V2RayParser parser = new V2RayParser();
        // The reply is followed by HTTP port 8080, second inbound port 1080, four flags and a bind
        // address. Compared with the overseas call, the first, third and fourth flags are true and
        // no address is given.
        assertTrue(parser.parse(reply("vm", VMESS), 8080, 1080, true, false, true, true, null));
        JSONObject config = parser.getJsonObject();
        JSONArray inbounds = config.getJSONArray("inbounds");
        assertEquals("http", inbounds.getJSONObject(0).getString("protocol"));
        assertEquals(8080, inbounds.getJSONObject(0).getInt("port"));
        assertEquals("127.0.0.1", inbounds.getJSONObject(0).getString("listen"));
        assertEquals(1080, inbounds.getJSONObject(1).getInt("port"));
        JSONObject proxy = config.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("vmess", proxy.getString("protocol"));
        // In this configuration mux is enabled on the proxy outbound.
        assertTrue(proxy.getJSONObject("mux").getBoolean("enabled"));
        // No bind address was passed, so sendThrough is left out.
        assertFalse(proxy.has("sendThrough"));
        // With an empty rule list, every request takes the first outbound, the vmess proxy.
        assertTrue(config.getJSONObject("routing").getJSONArray("rules").isEmpty());
        // A vmess reply yields no ShadowSocks object.
        assertNull(parser.getShadowSocks());
    }

    @Test
    void overseasKeepsPrivateAndChinaDirect() {
        V2RayParser parser = new V2RayParser();
        assertTrue(parser.parse(reply("vm", VMESS), 8081, 1081, false, false, false, false, "192.168.1.5"));
        JSONObject config = parser.getJsonObject();
        // The given local address becomes the outbound's sendThrough, which binds outgoing traffic
        // to it.
        assertEquals("192.168.1.5", config.getJSONArray("outbounds").getJSONObject(0).getString("sendThrough"));
        // Sniffing is off on the HTTP inbound when all four flags are false.
        assertFalse(config.getJSONArray("inbounds").getJSONObject(0).getJSONObject("sniffing").getBoolean("enabled"));
        JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
        // Rule 0's IP list is compared as exact JSON text, so the order private then cn matters;
        // rule 1 sends cn domains to the direct outbound.
        assertEquals("[\"geoip:private\",\"geoip:cn\"]", rules.getJSONObject(0).getJSONArray("ip").toString());
        assertEquals("[\"geosite:cn\"]", rules.getJSONObject(1).getJSONArray("domain").toString());
        assertEquals("direct", rules.getJSONObject(1).getString("outboundTag"));
    }

    @Test
    void shadowsocksGivesTheServerAndBadDataFails() {
        V2RayParser parser = new V2RayParser();
        String ss = "{\"protocol\":\"shadowsocks\",\"settings\":{\"servers\":[{\"address\":\"127.0.0.1\",\"port\":8388,"
                + "\"method\":\"aes-256-gcm\",\"password\":\"secret\"}]}}";
        // With app "ss", the server's port and method come back through getShadowSocks.
        assertTrue(parser.parse(reply("ss", ss), 8080, 1080, true, false, true, true, null));
        assertEquals(8388, parser.getShadowSocks().getPort());
        assertEquals("aes-256-gcm", parser.getShadowSocks().getMethod());
        // Data that is not JSON makes parse return false, even on a parser that succeeded before.
        assertFalse(parser.parse(reply("vm", "not json"), 8080, 1080, true, false, true, true, null));
        assertNull(parser.getJsonObject());
    }
}
