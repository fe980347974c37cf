/*
 * Parses a JSON string into a public key, secret and pay URL plus three optional flags that
 * default to false.
 */
package com.lorvezo.vpn.rmi.config;

import org.json.JSONObject;

public class StripeConfig
{
    public String pubkey;
    public String secret;
    public String payurl;

    public boolean alipay = false;
    public boolean bitcoin = false;

    public boolean allowNative = false;

    public StripeConfig( String jsonCfg ) throws Exception
    {
        JSONObject cfgJson = new JSONObject( jsonCfg );

        // Each flag is optional: an absent key or a JSON null leaves the false default, so
        // "alipay": null keeps alipay false, and the JSON key native fills allowNative.
        if( cfgJson.has("alipay") && !cfgJson.isNull("alipay"))
            this.alipay = cfgJson.getBoolean("alipay");

        if( cfgJson.has("bitcoin") && !cfgJson.isNull("bitcoin"))
            this.bitcoin = cfgJson.getBoolean("bitcoin");

        if( cfgJson.has("native") && !cfgJson.isNull("native"))
            this.allowNative = cfgJson.getBoolean("native");

        // These three keys are required; an absent one makes getString throw JSONException and no
        // instance is built.
        this.pubkey = cfgJson.getString("pubkey");
        this.secret = cfgJson.getString("secret");
        this.payurl = cfgJson.getString("payurl");
    }
}
