/*
 * Base class for HttpService2 callbacks. Call setContext before any error can arrive, because the
 * default error handler builds its Toast from context.
 */
package com.talratix.ytjj.http;

import android.content.Context;
import android.widget.Toast;

/**
 * 网络请求的回调：init() 在请求开始时调用，结果在 UI 线程交给 handlerResponse 或 onHttpServiceError
 */
public abstract class HttpServiceHandler {
	protected Context context;

	protected abstract void init();

	protected void setContext(Context context) {
		this.context = context;
	}

	protected abstract boolean handlerResponse(String jsonStr);

	public void onHttpServiceError(Exception e) {
		Toast.makeText(context, "网络连接失败，请稍后再试！", Toast.LENGTH_LONG).show();
	}
}
