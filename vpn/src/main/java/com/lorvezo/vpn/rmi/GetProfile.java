/*
 * Fetches the product profile from one given web server: a form POST with device and app fields
 * and no account data. The reply is decrypted with DesBase64 and handed to ProfileParser, which
 * builds the GetProfileResp. A call succeeds only when the parser returns a response, and
 * getResult returns that response after doSubmit.
 */
package com.lorvezo.vpn.rmi;

import com.lorvezo.vpn.Settings;
import com.lorvezo.vpn.parser.ProfileParser;
import com.lorvezo.vpn.rmi.resp.GetProfileResp;
import com.lorvezo.vpn.utils.DesBase64;
import com.lorvezo.vpn.utils.HttpClient;
import com.lorvezo.vpn.utils.LogUtil;
import com.lorvezo.vpn.utils.StringUtil;
import com.lorvezo.vpn.utils.Tools;

import java.util.Objects;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Gets the product profile: web servers, web domains, mail servers and the support sites.
 */
public class GetProfile {

    /**
     * Appended to the server's base URL to form the endpoint.
     */
    private static final String InterfaceUrl = "/Win/1.0/GetProfile";

    /**
     * Null after any failure, and reset at the start of each call.
     */
    private GetProfileResp result = null;

    public boolean doSubmit(String webServer) {
        // Cleared first so a failed call never exposes an earlier profile.
        result = null;

        if (StringUtil.isEmpty(webServer)) {
            return false;
        }

        StringBuffer url = new StringBuffer();
        url.append(webServer).append(InterfaceUrl);

        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("domain", "SaveVPN");
        // The app's version constant is sent here, not a fixed string.
        formBodyBuilder.add("version", Settings.Constant.appVersion);
        formBodyBuilder.add("deviceId", Tools.toString(Settings.Variable.deviceId));
        formBodyBuilder.add("platform", Tools.toString(Settings.Variable.appPlatform));
        formBodyBuilder.add("terminal", Tools.toString(Settings.Variable.terminal));
        formBodyBuilder.add("language", Tools.toString(Settings.Variable.language));

        Response response = null;
        boolean bRet = false;
        try {
            FormBody formBody = formBodyBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.post(formBody).url(url.toString());
            response = HttpClient.execute(requestBuilder.build());
            // A non-2xx status returns false without parsing.
            if (response.isSuccessful()) {
                String body = Objects.requireNonNull(response.body()).string();
                // Decryption comes before the empty check, so an empty result counts as failure.
                body = DesBase64.decrypt("DES_KEY_PLACEHOLDER", body);
                if (StringUtil.notEmpty(body)) {
                    // A new parser is made each time, since ProfileParser keeps its response in a
                    // field.
                    result = new ProfileParser().doParser(body);
                    // ProfileParser returns null on malformed XML, which makes the call fail.
                    bRet = result != null;
                }
            }
        } catch (Exception e) {
            // Network, decryption and parse errors all leave result null.
            result = null;
            bRet = false;
            LogUtil.e(e);
        } finally {
            // Runs on every path so the response is released even after an exception.
            HttpClient.close(response);
        }
        return bRet;
    }

    /**
     * Valid only after doSubmit has returned true.
     */
    public GetProfileResp getResult() {
        return result;
    }
}
