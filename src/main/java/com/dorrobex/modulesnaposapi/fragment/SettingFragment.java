/*
 * Settings tab inside MainActivity. It wires three clickable rows, three check boxes and a logout
 * button, reading stored values from Preference and writing changes back. Each device action goes
 * through the SDK helper owned by the host's collect fragment. The 0.5 Hz hardware filter is set
 * and read on worker threads, and results come back via activity.runOnUiThread. Logout stops any
 * running record, clears Preference, logs out of the SDK and hands over to LoginActivity.
 */
package com.dorrobex.modulesnaposapi.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorrobex.modulesnaposapi.R;
import com.dorrobex.modulesnaposapi.ui.LoginActivity;
import com.dorrobex.modulesnaposapi.ui.MainActivity;
import com.dorrobex.modulesnaposapi.ui.SettingRecordModeActivity;
import com.dorrobex.modulesnaposapi.ui.SettingScreenSizeActivity;
import com.dorrobex.modulesnaposapi.utils.Preference;
import com.calnenex.osdk.EcgOpenApiHelper;

public class SettingFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Cast once in onCreateView, so the fragment can only be hosted by MainActivity. Every handler
	 * uses it for the collect fragment, for toasts and for the UI thread.
	 */
	private MainActivity activity;

	private View mScreenSizeView;
	private View mRecordModeView;
	private View mSDKVersionView;

	private CheckBox mFilterCB;
	private CheckBox mFilter05CB;
	private CheckBox mKeepScreenOnCB;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (MainActivity) this.getActivity();
		View view = inflater.inflate(R.layout.fragment_setting, container, false);

		initView(view);

		return view;
	}

	protected void initView(View view) {
		((TextView) view.findViewById(R.id.tv_top_title)).setText("设置");
		
		mScreenSizeView = view.findViewById(R.id.view_screen_size);
		mScreenSizeView.setOnClickListener(this);
		mRecordModeView = view.findViewById(R.id.view_record_mode);
		mRecordModeView.setOnClickListener(this);
		mSDKVersionView = view.findViewById(R.id.view_sdk_version);
		mSDKVersionView.setOnClickListener(this);

		mFilterCB = (CheckBox) view.findViewById(R.id.chk_filter);
		mFilterCB.setOnCheckedChangeListener(this);
		// The listener is attached before setChecked. A stored true therefore fires
		// onCheckedChanged, which writes the same value back and makes the collect fragment apply
		// the filter at creation; a stored false fires nothing.
		mFilterCB.setChecked(Preference.getInstance().getFilter());

		mFilter05CB = (CheckBox) view.findViewById(R.id.chk_filter_05);
		// This box gets its state only from readFilter05, which onHiddenChanged calls when the tab
		// becomes visible.
		mFilter05CB.setOnCheckedChangeListener(this);

		mKeepScreenOnCB = (CheckBox) view.findViewById(R.id.chk_keep_screen_on);
		mKeepScreenOnCB.setOnCheckedChangeListener(this);
		// As with the filter box, a stored true fires onCheckedChanged, so the window flag is
		// applied through activity.setScreenOn.
		mKeepScreenOnCB.setChecked(Preference.getInstance().getScreenOn());

		view.findViewById(R.id.btn_logout).setOnClickListener(this);
	}

	/** 读取设备0.5Hz硬件滤波状态 */
	public void readFilter05() {
		/** 先显示已保存的0.5Hz滤波状态 */
		mFilter05CB.setChecked(Preference.getInstance().getFilter05());

		// The device is queried on a new thread and only the view update is posted to the UI
		// thread. The resulting setChecked fires onCheckedChanged, which sends the value to the
		// device again when one is connected.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final boolean is05Open = activity.getCollectFragment().getOsdkHelper().get05hzFilterIsOpen();
				Preference.getInstance().setFilter05(is05Open);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mFilter05CB.setChecked(is05Open);
					}
				});
			}
		}).start();
	}

	/** 可见时获取0.5Hz硬件滤波状态 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Refreshes only on becoming visible, not when the tab is hidden.
		if (!hidden) {
			readFilter05();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.view_screen_size) {
			// Started through the activity, so results for request codes 10001 and 10002 arrive in
			// MainActivity's onActivityResult, not in this fragment.
			activity.startActivityForResult(new Intent(activity, SettingScreenSizeActivity.class), 10001);
		} else if (id == R.id.view_record_mode) {
			activity.startActivityForResult(new Intent(activity, SettingRecordModeActivity.class), 10002);
		} else if (id == R.id.view_sdk_version) {
			activity.toast(EcgOpenApiHelper.getInstance().getOsdkVer());
		} else if (id == R.id.btn_logout) {
			/** 判断是否正在采集，若是，停止采集 */
			if (activity.getCollectFragment().getOsdkHelper().isRunningRecord()) {
				activity.getCollectFragment().getOsdkHelper().stopRecord();
			}

			// Recording is stopped before the stored settings are cleared and the SDK session
			// ends.
			Preference.getInstance().clearAll();
			EcgOpenApiHelper.getInstance().loginOut();
			this.startActivity(new Intent(activity, LoginActivity.class));
			// With the static instance cleared, LoginActivity.loginOk starts a new MainActivity
			// after the next successful login.
			MainActivity.instance = null;
			activity.finish();
		}
	}

	/**
	 * Requested state handed to the worker thread below. A second toggle before that thread reads
	 * it overwrites the value.
	 */
	private boolean is05Hz;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		/** 设置软件滤波 */
		if (buttonView.getId() == R.id.chk_filter) {
			Preference.getInstance().setFilter(isChecked);
			activity.getCollectFragment().setFilter();
		} else if (buttonView.getId() == R.id.chk_filter_05) {
			// Without a device the request is refused. setChecked(false) calls this method again
			// with false; that call takes the same branch once, then stops because the state no
			// longer changes.
			if (!activity.getCollectFragment().getOsdkHelper().isDeviceConnected()) {
				activity.toast("没有连接设备");
				Preference.getInstance().setFilter05(false);
				mFilter05CB.setChecked(false);
			} else {
				/** 设置硬件0.5Hz滤波 */
				is05Hz = isChecked;
				new Thread(new Runnable() {

					@Override
					public void run() {
						activity.getCollectFragment().getOsdkHelper().set05hzFilter(is05Hz);
						// Read back from the device rather than assumed. For example, asking for
						// true but reading false means the device kept it off, so the box is reset
						// and the user told.
						boolean is05Open = activity.getCollectFragment().getOsdkHelper().get05hzFilterIsOpen();

						if (is05Hz && !is05Open) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// This setChecked(false) fires onCheckedChanged again, which
									// sends set05hzFilter(false) to the device on another thread.
									Preference.getInstance().setFilter05(false);
									mFilter05CB.setChecked(false);
									activity.toast("硬件0.5Hz滤波开启失败，部分设备不支持硬件0.5Hz滤波");
								}
							});
						}
						// Warns when both software and hardware filters end up on. activity.toast
						// posts to the UI thread, so calling it from this worker is fine.
						if (is05Open && mFilterCB.isChecked()) {
							activity.toast("鉴于滤波器影响比较大，建议不用同时开启两滤波器！");
						}
					}
				}).start();
			}
		} else if (buttonView.getId() == R.id.chk_keep_screen_on) {
			Preference.getInstance().setScreenOn(isChecked);
			// Adds or clears FLAG_KEEP_SCREEN_ON on the host window from the value just stored.
			activity.setScreenOn();
		}
	}
}
