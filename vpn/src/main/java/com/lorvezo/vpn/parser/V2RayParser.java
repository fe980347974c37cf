package com.lorvezo.vpn.parser;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.define.VpnProtocol;
import com.lorvezo.vpn.entity.ShadowSocks;
import com.lorvezo.vpn.entity.SsrNative;
import com.lorvezo.vpn.rmi.resp.MakeV2RayResp;
import com.lorvezo.vpn.utils.FileUtil;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the v2ray client config from a MakeV2Ray reply, whose data is the outbound to the node
 * (protocol, settings, streamSettings): HTTP and SOCKS inbounds on the local ports, that outbound
 * with mux and sendThrough, and the routing. Shadowsocks replies also give the server for an
 * external client, and SSR replies (app sn, run by NativeThread) give their server entry with the
 * SSR fields protocol, proParam, obfs and obfsParam.
 */
public class V2RayParser {

    private JSONObject jsonObject;
    private ShadowSocks shadowSocks;
    private SsrNative ssrNative;

    /**
     * @param isGlobal  every request goes through the node; otherwise private and CN addresses go
     *                  direct (geoip:private, geoip:cn, geosite:cn)
     * @param allowLan  listen on all interfaces instead of 127.0.0.1
     */
    public boolean parse(MakeV2RayResp resp, int httpPort, int socksPort, boolean isGlobal, boolean allowLan,
                         boolean sniffing, boolean enableMux, String sendThrough) {
        // Cleared first, so a failed parse leaves nothing from the previous call.
        jsonObject = null;
        shadowSocks = null;
        ssrNative = null;
        try {
            // Rebuilt from its text, so the edits below never touch resp.getData.
            JSONObject outbound = new JSONObject(resp.getData().toString());
            int protocol = resp.getVpnProtocol();
            if (protocol == VpnProtocol.SSRNative) {
                // Only the first server is used; a missing key throws JSONException and parse
                // returns false.
                JSONObject server = outbound.getJSONObject("settings").getJSONArray("servers").getJSONObject(0);
                ssrNative = new SsrNative();
                ssrNative.setAddress(server.getString("address"));
                ssrNative.setPort(server.getInt("port"));
                ssrNative.setMethod(server.getString("method"));
                ssrNative.setPassword(server.getString("password"));
                ssrNative.setProtocol(server.optString("protocol", "origin"));
                ssrNative.setProParam(server.optString("proParam"));
                ssrNative.setObfs(server.optString("obfs", "plain"));
                ssrNative.setObfsParam(server.optString("obfsParam"));
                // SSR returns the bare outbound: no tag, mux, inbounds or routing are added.
                jsonObject = outbound;
                return true;
            }
            // These still get the full v2ray config below; shadowSocks is filled in addition.
            if (protocol == VpnProtocol.SSProxy || protocol == VpnProtocol.V2RaySS) {
                JSONObject server = outbound.getJSONObject("settings").getJSONArray("servers").getJSONObject(0);
                shadowSocks = new ShadowSocks();
                shadowSocks.setAddress(server.getString("address"));
                shadowSocks.setPort(server.getInt("port"));
                shadowSocks.setMethod(server.getString("method"));
                shadowSocks.setPassword(server.getString("password"));
            }
            // The tag proxy is the one routing falls back to, since it is the first outbound.
            outbound.put("tag", "proxy").put("mux", new JSONObject().put("enabled", enableMux));
            // In drive mode the node is reached through the physical interface, not the tun device.
            if (StringUtil.notEmpty(sendThrough))
                outbound.put("sendThrough", sendThrough);

            String listen = allowLan ? "0.0.0.0" : "127.0.0.1";
            // One sniff object is shared by both inbounds, so they always sniff alike.
            JSONObject sniff = new JSONObject().put("enabled", sniffing).put("destOverride", new JSONArray().put("http").put("tls"));
            JSONArray inbounds = new JSONArray();
            inbounds.put(new JSONObject().put("tag", "http").put("listen", listen).put("port", httpPort)
                    .put("protocol", "http").put("sniffing", sniff));
            inbounds.put(new JSONObject().put("tag", "socks").put("listen", listen).put("port", socksPort)
                    .put("protocol", "socks").put("settings", new JSONObject().put("auth", "noauth").put("udp", true))
                    .put("sniffing", sniff));

            // Order matters: v2ray sends unmatched traffic to the first outbound, so proxy must
            // stay ahead of direct.
            JSONArray outbounds = new JSONArray().put(outbound).put(new JSONObject().put("tag", "direct").put("protocol", "freedom"));

            JSONArray rules = new JSONArray();
            // Global mode leaves the rules empty, so all traffic goes to proxy.
            if (!isGlobal) {
                rules.put(new JSONObject().put("type", "field").put("outboundTag", "direct")
                        .put("ip", new JSONArray().put("geoip:private").put("geoip:cn")));
                rules.put(new JSONObject().put("type", "field").put("outboundTag", "direct")
                        .put("domain", new JSONArray().put("geosite:cn")));
            }
            // Any other domainStrategy value falls back to AsIs.
            String strategy = "AsIs";
            if (Settings.Variable.domainStrategy == VpnProtocol.V2Ray.DomainStrategy.IPIfNonMatch)
                strategy = "IPIfNonMatch";
            else if (Settings.Variable.domainStrategy == VpnProtocol.V2Ray.DomainStrategy.IPOnDemand)
                strategy = "IPOnDemand";
            JSONObject routing = new JSONObject().put("domainStrategy", strategy).put("rules", rules);

            jsonObject = new JSONObject().put("log", new JSONObject().put("loglevel", "warning"))
                    .put("inbounds", inbounds).put("outbounds", outbounds).put("routing", routing);
            return true;
        } catch (JSONException e) {
            LogUtil.e(e);
            return false;
        }
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public ShadowSocks getShadowSocks() {
        return shadowSocks;
    }

    public SsrNative getSsrNative() {
        return ssrNative;
    }

    public boolean save(String path) {
        // False until a parse has succeeded; the file is written indented by two spaces.
        return jsonObject != null && FileUtil.write(path, jsonObject.toString(2));
    }
}
