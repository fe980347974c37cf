/*
 * Parses a JSON string into a key, secret, type, two code strings and an int signver, and isValid
 * reports usability by checking only apiKey and secret.
 */
package com.lorvezo.vpn.rmi.config;

import com.lorvezo.vpn.utils.StringUtil;

import org.json.JSONObject;

public class PaywallConfig
{
    public String apiKey;
    public String secret;
    public String apiType;
    public String mobile   = "pw1";
    public String desktop  = "p10";
    public int    signver  = 2;

    public boolean isValid()
    {
        // Passes apiKey and secret to StringUtil.isEmpty; apiType, mobile, desktop and signver
        // play no part in validity.
        if( StringUtil.isEmpty( this.apiKey, this.secret ) )
            return false;

        return true;
    }

    /**
     * Every key is required, since org.json getString and getInt throw JSONException for an absent
     * key, so the pw1, p10 and 2 defaults are replaced whenever construction succeeds.
     */
    public PaywallConfig( String jsonCfg ) throws Exception
    {
        JSONObject cfgJson = new JSONObject( jsonCfg );

        this.apiKey = cfgJson.getString("apiKey");
        this.secret = cfgJson.getString("secret");
        this.apiType = cfgJson.getString("apiType");
        this.mobile = cfgJson.getString("mobile");
        this.desktop = cfgJson.getString("desktop");
        this.signver = cfgJson.getInt("signver");
    }
}
