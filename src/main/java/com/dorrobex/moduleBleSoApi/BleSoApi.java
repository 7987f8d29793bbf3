/*
 * Exposes Bluetooth LE device operations to a web page as a UZModule. Each jsmethod_*_sync call
 * first runs Init, which picks a device helper for a type code ("TZ", "XZ" or "XT"). The call then
 * runs one operation (search, connect or stop) and answers with a JSON object holding "result" and
 * "resultMsg". Later device events come through MyBleDeviceCallBack, which wraps each one as a
 * JSON message with "msgType" and "msgBody". The helper, the last context and the user profile
 * values are instance state shared by all calls, and Init must run before any helper call. When
 * permissions are missing, the search waits until onActivityResult gets the answer from
 * CheckPermissionActivity.
 */
package com.dorrobex.moduleBleSoApi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dorrobex.moduleBleSoApi.DataModule.BleDeviceModule;
import com.dorrobex.moduleBleSoApi.DataModule.ResultModule;
import com.dorrobex.moduleBleSoApi.Device.BaseBleDeviceHelp;
import com.dorrobex.moduleBleSoApi.Device.BleDeviceCallBack;
import com.dorrobex.moduleBleSoApi.Device.BleDeviceHelp;
import com.dorrobex.moduleBleSoApi.Device.BleXtDeviceHelp;
import com.dorrobex.moduleBleSoApi.Device.BleXzDeviceHelp;
import com.google.gson.Gson;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BleSoApi extends UZModule {
	/**
	 * Log tag for every log line in this class except the user getters, which log under
	 * "BleSoApi".
	 */
	static String tag = "BleResultsTAG";
	/**
	 * Builder of the alert currently on screen; non-null means an alert is open, so showAlert
	 * ignores new requests until its button clears this field.
	 */
	private AlertDialog.Builder mAlert;

	/**
	 * 扫描附近的蓝牙设备，扫描结果以事件形式通知客户端。
	 */
	public ModuleResult jsmethod_bleSeach_sync(UZModuleContext context) {
		final JSONObject syncRessult = new JSONObject();
		try {
			syncRessult.put("result", "SUCCESS");
			syncRessult.put("resultMsg", "操作成功");
			// Init must run before searchBleDevice because it selects bleDeviceHelp and stores the
			// context that search events are sent to; an exception turns the result into FAIL.
			Init(context, false, "TZ");
			// Only the immediate outcome of starting the search is returned here; devices found
			// later arrive as events through the callback handed to the helper in Init.
			ResultModule result = bleDeviceHelp.searchBleDevice();
			syncRessult.put("result", result.getResult());
			syncRessult.put("resultMsg", result.getResultMsg());
		} catch (Exception ex) {
			try {
				syncRessult.put("result", "FAIL");
				syncRessult.put("resultMsg", ex.getMessage());
			} catch (Exception ex2) {
			}
		}
		return new ModuleResult(syncRessult);
	}

	/**
	 * Same flow as jsmethod_bleSeach_sync but selects the "XZ" helper; neither search method
	 * checks permissions first.
	 */
	public ModuleResult jsmethod_bleXzSeach_sync(UZModuleContext context) {
		final JSONObject syncRessult = new JSONObject();
		try {
			syncRessult.put("result", "SUCCESS");
			syncRessult.put("resultMsg", "操作成功");
			Init(context, false, "XZ");
			ResultModule result = bleDeviceHelp.searchBleDevice();
			syncRessult.put("result", result.getResult());
			syncRessult.put("resultMsg", result.getResultMsg());
		} catch (Exception ex) {
			try {
				syncRessult.put("result", "FAIL");
				syncRessult.put("resultMsg", ex.getMessage());
			} catch (Exception ex2) {
			}
		}
		return new ModuleResult(syncRessult);
	}

	/**
	 * Copies optional profile values from the call's parameters into the instance fields, in the
	 * order name, age, height, sex; an empty or absent value keeps the previous one. A parse
	 * failure is logged and skips every later field, e.g. age "abc" leaves height and sex
	 * unchanged even when they are supplied.
	 */
	private void getUserInfo(UZModuleContext context) {
		try {
			String strTrueName = context.optString("trueName");
			String strAge = context.optString("age");
			String strHeight = context.optString("height");
			String strSex = context.optString("sex");
			if (!TextUtils.isEmpty(strTrueName)) {
				this.userTrueName = strTrueName;
			}
			if (!TextUtils.isEmpty(strAge)) {
				this.userAge = Integer.parseInt(strAge);
			}
			if (!TextUtils.isEmpty(strHeight)) {
				this.userHeight = Integer.parseInt(strHeight);
			}
			// "男" maps to 0 and "女" to 1; any other non-empty text must parse as an integer or the
			// update stops there.
			if (!TextUtils.isEmpty(strSex)) {
				if ("男".equals(strSex)) {
					this.userSex = 0;
				} else if ("女".equals(strSex)) {
					this.userSex = 1;
				} else {
					this.userSex =Integer.parseInt(strSex);
				}

			}
		} catch (Exception ex) {
			Log.e(tag, ex.getMessage());
		}
	}

	/**
	 * Connects the "TZ" helper to the device at "deviceAddress"; an exception is only logged, and
	 * the reply keeps whatever was put into it before the failure.
	 */
	public ModuleResult jsmethod_bleConnectDevice_sync(UZModuleContext context) {
		final JSONObject syncRessult = new JSONObject();
		try {
			String strDeviceAddress = context.optString("deviceAddress");
			// This "fail" value stays in the reply only when Init or the connect call throws.
			syncRessult.put("result", "fail");
			syncRessult.put("resultMsg", "操作成功");
			Init(context, false, "TZ");
			ResultModule result = bleDeviceHelp.connectDeviceByAddress(strDeviceAddress);
			syncRessult.put("result", result.getResult());
			syncRessult.put("resultMsg", result.getResultMsg());
		} catch (Exception ex) {
			Log.e(tag, ex.getMessage());

		}
		return new ModuleResult(syncRessult);
	}

	/**
	 * Same as jsmethod_bleConnectDevice_sync with the "XZ" helper.
	 */
	public ModuleResult jsmethod_bleConnectXzDevice_sync(UZModuleContext context) {
		final JSONObject syncRessult = new JSONObject();
		try {
			String strDeviceAddress = context.optString("deviceAddress");
			syncRessult.put("result", "fail");
			syncRessult.put("resultMsg", "操作成功");
			Init(context, false, "XZ");
			ResultModule result = bleDeviceHelp.connectDeviceByAddress(strDeviceAddress);
			syncRessult.put("result", result.getResult());
			syncRessult.put("resultMsg", result.getResultMsg());
		} catch (Exception ex) {
			Log.e(tag, ex.getMessage());

		}
		return new ModuleResult(syncRessult);
	}

	/**
	 * Context of the most recent call that went through Init; onActivityResult sends the
	 * permission outcome to it, so a later call replaces the page that receives it.
	 */
	private UZModuleContext mUZModuleContext ;
	private String currentDeviceType;
	/**
	 * Records the call's context and type, refreshes the user profile, publishes this module as
	 * the static instance, and fetches the helper singleton for the type with a new callback
	 * object. A type other than the three codes leaves bleDeviceHelp unchanged, so the caller then
	 * acts on whatever helper was set before.
	 */
	private void Init(UZModuleContext context,boolean bAutoConnect,String deviceType) {
		mUZModuleContext = context;
		currentDeviceType = deviceType;
		getUserInfo(context);
		// Publishes this module for BleSoApi.getInstance(), whose callers read the user values
		// just refreshed by getUserInfo.
		instance = this;
		BleDeviceCallBack callBack = new MyBleDeviceCallBack();
		 
		if (deviceType.equals( "TZ")) {
			bleDeviceHelp = BleDeviceHelp.getInstance(context, callBack);
		} else if (deviceType.equals( "XZ")) {
			bleDeviceHelp = BleXzDeviceHelp.getInstance(context, callBack);
		}else if (deviceType.equals( "XT")) {
			bleDeviceHelp = BleXtDeviceHelp.getInstance(context, callBack);
		}
		
		
		 // Auto-connect is true only for the autoStart and stop methods; the search and connect
		 // methods pass false.
		 bleDeviceHelp.setAutoConnectDefaultDevice(bAutoConnect);
		Log.d(tag, context.toString()+">>Init");
	}

	/**
	 * Stops every helper type, re-initialises "TZ" with auto-connect, and starts a search only if
	 * checkBlueToothEnable passes. Otherwise the reply is WAIT, and the search starts later from
	 * onActivityResult once the permission screen returns SUCCESS. An exception leaves result FAIL
	 * with its message and also shows an alert.
	 */
	public ModuleResult jsmethod_autoStartBleSo_sync(UZModuleContext context) {
		 
		final JSONObject syncRessult = new JSONObject();

		try {

			// stopAll reassigns bleDeviceHelp, so it must run before Init, which then sets the
			// helper this call uses.
			stopAll();

			syncRessult.put("result", "FAIL");
			syncRessult.put("resultMsg", "");
			
			Init(context, true, "TZ");
			
			// Init has already stored mUZModuleContext and bleDeviceHelp, which onActivityResult
			// needs if the permission screen opens here.
			if (!checkBlueToothEnable(context)) {
				syncRessult.put("result", "WAIT");
				syncRessult.put("resultMsg", "没有权限,授权中");
			} else {
				ResultModule result = bleDeviceHelp.searchBleDevice();
			 
				
				
				syncRessult.put("result", result.getResult());
				syncRessult.put("resultMsg", result.getResultMsg());
			}
		} catch (Exception ex) {

			try {
				// result stays FAIL; only the message records the exception.
				syncRessult.put("resultMsg", ex.getMessage());
			} catch (Exception ex2) {
				Log.e(tag, ex.getMessage());
			}
			this.showAlert(context, "异常", ex.getMessage());
			Log.e(tag, ex.getMessage());
			Log.e(tag, ex.toString() );
		}
		return new ModuleResult(syncRessult);
	}
	
	/**
	 * Same flow as jsmethod_autoStartBleSo_sync with the "XZ" helper.
	 */
	public ModuleResult jsmethod_autoStartXzBleSo_sync(UZModuleContext context) {
		 
		final JSONObject syncRessult = new JSONObject();

		try {

			stopAll();

			syncRessult.put("result", "FAIL");
			syncRessult.put("resultMsg", "");
			
			Init(context, true, "XZ");
			
			if (!checkBlueToothEnable(context)) {
				syncRessult.put("result", "WAIT");
				syncRessult.put("resultMsg", "没有权限,授权中");
			} else {
				ResultModule result = bleDeviceHelp.searchBleDevice();
			 
				syncRessult.put("result", result.getResult());
				syncRessult.put("resultMsg", result.getResultMsg());
			}
		} catch (Exception ex) {

			try {
				syncRessult.put("resultMsg", ex.getMessage());
			} catch (Exception ex2) {
				
			}
			this.showAlert(context, "异常", ex.getMessage());
			Log.e(tag, ex.getMessage());
			Log.e(tag, ex.toString() );
		}
		return new ModuleResult(syncRessult);
	}
	
	/**
	 * XT variant of jsmethod_autoStartBleSo_sync; here the permission check runs before stopAll
	 * and Init, outside the try block.
	 */
	public ModuleResult jsmethod_autoStartXtBleSo_sync(UZModuleContext context) {
		// Checked once: a missing permission opens the permission screen here, and the search then
		// starts from onActivityResult.
		boolean bEnable = checkBlueToothEnable(context);
		
		final JSONObject syncRessult = new JSONObject();

		try {

			stopAll();

			syncRessult.put("result", "FAIL");
			syncRessult.put("resultMsg", "");
			
			Init(context, true, "XT");
			
			if (!bEnable) {
				syncRessult.put("result", "WAIT");
				syncRessult.put("resultMsg", "没有权限,授权中");
			} else {
				ResultModule result = bleDeviceHelp.searchBleDevice();
			 
				syncRessult.put("result", result.getResult());
				syncRessult.put("resultMsg", result.getResultMsg());
			}
		} catch (Exception ex) {

			try {
				syncRessult.put("resultMsg", ex.getMessage());
			} catch (Exception ex2) {
				Log.e(tag, ex.getMessage());
			}
			this.showAlert(context, "异常", ex.getMessage());
			Log.e(tag, ex.getMessage());
			Log.e(tag, ex.toString() );
		}
		return new ModuleResult(syncRessult);
	}
	
	/**
	 * Re-initialises the "TZ" helper with auto-connect and this call's context, then stops it; if
	 * an exception is thrown before the puts, an empty JSON object is returned.
	 */
	public ModuleResult jsmethod_stopBleSo_sync(UZModuleContext context) {
		final JSONObject syncRessult = new JSONObject();
		try {
			 
			Init(context, true, "TZ");
			ResultModule result = bleDeviceHelp.stopBleDevice();
			syncRessult.put("result", result.getResult());
			syncRessult.put("resultMsg", result.getResultMsg());
		} catch (Exception ex) {
			Log.e(tag, ex.getMessage());
		}
		return new ModuleResult(syncRessult);
	}
	
	/**
	 * Same as jsmethod_stopBleSo_sync with the "XZ" helper.
	 */
	public ModuleResult jsmethod_stopXzBleSo_sync(UZModuleContext context) {
		final JSONObject syncRessult = new JSONObject();
		try {
			Init(context, true, "XZ");
			ResultModule result = bleDeviceHelp.stopBleDevice();
			syncRessult.put("result", result.getResult());
			syncRessult.put("resultMsg", result.getResultMsg());
		} catch (Exception ex) {
			Log.e(tag, ex.getMessage());
		}
		return new ModuleResult(syncRessult);
	}
	
	/**
	 * Same as jsmethod_stopBleSo_sync with the "XT" helper.
	 */
	public ModuleResult jsmethod_stopXtBleSo_sync(UZModuleContext context) {
		final JSONObject syncRessult = new JSONObject();
		try {
 
			Init(context, true, "XT");
			ResultModule result = bleDeviceHelp.stopBleDevice();
			syncRessult.put("result", result.getResult());
			syncRessult.put("resultMsg", result.getResultMsg());
		} catch (Exception ex) {
			Log.e(tag, ex.getMessage());
		}
		return new ModuleResult(syncRessult);
	}
	
	/**
	 * Fetches each of the three helper singletons with null arguments and stops each one that is
	 * non-null. Afterwards bleDeviceHelp holds whatever the XT lookup returned, so callers must
	 * run Init to select the helper they need.
	 */
	private void stopAll() {
		bleDeviceHelp = BleDeviceHelp.getInstance(null, null);
		if (bleDeviceHelp != null)
			bleDeviceHelp.stopBleDevice();
		bleDeviceHelp = BleXzDeviceHelp.getInstance(null, null);
		if (bleDeviceHelp != null)
			bleDeviceHelp.stopBleDevice();
		bleDeviceHelp = BleXtDeviceHelp.getInstance(null, null);
		if (bleDeviceHelp != null)
			bleDeviceHelp.stopBleDevice();
	}

	/**
	 * Turns helper events into page messages. Each method builds {"msgType": ..., "msgBody":
	 * {...}}, turns device beans into text with Gson, parses that text back as org.json objects,
	 * and sends the result with context.success(json, false). A conversion or send failure is only
	 * logged, so that event is lost.
	 */
	class MyBleDeviceCallBack implements BleDeviceCallBack {

		public void OnSearchResult(final UZModuleContext context, ArrayList<BleDeviceModule> bleDeviceList,
				final BleDeviceModule addItem) {
			final JSONObject jsonObject = new JSONObject();
			try {
				Gson gson = new Gson();
				jsonObject.put("msgType", "BLE_SO_SEARCH_RESULT");
				JSONObject jsonMsgBody = new JSONObject();
				// Gson writes a list as JSON array text, so it is parsed into a JSONArray; a null
				// addItem becomes the text "null", which JSONObject rejects, so the event is
				// dropped.
				jsonMsgBody.put("bleDeviceList", new JSONArray(gson.toJson(bleDeviceList)));
				jsonMsgBody.put("addBleDevice", new JSONObject(gson.toJson(addItem)));
				jsonObject.put("msgBody", jsonMsgBody);
				Log.d(tag, "OnSearchResult:" + jsonMsgBody.toString());
				context.success(jsonObject, false);
				Log.d(tag, "OnSearchResult:通知UIOK");
			} catch (Exception ex) {
				Log.e(tag, ex.getMessage());
			}
		}

		public void OnConnectResult(UZModuleContext context, final BleDeviceModule bleDevice, final int result,
				final String resultMsg) {
			final JSONObject jsonObject = new JSONObject();
			try {
				Gson gson = new Gson();
				jsonObject.put("msgType", "BLE_SO_CONNECT_RESULT");
				JSONObject jsonMsgBody = new JSONObject();
				jsonMsgBody.put("bleDevice", new JSONObject(gson.toJson(bleDevice)));
				// The numeric result code is passed to the page unchanged alongside the helper's
				// message.
				jsonMsgBody.put("result", result);
				jsonMsgBody.put("resultMsg", resultMsg);
				jsonObject.put("msgBody", jsonMsgBody);
				Log.d(tag, "OnConnectResult:" + jsonObject.toString());
				context.success(jsonObject, false);
				Log.d(tag, "OnConnectResult:通知UIOK");
			} catch (Exception ex) {
				Log.e(tag, ex.getMessage());
			}
		}

		public void OnDisConnect(UZModuleContext context, final BleDeviceModule bleDevice) {
			final JSONObject jsonObject = new JSONObject();
			try {
				Gson gson = new Gson();
				jsonObject.put("msgType", "BLE_SO_DISCONNECT");
				JSONObject jsonMsgBody = new JSONObject();
				jsonMsgBody.put("bleDevice", new JSONObject(gson.toJson(bleDevice)));
				jsonObject.put("msgBody", jsonMsgBody);
				Log.d(tag, "OnDisConnect:" + jsonMsgBody.toString());
				context.success(jsonObject, false);
				Log.d(tag, "OnDisConnect:通知UIOK");
			} catch (Exception ex) {
				Log.e(tag, ex.getMessage());
			}
		}

		public void OnBleDeviceErrorMessage(UZModuleContext context, final String errMsg) {
			final JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("msgType", "BLE_SO_ERROR_MSG");
				JSONObject jsonMsgBody = new JSONObject();
				// The page reads the error text under the key "errNsg".
				jsonMsgBody.put("errNsg", errMsg);
				jsonObject.put("msgBody", jsonMsgBody);
				Log.d(tag, "OnBleDeviceErrorMessage:" + jsonMsgBody.toString());
				context.success(jsonObject, false);
				Log.d(tag, "OnBleDeviceErrorMessage:通知UIOK");
			} catch (Exception ex) {
				Log.e(tag, ex.getMessage());
			}
		}

		public void OnBleDReadData(UZModuleContext context, final BleDeviceModule bleDevice, final Object resultBean) {
			final JSONObject jsonObject = new JSONObject();
			try {
				Gson gson = new Gson();
				jsonObject.put("msgType", "BLE_SO_READ_DATA_MSG");
				JSONObject jsonMsgBody = new JSONObject();
				jsonMsgBody.put("bleDevice", new JSONObject(gson.toJson(bleDevice)));
				// resultBean can be any object, but its Gson output must be a JSON object; a bean
				// that becomes an array or a primitive makes this throw and the event is dropped.
				jsonMsgBody.put("resultData", new JSONObject(gson.toJson(resultBean)));
				jsonObject.put("msgBody", jsonMsgBody);
				Log.d(tag, "OnBleDReadData:" + jsonMsgBody.toString());
				context.success(jsonObject, false);
				Log.d(tag, "OnBleDReadData:通知UIOK");
			} catch (Exception ex) {
				Log.e(tag, ex.getMessage());
			}
		}

		public void OnBleScanFinished(UZModuleContext context, ArrayList<BleDeviceModule> bleDeviceList,
				boolean foundDevice) {
			final JSONObject jsonObject = new JSONObject();

			try {
				Gson gson = new Gson();
				jsonObject.put("msgType", "BLE_SO_SEARCH_FINISHED");
				JSONObject jsonMsgBody = new JSONObject();

				// Each device is converted on its own into a JSONObject; a null bleDeviceList
				// throws in this loop and the event is only logged.
				JSONArray jsonArray = new JSONArray();
				for (BleDeviceModule itemModule : bleDeviceList) {
					jsonArray.put(new JSONObject(gson.toJson(itemModule)));
				}
				jsonMsgBody.put("bleDeviceList", jsonArray);

				// The boolean is sent as a number: foundDevice true gives findBleDeviceFlag 1,
				// false gives 0.
				if (foundDevice) {
					jsonMsgBody.put("findBleDeviceFlag", 1);
				} else {
					jsonMsgBody.put("findBleDeviceFlag", 0);
				}
				jsonObject.put("msgBody", jsonMsgBody);

				Log.d(tag, "OnBleScanFinished:" + jsonMsgBody.toString());
				context.success(jsonObject, false);
				Log.d(tag, context.toString()+">>OnBleScanFinished:通知UIOK");
			} catch (Exception ex) {
				Log.e(tag, ex.getMessage());
			}

		}
	}

	public BleSoApi(UZWebView webView) {
		super(webView);
		
	}

	/**
	 * Module that last ran Init; null until some call has run Init.
	 */
	private static BleSoApi instance;

	/**
	 * Defaults used until the page supplies values; sex 0 is the same code "男" maps to in
	 * getUserInfo.
	 */
	private int userAge = 30;
	private int userSex = 0;
	private String userTrueName = "未知";
	private int userHeight = 170;

	/**
	 * Helper chosen by the most recent Init, or left by stopAll; every jsmethod and
	 * onActivityResult acts on it.
	 */
	private BaseBleDeviceHelp bleDeviceHelp;

	public int getUserAge() {
		Log.d("BleSoApi","age:"+userAge);
		return userAge;
	}

	public void setUserAge(int userAge) {
		this.userAge = userAge;
	}

	public int getUserSex() {
		Log.d("BleSoApi","sex:"+userSex);
		return userSex;
	}

	public void setUserSex(int userSex) {
		this.userSex = userSex;
	}

	public String getUserTrueName() {
		return userTrueName;
	}

	public void setUserTrueName(String userTrueName) {
		this.userTrueName = userTrueName;
	}

	public int getUserHeight() {
		Log.d("BleSoApi","height:"+userHeight);
		return userHeight;
	}

	public void setUserHeight(int userHeight) {
		this.userHeight = userHeight;
	}

	public static BleSoApi getInstance() {
		return instance;
	}

	/**
	 * Shows at most one modal, non-cancelable alert at a time; while one is open, further calls
	 * are ignored along with their title and message. Pressing "确定" dismisses it, clears mAlert so
	 * the next alert can appear, and sends {"buttonIndex":1} to the context that raised it, with
	 * true as the second argument.
	 */
	public void showAlert(final UZModuleContext moduleContext, String title, String msg) {
		if (mAlert == null) {
			mAlert = new AlertDialog.Builder(context());
			this.mAlert.setTitle(title);
			this.mAlert.setMessage(msg);
			this.mAlert.setCancelable(false);
			this.mAlert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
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
			this.mAlert.show();
		}
	}

	/**
	 * Reads targetSdkVersion from this app's PackageInfo, or returns -1 if the package lookup
	 * fails.
	 */
	private int getTargetSdkVersion(UZModuleContext context) {
		int targetSdkVersion = -1;
		try {
			final PackageInfo info = context.getContext().getPackageManager().getPackageInfo(
					context.getContext().getPackageName(), 0);
			targetSdkVersion = info.applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return targetSdkVersion;
	}

	/**
	 * 检查定位和蓝牙权限，缺少权限时打开授权界面并返回false
	 */
	private boolean checkBlueToothEnable(final UZModuleContext context) {
		boolean checkFlag = false;
		getTargetSdkVersion(context);
		// Below API 23 there are no runtime permission checks, so checkFlag becomes true at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int nRet = context.getContext().checkSelfPermission(
					Manifest.permission.ACCESS_COARSE_LOCATION);
			// When location is missing, checkFlag stays false and the activity still opens.
			if (nRet != PackageManager.PERMISSION_GRANTED) {
				// Every missing-permission branch opens the same CheckPermissionActivity under
				// PERMISSION_REQUEST, so onActivityResult handles all of them.
				Intent quest = new Intent(context.getContext(), CheckPermissionActivity.class);
				startActivityForResult(quest, PERMISSION_REQUEST);

			} else {
				// With location granted, the two Bluetooth permissions are checked in turn; the
				// first missing one opens the permission screen and returns false.
				if (context.getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
					Intent quest = new Intent(context.getContext(), CheckPermissionActivity.class);
					startActivityForResult(quest, PERMISSION_REQUEST);
					return false;
				}
				if (context.getContext().checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
					Intent quest = new Intent(context.getContext(), CheckPermissionActivity.class);
					startActivityForResult(quest, PERMISSION_REQUEST);
					return false;
				}
				checkFlag = true;

			}
		} else {
			checkFlag = true;
		}

		
		return checkFlag;
	}

	/**
	 * Request code matched in onActivityResult; CheckPermissionActivity uses its own code, 200,
	 * for the system dialog.
	 */
	private int PERMISSION_REQUEST = 100;

	/**
	 * Acts only on a RESULT_OK reply to PERMISSION_REQUEST that carries a "result" extra; other
	 * request codes, a cancelled activity or a missing extra are ignored. It forwards
	 * {"msgType":"BLE_REQUEST_PERMISSION","result": ...} to the last Init context and, on
	 * "SUCCESS", starts the search with the current helper.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((resultCode == Activity.RESULT_OK) && (requestCode == PERMISSION_REQUEST)) {
			String result = data.getStringExtra("result");
			if (result != null) {
				JSONObject ret = null;
				try {
					ret = new JSONObject();
					ret.put("msgType", "BLE_REQUEST_PERMISSION");
					ret.put("result", result);
					if (mUZModuleContext != null) {
						mUZModuleContext.success(ret, false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// On FAIL nothing more happens here; the page must react to the
				// BLE_REQUEST_PERMISSION message.
				if ("SUCCESS".equals(result)) {
					bleDeviceHelp.searchBleDevice();
				}

			}
		}
	}
}
