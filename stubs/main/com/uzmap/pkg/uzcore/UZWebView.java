/*
 * Stand-in for the APICloud engine's web view, which the engine hands to every module it builds.
 * It holds the host Activity that the modules run in, and hands an activity result on to the
 * module that asked for it.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;

public class UZWebView {

	private final Activity mActivity;
	private final SparseArray<UZModule> mWaiting = new SparseArray<>();

	public UZWebView(Activity activity) {
		mActivity = activity;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public void startActivityForResult(UZModule module, Intent intent, int requestCode) {
		mWaiting.put(requestCode, module);
		mActivity.startActivityForResult(intent, requestCode);
	}

	/** The host Activity calls this from its own onActivityResult. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		UZModule module = mWaiting.get(requestCode);
		mWaiting.remove(requestCode);
		if (module != null) {
			module.onActivityResult(requestCode, resultCode, data);
		}
	}
}
