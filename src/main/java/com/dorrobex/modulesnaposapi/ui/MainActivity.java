/*
 * Hosts three tabs as fragments in one container: collect, review and settings. Tabs switch by
 * hiding and showing, so each keeps its view state. The static instance field is set on creation;
 * LoginActivity checks it and SettingFragment clears it on logout. Creation also turns on SDK
 * auto-login and opens LoginActivity on top when not logged in. The fragments call back through
 * getCollectFragment, toast and setScreenOn. The collect fragment's SDK helper also blocks the
 * review tab while a record runs.
 */
package com.dorrobex.modulesnaposapi.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dorrobex.modulesnaposapi.APIModuleSnap;
import com.dorrobex.modulesnaposapi.R;
import com.dorrobex.modulesnaposapi.fragment.CollectFragment;
import com.dorrobex.modulesnaposapi.fragment.ReviewFragment;
import com.dorrobex.modulesnaposapi.fragment.SettingFragment;
import com.dorrobex.modulesnaposapi.utils.Preference;
import com.calnenex.osdk.EcgOpenApiHelper;

public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Set in onCreate; cleared in onDestroy and by SettingFragment on logout.
	 */
	public static MainActivity instance;

	private RadioButton mCollectRB;
	private RadioButton mReviewRB;
	private RadioButton mSettingRB;

	// Fragment Object
	private CollectFragment mCollectFragment;
	private ReviewFragment mReviewFragment;
	private SettingFragment mSettingFragment;
	private Fragment[] mFragments;
	/**
	 * Index into mFragments (0 collect, 1 review, 2 settings), matching each fragment's tag "0",
	 * "1" or "2".
	 */
	private int currentTabIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// The application context is stored as the module's app context, so this activity is not
		// kept after destroy.
		APIModuleSnap.mAppContext = getApplicationContext();
		setContentView(R.layout.activity_main);

		// Auto-login is switched on at every creation, whatever the login screen's box was left
		// at.
		EcgOpenApiHelper.getInstance().setAutoLogin(true);

		/** 判断登录状态，默认自动登录，登录失败则转向登录页面，登录成功后自动跳回 */
		if (!EcgOpenApiHelper.getInstance().isLogin()) {
			// The login screen opens above this activity, which still finishes its setup below it.
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
		}

		mCollectRB = (RadioButton) findViewById(R.id.rb_collect);
		mReviewRB = (RadioButton) findViewById(R.id.rb_review);
		mSettingRB = (RadioButton) findViewById(R.id.rb_setting);

		mCollectRB.setOnClickListener(this);
		mReviewRB.setOnClickListener(this);
		mSettingRB.setOnClickListener(this);

		// Must run before any switchPage call, which indexes mFragments.
		setCurrentFragment();
		// After a recreation the tab that was shown stays the current one.
		if (savedInstanceState != null) currentTabIndex = savedInstanceState.getInt("currentTabIndex");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentTabIndex", currentTabIndex);
	}

	public void switchPage(int index) {
		// Switching to the current tab does nothing. From 0 to 2: hide collect, add settings with
		// tag "2" on first use, show it, commit.
		if (currentTabIndex != index) {
			FragmentTransaction trx = getFragmentManager().beginTransaction();
			trx.hide(mFragments[currentTabIndex]);
			if (!mFragments[index].isAdded()) {
				trx.add(R.id.fragment_container, mFragments[index], "" + index);
			}
			// commitAllowingStateLoss lets a switch after onSaveInstanceState go through instead
			// of throwing.
			trx.show(mFragments[index]).commitAllowingStateLoss();
			currentTabIndex = index;
		}
	}

	/**
	 * Set the current Fragment
	 */
	private void setCurrentFragment() {
		// After a recreation the fragment manager has restored the added tabs; they are taken back
		// by their tags, not added again.
		FragmentManager fm = getFragmentManager();
		// Tags "0", "1" and "2" must match those switchPage uses when adding.
		mCollectFragment = fm.findFragmentByTag("0") != null ? (CollectFragment) fm.findFragmentByTag("0") : new CollectFragment();
		mReviewFragment = fm.findFragmentByTag("1") != null ? (ReviewFragment) fm.findFragmentByTag("1") : new ReviewFragment();
		mSettingFragment = fm.findFragmentByTag("2") != null ? (SettingFragment) fm.findFragmentByTag("2") : new SettingFragment();

		mFragments = new Fragment[] { mCollectFragment, mReviewFragment, mSettingFragment };
		try {
			// Only the collect tab is added up front; the others are added on first switch.
			if (!mCollectFragment.isAdded()) getFragmentManager().beginTransaction().add(R.id.fragment_container, mCollectFragment, "0").commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Toast toast;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rb_collect) {
			// Screen size is applied to the fragment before it is shown.
			mCollectFragment.setScreenSize();
			initializationTab();
			mCollectRB.setChecked(true);
			switchPage(0);
		} else if (v.getId() == R.id.rb_review) {

			// While recording, the review tab is refused and its button unchecked, so the collect
			// tab stays current.
			if (mCollectFragment.getOsdkHelper().isRunningRecord()) {
				mReviewRB.setChecked(false);

				toast("正在记录中，请等待记录完成后再操作");
			} else {
				mReviewFragment.setScreenSize();
				initializationTab();
				mReviewRB.setChecked(true);
				switchPage(1);
			}

		} else if (v.getId() == R.id.rb_setting) {
			initializationTab();
			mSettingRB.setChecked(true);
			switchPage(2);
		}
	}

	private void initializationTab() {
		mCollectRB.setChecked(false);
		mReviewRB.setChecked(false);
		mSettingRB.setChecked(false);
	}

	public void setScreenOn() {
		if (Preference.getInstance().getScreenOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public CollectFragment getCollectFragment() {
		return mCollectFragment;
	}

	public ReviewFragment getReviewFragment() {
		return mReviewFragment;
	}

	public void showReview(Bundle bundle) {
		mReviewFragment.setBundle(bundle);
		// Goes through onClick, so the recording check applies here too.
		mReviewRB.performClick();
	}

	public void toast(final String text) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// One Toast is reused, so a new text replaces the one on screen instead of
				// queueing behind it.
				if (toast == null) {
					toast = Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG);
				}
				toast.setText(text);
				toast.show();
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

}
