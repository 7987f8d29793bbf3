/*
 * Runs a sign-up form: the register button reads the text fields, builds a RegisterInfo from them
 * and validates it locally with checkParams. Only when that check returns 30010 is the SDK's
 * registerUser called, with mRegisterCallback receiving the outcome. Every user-facing message,
 * from local checks or from the callback, goes through ToastText, which posts to the
 * displayMessage Handler so the toast is shown on the thread that created the activity.
 */
package com.dorrobex.modulesnaposapi.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorrobex.modulesnaposapi.R;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.EcgOpenApiHelper;
import com.calnenex.osdk.beans.RegisterErr;
import com.calnenex.osdk.beans.RegisterInfo;

public class RegisterActivity extends Activity {

	private EditText etUserName;
	private EditText etPsw;
	private EditText etPsw2;
	private EditText etPhoneOrEmail;
	private EditText etAge;
	private EditText etSex;
	
	private Button btnRegister;

	/**
	 * On success the activity closes after the toast; on failure the switch has only a default
	 * branch, so every error code is shown the same way, using the message carried by RegisterErr.
	 */
	EcgOpenApiCallback.RegisterCallback mRegisterCallback = new EcgOpenApiCallback.RegisterCallback() {
		@Override
		public void registerOk() {
			ToastText("注册成功");
			finish();
		}

		@Override
		public void registerFailed(RegisterErr errInfo) {
			switch (errInfo.getCode()) {
				default:
					ToastText("注册失败：" + errInfo.getMsg());
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		View backView = findViewById(R.id.left_icon);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		etUserName = (EditText) findViewById(R.id.edt_account);
		etPsw = (EditText) findViewById(R.id.edt_pwd);
		etPsw2 = (EditText) findViewById(R.id.edt_confirm_pwd);
		etPhoneOrEmail = (EditText) findViewById(R.id.edt_phone);
		etAge = (EditText) findViewById(R.id.edt_age);
		etSex = (EditText) findViewById(R.id.edt_sex);
		btnRegister = (Button)findViewById(R.id.btn_register);

		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("RegisterActivity", "register----");
				// Both values are trimmed first, so "abc " and "abc" count as equal; a mismatch
				// returns before any RegisterInfo is built.
				if (!getEditText(etPsw).equals(getEditText(etPsw2))) {
					ToastText("两次输入的密码不一致");
					return;
				}

				RegisterInfo registerInfo = new RegisterInfo();
				registerInfo.userName = getEditText(etUserName);
				registerInfo.password = getEditText(etPsw);

				if (getEditText(etPhoneOrEmail).contains("@")) {
					registerInfo.email = getEditText(etPhoneOrEmail);
				} else {
					registerInfo.phone = getEditText(etPhoneOrEmail);
				}

				// Blank age becomes 0 and unparsable text such as "12a" becomes -1, which lies
				// outside the 0-120 range named in the 30013 message.
				registerInfo.age = getInt(getEditText(etAge));
				registerInfo.sex = getSexValue(getEditText(etSex));
	
				// Codes other than the seven handled here fall through the switch with no toast
				// and no request.
				int userInfoError = registerInfo.checkParams();
	
				// Result codes returned by RegisterInfo.checkParams()
				switch (userInfoError) {
					case 30010:
						EcgOpenApiHelper.getInstance().registerUser(registerInfo, mRegisterCallback);
						break;
					case 30011:
						ToastText("用户名为空或长度超过32位");
						break;
					case 30012:
						ToastText("密码为空或长度超过32位");
						break;
					case 30013:
						ToastText("年龄必须在0-120范围之内");
						break;
					case 30014:
						ToastText("性别只能是 男（1） 或 女（2）");
						break;
					case 30015:
						ToastText("手机号格式不对");
						break;
					case 30016:
						ToastText("email格式不对 或 长度超过32位");
						break;
				}
			}
		});
	}

	/**
	 * "女" or "2" maps to "2", "男", "1" or blank input to "1"; anything else is passed on for
	 * checkParams to refuse.
	 */
	private String getSexValue(String sex) {
		if(sex.equals("女") || sex.equals("2")) {
			return "2";
		} else if(sex.equals("男") || sex.equals("1") || sex.isEmpty()) {
			return "1";
		} else {
			return sex;
		}
	}

	private String getEditText(EditText et) {
		return et.getText().toString().trim();
	}

	/**
	 * Returns 0 for an empty string and -1 when Integer.parseInt throws, so callers cannot tell
	 * "-1" typed by the user from bad input.
	 */
	private int getInt(String value) {
		if (emptyString(value)) {
			return 0;
		}
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
		}
		return -1;
	}

	private boolean emptyString(String str) {
		return (str == null || str.equals(""));
	}

	static final int TOAST_TEXT = 10002;

	/**
	 * The no-argument Handler binds to the Looper of the thread creating the activity, so toasts
	 * requested from SDK callback threads still run there.
	 */
	Handler displayMessage = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case TOAST_TEXT:
					String obj = (String) msg.obj;
					// A null text is dropped silently rather than passed to Toast.
					if (obj != null) {
						Toast.makeText(getBaseContext(), obj, Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};

	public void ToastText(String text) {
		displayMessage.obtainMessage(TOAST_TEXT, text).sendToTarget();
	}
}
