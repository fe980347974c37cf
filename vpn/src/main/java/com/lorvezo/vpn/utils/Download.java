/*
 * Streams an OkHttp response body into a file under a save directory and reports to its registered
 * listeners. enqueue sends the request through HttpClient with this object as the callback, so
 * OkHttp later calls onFailure or onResponse. onResponse settles on a file name, writes the body
 * in 2048-byte chunks while reporting percentage progress, and ends with onDownloadSuccess or
 * onDownloadFailed.
 */
package com.lorvezo.vpn.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class Download implements Callback {
	private String saveDir;

	private String fileName;

	private long contentLength = 0;

	private List<Listener> listeners = new ArrayList<>();

	/**
	 * Takes the name from the Content-Disposition filename parameter, cut at the next ';', with
	 * quotes stripped and URL-decoded: attachment; filename="a%20b.zip" gives "a b.zip". Without
	 * that parameter it uses the text after the last '/' of the request URL's file, which includes
	 * any query, so /f/app.zip?v=1 gives app.zip?v=1. Any exception yields null.
	 */
	public static String getFileName(Response response) {
		try {
			String fileName = response.header("Content-Disposition");
			if (!StringUtil.isEmpty(fileName) && fileName.contains("filename=")) {
				int beginIndex = fileName.indexOf("filename=");
				// Skips the 9 characters of "filename=" itself.
				fileName = fileName.substring(beginIndex + 9);
				int endIndex = fileName.indexOf(";");
				if (endIndex > 0) {
					fileName = fileName.substring(0, endIndex);
				}
				fileName = fileName.replace("\"", "").trim();
				fileName = URLDecoder.decode(fileName, "UTF-8");
			} else {
				URL requestUrl = response.request().url().url();
				String file = requestUrl.getFile();
				int index = file.lastIndexOf("/");
				if (index > -1) {
					fileName = file.substring(index + 1);
				}
			}
			return fileName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Download(final String saveDir, final String fileName) {
		this(saveDir, fileName, null);
	}

	public Download(final String saveDir, final String fileName, Listener listener) {
		this.saveDir = saveDir;
		this.fileName = fileName;
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public Call newCall(Request request) {
		// A connect timeout of 0 keeps the shared client's own setting, and the read timeout is
		// 600 seconds.
		return HttpClient.newCall(request, 0, 600);
	}

	public void enqueue(Request request) {
		newCall(request).enqueue(this);
	}

	@Override
	public void onFailure(Call call, IOException e) {
		for (Listener listener : listeners) {
			listener.onDownloadFailed(e);
		}
	}

	@Override
	public void onResponse(Call call, Response response) {
		InputStream is = null;
		byte[] bytes = new byte[2048];
		int readLength = 0;
		long readTotal = 0;
		FileOutputStream fos = null;
		boolean isSuccess = false;
		File file = null;
		try {
			String savePath = checkDir(saveDir);
			is = response.body().byteStream();
			// Kept in the field so getContentLength can report it once the response has arrived.
			contentLength = response.body().contentLength();
			// A non-2xx status goes to the catch block, so listeners get onDownloadFailed and no
			// file is created.
			if (!response.isSuccessful()) {
				throw new IOException("Unexpected code " + response.code());
			}
			boolean nameFromResponse = false;
			if (StringUtil.isEmpty(fileName)) {
				// The resolved name is stored in the field, so later responses on this object
				// reuse it. A null name makes the File constructor throw, and that is reported as
				// a failure.
				fileName = getFileName(response);
				nameFromResponse = true;
			}
			file = new File(savePath, fileName);
			// Only names chosen by the server are checked, because they could hold ".." segments
			// that lead outside the save directory.
			if (nameFromResponse && !isInsideDir(savePath, file)) {
				throw new IOException("Invalid file name: " + fileName);
			}
			fos = new FileOutputStream(file);
			while ((readLength = is.read(bytes)) != -1) {
				fos.write(bytes, 0, readLength);
				readTotal += readLength;
				// Progress is a percentage, e.g. 512 of 2048 bytes gives 25. When the length is
				// unknown (-1), it stays 0.
				int progress = contentLength > 0 ? (int) ((readTotal * 1.0f / contentLength) * 100.0f) : 0;
				for (Listener listener : listeners) {
					listener.onDownloading(progress);
				}
				// A cancel fails the download, so listeners get onDownloadFailed and the partial
				// file is deleted below.
				if (call.isCanceled()) {
					throw new IOException("Canceled");
				}
			}
			fos.flush();
			isSuccess = true;
		} catch (Exception e) {
			for (Listener listener : listeners) {
				listener.onDownloadFailed(e);
			}
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
		if (isSuccess) {
			for (Listener listener : listeners) {
				listener.onDownloadSuccess();
			}
		} else {
			if (call.isCanceled() && file != null) {
				file.delete();
			}
		}
	}

	public long getContentLength() {
		return contentLength;
	}

	public void addListener(List<Listener> listeners) {
		this.listeners.addAll(listeners);
	}

	public void addListener(Listener listener) {
		this.listeners.add(listener);
	}

	public boolean removeListener(List<Listener> listeners) {
		return this.listeners.removeAll(listeners);
	}

	public boolean removeListener(Listener listener) {
		return this.listeners.remove(listener);
	}

	/**
	 * Compares canonical paths so that ".." segments are resolved. Adding the separator stops
	 * /data2/x from passing for the base /data, and the name ../x, which resolves to /x, fails.
	 */
	private static boolean isInsideDir(String dir, File file) throws IOException {
		String base = new File(dir).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

	/**
	 * Creates the directory tree if it is absent and returns its absolute path. If mkdirs fails,
	 * opening the FileOutputStream fails later and the download is reported as failed.
	 */
	private String checkDir(String saveDir) {
		File file = new File(saveDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Callbacks run on OkHttp's callback thread, not on the thread that called enqueue.
	 */
	public static interface Listener {
		void onDownloadSuccess();

		void onDownloading(int progress);

		void onDownloadFailed(Exception e);
	}
}
