/*
 * Stand-in for the APICloud engine's call context: the JSON arguments of one JavaScript call and
 * the JavaScript callback that the module answers through.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.webkit.ValueCallback;

import org.json.JSONObject;

public class UZModuleContext {

	private final Context mContext;
	private final JSONObject mParams;
	private ValueCallback<JSONObject> mCallback;

	public UZModuleContext(Context context, JSONObject params, ValueCallback<JSONObject> callback) {
		mContext = context;
		mParams = params;
		mCallback = callback;
	}

	/** The argument, or null when the call did not give it. */
	public String optString(String key) {
		return mParams.has(key) ? mParams.optString(key) : null;
	}

	public Context getContext() {
		return mContext;
	}

	/** Answers JavaScript; with delete set the callback is dropped and later answers are lost. */
	public synchronized void success(JSONObject ret, boolean delete) {
		ValueCallback<JSONObject> callback = mCallback;
		if (delete) {
			mCallback = null;
		}
		if (callback != null) {
			callback.onReceiveValue(ret);
		}
	}
}
