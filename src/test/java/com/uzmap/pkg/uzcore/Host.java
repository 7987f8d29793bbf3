package com.uzmap.pkg.uzcore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Does the APICloud engine's part under Robolectric: a host Activity, modules built on its web view,
 * JavaScript calls with their JSON, and the screens the modules open for a result.
 */
public class Host {

	public final HostActivity activity;
	public final UZWebView webView;
	/** Every answer that reached a JavaScript callback, in order. */
	public final List<JSONObject> replies = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** Whether the user grants what a permission screen asks for. */
	public boolean grant = true;

	public Host() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // the phone's Bluetooth is on
		activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		webView = new UZWebView(activity);
		activity.webView = webView;
	}

	public UZModule module(String className) throws Exception {
		return (UZModule) Class.forName(className).getConstructor(UZWebView.class).newInstance(webView);
	}

	/** Calls jsmethod_name; a synchronous method's answer comes back as JSON, an asynchronous one's as null. */
	public JSONObject call(UZModule module, String name, JSONObject params) throws Exception {
		UZModuleContext context = new UZModuleContext(activity, params, replies::add);
		Object result = module.getClass().getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
		return result == null ? null : new JSONObject(result.toString());
	}

	/** Lets the main looper run for the given time, answering each screen that a module opened. */
	public void run(long millis) throws Exception {
		long end = SystemClock.uptimeMillis() + millis;
		while (SystemClock.uptimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			answerScreens();
		}
	}

	@SuppressWarnings("unchecked")
	private void answerScreens() throws Exception {
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			Intent intent = started.intent;
			if (intent.getComponent() == null) {
				continue; // the system's own permission request, answered below
			}
			ActivityController<Activity> controller = Robolectric.buildActivity(
					(Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
			Activity screen = controller.get();
			ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
			if (request != null) {
				int[] results = new int[request.requestedPermissions.length];
				if (grant) {
					shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
				} else {
					java.util.Arrays.fill(results, -1);
				}
				screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			}
			if (screen.isFinishing()) {
				shadowOf(activity).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
			}
		}
	}
}
