/*
 * Times a HEAD request to measure HTTP reachability. The result is the elapsed milliseconds when
 * the status is 200 to 399. It is -1 for other statuses and for exceptions such as a malformed URL
 * or a timeout.
 */
package com.lorvezo.vpn.utils;

import okhttp3.Request;
import okhttp3.Response;

public class HttpPing {
	public static long pingHttp(String httpUrl) {
		// Timeout is in seconds
		return pingHttp(httpUrl, 10);
	}

	public static long pingHttp(String url, int timeout) {
		Response response = null;
		long start = System.currentTimeMillis();
		Request request = new Request.Builder().head().url(url).build();
		long result = -1;
		try {
			// The timeout applies only to connecting; read and write timeouts keep the client's
			// defaults.
			response = HttpClient.execute(request, timeout);
			if (response.code() > 199 && response.code() < 400) {
				long end = System.currentTimeMillis();
				result = end - start;
			}
		} catch (Exception e) {
			result = -1;
		} finally {
			HttpClient.close(response);
		}
		return result;
	}
}
