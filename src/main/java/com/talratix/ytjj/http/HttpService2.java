/*
 * Runs one form-encoded POST per call on a new thread, then hands the reply text or the exception
 * to the caller's HttpServiceHandler on the main thread. The shared, lazily built instance keeps
 * one Handler on the main Looper for that hand-off. init() runs on the caller's thread before the
 * new thread starts. After that, exactly one of handlerResponse or onHttpServiceError is posted.
 */
package com.talratix.ytjj.http;

import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

/**
 * 在后台线程以 POST 表单调用服务，结果交回 UI 线程
 */
public class HttpService2 {
	private static HttpService2 instance;
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	public static synchronized HttpService2 getInstance() {
		if (instance == null) {
			instance = new HttpService2();
		}
		return instance;
	}

	/**
	 * @param timeout 超时秒数
	 */
	public void callService(final String url, final Map<String, String> params,
			final HttpServiceHandler handler, final int timeout) {
		handler.init();
		new Thread() {
			@Override
			public void run() {
				try {
					StringBuilder body = new StringBuilder();
					for (Map.Entry<String, String> entry : params.entrySet()) {
						// The first pair gets no separator. {a=1, b=x y} becomes a=1&b=x+y, in the
						// map's iteration order.
						body.append(body.length() == 0 ? "" : "&")
								.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// timeout is given in seconds, so 10 becomes 10000 ms. A value of 0 means wait
					// without limit.
					conn.setConnectTimeout(timeout * 1000);
					conn.setReadTimeout(timeout * 1000);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
					final String reply = scanner.hasNext() ? scanner.next() : "";
					scanner.close();
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							handler.handlerResponse(reply);
						}
					});
				} catch (final Exception e) {
					// Every failure arrives here, including an HTTP error status, because
					// getInputStream throws for one.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							handler.onHttpServiceError(e);
						}
					});
				}
			}
		}.start();
	}
}
