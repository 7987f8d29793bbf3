/*
 * Login screen. It sends the account and password to the SDK's login with loginCallback, and
 * offers registration and an auto-login switch stored in the SDK. On success it starts
 * MainActivity only when none is alive, then finishes, so a running MainActivity that opened this
 * screen is shown again. Toasts go through a main-looper Handler, so ToastText works from whatever
 * thread the SDK callback uses.
 */
package com.dorrobex.modulesnaposapi.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.dorrobex.modulesnaposapi.R;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.EcgOpenApiHelper;
import com.calnenex.osdk.beans.LoginErr;

public class LoginActivity extends Activity implements View.OnClickListener {

	private EditText mAccountEdt;
	private EditText mPwdEdt;
	private Button mLoginBtn;
	private Button mRegisterBtn;
	private CheckBox mAutoLoginCB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mAccountEdt = (EditText) findViewById(R.id.edt_account);
		mPwdEdt = (EditText) findViewById(R.id.edt_pwd);
		mAutoLoginCB = (CheckBox) findViewById(R.id.cb_auto_login);
		mLoginBtn = (Button) findViewById(R.id.btn_login);
		mRegisterBtn = (Button) findViewById(R.id.btn_register);

		// Shows the SDK's stored flag before the listener is attached, so this initial value is
		// not written back.
		mAutoLoginCB.setChecked(EcgOpenApiHelper.getInstance().isAutoLogin());

		mLoginBtn.setOnClickListener(this);
		mRegisterBtn.setOnClickListener(this);

		mAutoLoginCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EcgOpenApiHelper.getInstance().setAutoLogin(isChecked);
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_login) {
			// 账号
			String userName = getEditText(mAccountEdt);
			// 密码
			String password = getEditText(mPwdEdt);
			// 登录
			EcgOpenApiHelper.getInstance().login(userName, password, loginCallback);
		} else if (id == R.id.btn_register) {
			startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
		}
	}

	private String getEditText(EditText et) {
		// Trimmed before sending, so " user " becomes "user". An empty field is passed on as an
		// empty string.
		return et.getText().toString().trim();
	}

	/**
	 * 登录回调
	 */
	EcgOpenApiCallback.LoginCallback loginCallback = new EcgOpenApiCallback.LoginCallback() {
		/** 登录失败 */
		@Override
		public void loginFailed(LoginErr err) {
			// Shown with the SDK's error message appended.
			ToastText("登录失败：" + err.getMsg());
		}

		/**
		 * 登录成功
		 */
		@Override
		public void loginOk() {
			ToastText("登录成功");
			// SettingFragment clears this on logout, so a new MainActivity is started. After the
			// first login the original MainActivity is still alive and only this screen closes.
			if (MainActivity.instance == null) {
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
			}
			finish();
		}
	};

	/**
	 * Only message code the handler acts on; any other what value is ignored.
	 */
	static final int TOAST_TEXT = 10002;
	Handler displayMessage = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TOAST_TEXT:
				String message = (String) msg.obj;
				if (message != null) {
					// A null text is skipped rather than shown as an empty toast.
					Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	public void ToastText(String str) {
		displayMessage.obtainMessage(TOAST_TEXT, str).sendToTarget();
	}

}
