/*
 * Keeps one lazily built OkHttpClient for HTTPS requests and one for plain HTTP, chosen by each
 * request's scheme. The newCall overloads with timeouts derive a per-call client and apply each
 * timeout, in seconds, only when it is positive, so 0 keeps the base client's value. The execute
 * overloads run a call synchronously and the Callback overload enqueues it. close shuts a response
 * and ignores null and exceptions.
 */
package com.lorvezo.vpn.utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient {
	private static OkHttpClient httpClient = null;
	private static OkHttpClient httpsClient = null;

	private HttpClient() {
	}

	/**
	 * Synchronized so that concurrent first calls build each client only once. The HTTPS and HTTP
	 * clients are cached separately.
	 */
	public static synchronized OkHttpClient getInstance(Request request) {
		if (request.isHttps()) {
			if (httpsClient != null) {
				return httpsClient;
			}
			// Uses the platform's default certificate and hostname verification
			httpsClient = new OkHttpClient.Builder().build();
			return httpsClient;
		} else {
			if (httpClient == null) {
				httpClient = new OkHttpClient.Builder().build();
			}
			return httpClient;
		}
	}

	public static Call newCall(Request request) {
		return getInstance(request).newCall(request);
	}

	public static Call newCall(Request request, int connTimeout) {
		return newCall(request, connTimeout, 0);
	}

	public static Call newCall(Request request, int connTimeout, int readTimeout) {
		return newCall(request, connTimeout, readTimeout, 0);
	}

	public static Call newCall(Request request, int connTimeout, int readTimeout, int writeTimeout) {
		OkHttpClient client = getInstance(request);
		// newBuilder derives a client that shares the base client's connection pool and
		// dispatcher, so the timeouts set here affect only this call.
		OkHttpClient.Builder builder = client.newBuilder();
		if (connTimeout > 0) {
			builder.connectTimeout(connTimeout, TimeUnit.SECONDS);
		}
		if (readTimeout > 0) {
			builder.readTimeout(readTimeout, TimeUnit.SECONDS);
		}
		if (writeTimeout > 0) {
			builder.writeTimeout(writeTimeout, TimeUnit.SECONDS);
		}
		return builder.build().newCall(request);
	}

	public static Response execute(Request request) throws IOException {
		return newCall(request).execute();
	}

	public static Response execute(Request request, int connTimeout) throws IOException {
		return newCall(request, connTimeout).execute();
	}

	public static Response execute(Request request, int connTimeout, int readTimeout) throws IOException {
		return newCall(request, connTimeout, readTimeout).execute();
	}

	public static Response execute(Request request, int connTimeout, int readTimeout, int writeTimeout)
			throws IOException {
		return newCall(request, connTimeout, readTimeout, writeTimeout).execute();
	}

	public static void execute(Request request, Callback callback) {
		newCall(request).enqueue(callback);
	}

	public static void close(Response response) {
		if (response == null) {
			return;
		}
		try {
			response.close();
		} catch (Exception e) {
		}
	}
}
