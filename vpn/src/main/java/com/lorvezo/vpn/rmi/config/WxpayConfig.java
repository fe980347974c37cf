/*
 * Parses a JSON string into merchant, app, secret and certificate settings plus a type, and
 * isValid checks only key, mchId and secret, leaving subMchId, appId, certPath and certPwd
 * unchecked.
 */
package com.lorvezo.vpn.rmi.config;

import com.lorvezo.vpn.utils.StringUtil;

import org.json.JSONObject;

public class WxpayConfig
{
    public String key;
    public String mchId;
    public String subMchId;
    public String appId;
    public String secret;
    public String certPath;
    public String certPwd;
    public String type = "NATIVE";

    public boolean isValid()
    {
        if( StringUtil.isEmpty( this.key, this.mchId, this.secret ) )
            return false;

        return true;
    }

    /**
     * All eight keys must be present or getString throws JSONException, so the NATIVE default for
     * type is always replaced by the JSON value on success.
     */
    public WxpayConfig( String jsonCfg ) throws Exception
    {
        JSONObject cfgJson = new JSONObject( jsonCfg );

        this.key = cfgJson.getString("key");
        this.mchId = cfgJson.getString("mchId");
        this.subMchId = cfgJson.getString("subMchId");
        this.appId = cfgJson.getString("appId");
        this.secret = cfgJson.getString("secret");
        this.certPath = cfgJson.getString("certPath");
        this.certPwd = cfgJson.getString("certPwd");
        this.type = cfgJson.getString("type");
    }
}
