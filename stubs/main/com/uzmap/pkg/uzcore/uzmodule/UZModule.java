/*
 * Stand-in for the APICloud engine's module base class: a module reaches its host Activity
 * through it, and starts other screens from it.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

	private final UZWebView mWebView;

	public UZModule(UZWebView webView) {
		mWebView = webView;
	}

	public Context context() {
		return mWebView.getActivity();
	}

	public void startActivity(Intent intent) {
		mWebView.getActivity().startActivity(intent);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		mWebView.startActivityForResult(this, intent, requestCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
