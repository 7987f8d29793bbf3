package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.content.Intent;

/** The host Activity that the APICloud engine gives its modules; it hands activity results to the web view. */
public class HostActivity extends Activity {

	UZWebView webView;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// webView must be set before any result arrives; Host sets it in its constructor.
		webView.onActivityResult(requestCode, resultCode, data);
	}
}
