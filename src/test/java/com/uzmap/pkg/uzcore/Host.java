package com.uzmap.pkg.uzcore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Does the APICloud engine's part under Robolectric: a host Activity, modules built on its web view,
 * JavaScript calls with their JSON, the screens the modules open, and the dialogs they show.
 */
public class Host {

	/**
	 * The host Activity the modules run in; its web view receives their activity results.
	 */
	public final HostActivity activity;
	public final UZWebView webView;
	/** Every answer that reached a JavaScript callback, in order. */
	public final List<JSONObject> replies = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** Whether the user grants what a permission screen asks for. */
	public boolean grant = true;
	/** Every screen opened, in order, still open or not. */
	public final List<Activity> screens = new ArrayList<>();
	/**
	 * Screens started and not yet finished, in start order; top() reads it from the end.
	 */
	private final List<Opened> open = new ArrayList<>();
	/**
	 * How many shown dialogs have been looked at, so each is handled once.
	 */
	private int dialogsSeen;

	/** A screen that is open, and whom to tell when it finishes. */
	private static class Opened {
		ActivityController<Activity> controller;
		Activity opener;
		Intent intent;
		int requestCode;
	}

	public Host() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // the phone's Bluetooth is on
		activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		webView = new UZWebView(activity);
		// Set before any screen can finish, since HostActivity hands every result to it.
		activity.webView = webView;
	}

	public UZModule module(String className) throws Exception {
		// The module class needs a public constructor that takes a UZWebView.
		return (UZModule) Class.forName(className).getConstructor(UZWebView.class).newInstance(webView);
	}

	/** Calls jsmethod_name; a synchronous method's answer comes back as JSON, an asynchronous one's as null. */
	public JSONObject call(UZModule module, String name, JSONObject params) throws Exception {
		// Every callback answer goes to replies, which is synchronized because answers can come
		// from other threads.
		UZModuleContext context = new UZModuleContext(activity, params, replies::add);
		// The method must be public, named jsmethod_ plus the name, and take one UZModuleContext;
		// an exception inside the module comes out wrapped in an InvocationTargetException.
		Object result = module.getClass().getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
		// The returned object's toString must be JSON text.
		return result == null ? null : new JSONObject(result.toString());
	}

	/** Lets the main looper run for the given time, answering each screen that a module opened. */
	public void run(long millis) throws Exception {
		// Robolectric's clock moves only by idleFor, so the loop runs millis / 50 rounds, rounded
		// up: 4000 ms is 80 rounds.
		long end = SystemClock.uptimeMillis() + millis;
		while (SystemClock.uptimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Screens and dialogs are answered after each step, so what they send back is handled
			// in the same run.
			answerScreens();
			answerDialogs();
		}
	}

	/** Opens each screen started since, answers its permission request, hands on the result of each that finished. */
	@SuppressWarnings("unchecked")
	private void answerScreens() throws Exception {
		List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
		ShadowActivity.IntentForResult started;
		// Only the host activity's starts are read; top() decides which screen gets the result.
		while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			starts.add(0, started); // the last started comes first
		}
		for (ShadowActivity.IntentForResult start : starts) {
			Intent intent = start.intent;
			// An intent without a component is not built as a screen.
			if (intent.getComponent() == null) {
				continue; // the system's own permission request, answered below
			}
			Opened opened = new Opened();
			// Taken before the new screen joins open, so a screen is never its own opener.
			opened.opener = top();
			opened.intent = intent;
			opened.requestCode = start.requestCode;
			opened.controller = Robolectric.buildActivity(
					(Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
			Activity screen = opened.controller.get();
			System.out.println("  screen: " + screen.getClass().getName());
			screens.add(screen);
			open.add(opened);
			// Only the screen's last request is answered, once, right after setup.
			ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
			if (request != null) {
				// Zeros mean PERMISSION_GRANTED; -1 is PERMISSION_DENIED.
				int[] results = new int[request.requestedPermissions.length];
				if (grant) {
					// Granting on the application too lets later permission checks pass without
					// another screen.
					shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
				} else {
					java.util.Arrays.fill(results, -1);
				}
				screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			}
		}
		// Iterates a copy because finished entries are removed from open.
		for (Opened opened : new ArrayList<>(open)) {
			Activity screen = opened.controller.get();
			if (screen.isFinishing()) {
				open.remove(opened);
				// A negative request code gets no result handed back.
				if (opened.requestCode >= 0) {
					shadowOf(opened.opener).receiveResult(opened.intent, shadowOf(screen).getResultCode(),
							shadowOf(screen).getResultIntent());
				}
				// Takes the finished screen through the rest of its lifecycle.
				opened.controller.pause().stop().destroy();
			}
		}
	}

	/** The screen on top, that a screen started now is started from. */
	private Activity top() {
		// The newest unfinished screen wins; with none, the host activity.
		for (int i = open.size() - 1; i >= 0; i--) {
			if (!open.get(i).controller.get().isFinishing()) {
				return open.get(i).controller.get();
			}
		}
		return activity;
	}

	/** Presses the positive button of each dialog shown since that has one, printing its title and message. */
	private void answerDialogs() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// A dialog looked at once is not looked at again, even if it was left unanswered.
		for (; dialogsSeen < shown.size(); dialogsSeen++) {
			Dialog dialog = shown.get(dialogsSeen);
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
				// Dialogs without a visible positive button are left open.
				if (ok != null && ok.getVisibility() == View.VISIBLE) {
					ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
					System.out.println("  dialog: " + shadow.getTitle() + " / " + shadow.getMessage());
					ok.performClick();
				}
			}
		}
	}
}
