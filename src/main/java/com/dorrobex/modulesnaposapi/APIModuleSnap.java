/*
 * Connects script calls from a hosting web view to an ECG open-API helper and then routes the user
 * to the login or main screen. The first call to jsmethod_startSnapOS reads the display density
 * and app version, creates a storage folder, starts the SDK and registers a connect listener.
 * Every call then stores its module context, overwrites the user fields with any non-empty
 * parameters and logs in. The login callback picks which activity to open. Static fields hold the
 * shared context, paths and user data that other classes read through the getters, and finishSdk
 * clears the flag so the next start runs the setup again.
 */
package com.dorrobex.modulesnaposapi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.dorrobex.modulesnaposapi.ui.LoginActivity;
import com.dorrobex.modulesnaposapi.ui.MainActivity;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.EcgOpenApiHelper;
import com.calnenex.osdk.beans.ConnectErr;
import com.calnenex.osdk.beans.LoginErr;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class APIModuleSnap extends UZModule {

	/**
	 * Set in the constructor, so it points to the most recently created module.
	 */
	public static APIModuleSnap instance;
	private static final String appId = "YOUR_APP_ID";
	private static final String appSecret = "YOUR_APP_SECRET";
	private UZModuleContext mModuleContext;
	static final int ACTIVITY_REQUEST_CODE_A = 0x64;

	/**
	 * Stays null until the first start call, so getEcgContext returns null before then.
	 */
	public static Context mAppContext;
	private static String rootDir;
	private static String versionName = "";
	private static int versionCode = 0;
	public static float dpi = 0.0f;

	/**
	 * These are static, so values passed to one start call carry over to later calls and
	 * instances.
	 */
	public static String userName = "YOUR_USERNAME";
	public static String passWord = "YOUR_PASSWORD";
	public static String trueName = "";
	public static String sex = "";
	public static String age = "";
	private static EcgOpenApiCallback.ConnectCallback connectCallback;
	private AlertDialog.Builder mAlert;
	private boolean initFlag = false;

	public APIModuleSnap(UZWebView webView) {
		super(webView);
		Log.i("App", "--- appId:" + appId);

		instance = this;
	}

	public UZModuleContext getUZModuleContext() {
		return mModuleContext;
	}

	/**
	 * While a dialog built here is open, mAlert is not null, so a second call returns without a
	 * dialog or a callback.
	 */
	public void jsmethod_showAlert(final UZModuleContext moduleContext) {
		if (mAlert == null) {
			String showMsg = moduleContext.optString("msg");
			mAlert = new AlertDialog.Builder(context());
			mAlert.setTitle("包名:"
					+ moduleContext.getContext().getApplicationInfo().packageName);
			mAlert.setMessage(showMsg);
			mAlert.setCancelable(false);
			mAlert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Cleared so the next call can build a new dialog.
					mAlert = null;
					JSONObject ret = new JSONObject();
					try {
						ret.put("buttonIndex", 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					moduleContext.success(ret, true);
				}
			});
			mAlert.show();
		}
	}

	/**
	 * Only the first call after creation or finishSdk sets things up. The SDK is started before
	 * the connect listener is set, and mAppContext is set before any other step.
	 */
	public void jsmethod_startSnapOS(UZModuleContext moduleContext) {
		if (!initFlag) {
			mAppContext = moduleContext.getContext();
			initOther(moduleContext);
			initDir(moduleContext);

			EcgOpenApiHelper.getInstance().initOsdk(moduleContext.getContext(), appId, appSecret);
			initFlag = true;
			EcgOpenApiHelper.getInstance().setConnectCallback(new MyConnectCallback(moduleContext));
		}

		// loginCallback opens activities from this context, so it tracks the latest call.
		mModuleContext = moduleContext;

		// Missing or empty parameters keep the earlier value. For example, an empty AGE leaves age
		// unchanged.
		String tmp;
		tmp = moduleContext.optString("USERNAME");
		if (!TextUtils.isEmpty(tmp))
			userName = tmp;
		tmp = moduleContext.optString("PASSWORD");
		if (!TextUtils.isEmpty(tmp))
			passWord = tmp;
		tmp = moduleContext.optString("TRUENAME");
		if (!TextUtils.isEmpty(tmp))
			trueName = tmp;
		tmp = moduleContext.optString("SEX");
		if (!TextUtils.isEmpty(tmp))
			sex = tmp;
		tmp = moduleContext.optString("AGE");
		if (!TextUtils.isEmpty(tmp))
			age = tmp;

		Login();
	}

	public static Context getEcgContext() {
		return mAppContext;
	}

	/**
	 * If the helper throws, initFlag stays true and the next start skips setup.
	 */
	public void finishSdk() throws IOException {
		EcgOpenApiHelper.getInstance().finishSdk();

		initFlag = false;
	}

	private void initDir(UZModuleContext moduleContext) {

		// The external storage root is used when it is mounted, otherwise the app cache folder.
		// Either way the package name is added, giving "<base>/<package name>".
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {// 首先判断sd卡是否可用，可用则使用sd卡目录作为App的主目录
			rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {// 否则使用应用的缓存目录
			File internalCacheDir = moduleContext.getContext().getCacheDir();
			rootDir = internalCacheDir.getAbsolutePath();
		}
		rootDir += "/" + moduleContext.getContext().getPackageName();
		createFileDir(rootDir);
	}

	/**
	 * app文件存放方法。
	 */
	public void createFileDir(String dir) {
		File file = new File(dir);
		// Any missing parent folders are created as well, and an existing folder is left alone.
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	private void initOther(UZModuleContext moduleContext) {
		WindowManager wm = (WindowManager) moduleContext.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display dis = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		dis.getMetrics(dm);
		// Vertical density only, kept static for other classes.
		dpi = dm.ydpi;
		try {
			String pn = moduleContext.getContext().getPackageName();
			versionCode = moduleContext.getContext().getPackageManager()
					.getPackageInfo(pn, 0).versionCode;
			versionName = moduleContext.getContext().getPackageManager()
					.getPackageInfo(pn, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An outside listener that connect events are passed on to. When it is null, events are only
	 * handled in MyConnectCallback.
	 */
	public static void setConnectCallback(
			EcgOpenApiCallback.ConnectCallback connectCallback) {
		APIModuleSnap.connectCallback = connectCallback;
	}

	private class MyConnectCallback implements EcgOpenApiCallback.ConnectCallback {

		UZModuleContext moduleContext;
		public MyConnectCallback(UZModuleContext moduleContext) {
			super();
			this.moduleContext = moduleContext;
		}

		@Override
		public void deviceSocketConnect(int sampleRate) {
			// MainActivity is opened only when no instance is recorded, and the sample rate is
			// passed on either way.
			if(MainActivity.instance == null){
				startActivity(new Intent(moduleContext.getContext(),
						MainActivity.class));
			}
			
			if (connectCallback != null) {
				connectCallback.deviceSocketConnect(sampleRate);
			}
		}

		@Override
		public void deviceSocketDisconnect(ConnectErr errInfo) {
			if (connectCallback != null) {
				connectCallback.deviceSocketDisconnect(errInfo);
			}
		}

	}

	public static String getRootDir() {
		return rootDir;
	}

	public static int getVersionCode() {
		return versionCode;
	}

	public static String getVersionName() {
		return versionName;
	}

	/**
	 * For example, name "1.2" and code 12 give "1.2(12)".
	 */
	public static String getVersion() {
		return versionName + "(" + versionCode + ")";
	}

	/**
	 * 登录
	 */
	private void Login() {
		// The result arrives in loginCallback, which needs mModuleContext to be set by a start
		// call.
		EcgOpenApiHelper.getInstance().login(userName, passWord,
				loginCallback);
	}

	EcgOpenApiCallback.LoginCallback loginCallback = new EcgOpenApiCallback.LoginCallback() {

		@Override
		public void loginFailed(LoginErr errInfo) {

			// Only a default branch exists, so every error code opens LoginActivity.
			switch (errInfo.getCode()) {
			default:
				startActivity(new Intent(mModuleContext.getContext(),
						LoginActivity.class));
				break;
			}

		}

		@Override
		public void loginOk() {
			
			// Even after loginOk, the helper's own state decides the route: if it is not logged
			// in, auto-login is switched on and the login screen is shown.
			if(!EcgOpenApiHelper.getInstance().isLogin()){
				//非登录状态
				EcgOpenApiHelper.getInstance().setAutoLogin(true);
				startActivity(new Intent(mModuleContext.getContext(),
						LoginActivity.class));
			}else if(MainActivity.instance == null){
				startActivity(new Intent(mModuleContext.getContext(),
						MainActivity.class));
			}

		}
	};

}
