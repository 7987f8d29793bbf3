/*
 * Login screen that reads the trimmed account and password and passes them to
 * EcgOpenApiHelper.login together with loginCallback. The callback's results are shown as toasts.
 * These are posted through a Handler on the main looper, so they reach the UI thread whichever
 * thread calls back. The auto-login checkbox shows the helper's stored setting and writes every
 * change back to it. On success the screen opens MainActivity only if no instance exists, then
 * closes itself.
 */
package com.calnenex.osdk.demo.ui;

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
import com.dorrobex.modulesnaposapi.ui.MainActivity;
import com.dorrobex.modulesnaposapi.ui.RegisterActivity;
import com.calnenex.osdk.EcgOpenApiCallback;
import com.calnenex.osdk.EcgOpenApiHelper;
import com.calnenex.osdk.beans.LoginErr;

public class LoginActivity extends Activity implements View.OnClickListener {

    private EditText mAccountEdt;// account edit text
    private EditText mPwdEdt;// password edit text
    private CheckBox mAutoLoginCB;
    private Button  mLoginBtn;// login button
    private Button  mRegisterBtn;// register button


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        assignViews();
    }

    private void assignViews() {
        mAccountEdt = (EditText) findViewById(R.id.edt_account);
        mPwdEdt = (EditText) findViewById(R.id.edt_pwd);
        mAutoLoginCB = (CheckBox) findViewById(R.id.cb_auto_login);
        mLoginBtn = (Button) findViewById(R.id.btn_login);
        mRegisterBtn = (Button) findViewById(R.id.btn_register);

        // The box is set before its listener is attached below, so this initial setChecked does
        // not write the setting back.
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
        if (id == R.id.btn_login) {// login
            // Both fields are trimmed and passed on as they are; empty input is not checked here.
            String acount = getEditText(mAccountEdt);
            String pwd = getEditText(mPwdEdt);
            EcgOpenApiHelper.getInstance().login(acount, pwd, loginCallback);
        } else if (id == R.id.btn_register) {// register
            startActivity(new Intent(this, RegisterActivity.class));
        }
    }

    private String getEditText(EditText editText) {
        return editText.getText().toString().trim();
    }

    EcgOpenApiCallback.LoginCallback loginCallback = new EcgOpenApiCallback.LoginCallback() {
        @Override
        public void loginFailed(LoginErr errInfo) {
            // The switch holds only a default case, so every error code gives the same toast with
            // the error message.
            switch (errInfo.getCode()) {
                default:
                    ToastText("登录失败：" + errInfo.getMsg());
                    break;
            }
        }

        @Override
        public void loginOk() {
            ToastText("登录成功");
            // MainActivity.instance is checked to avoid opening a second MainActivity; this screen
            // finishes in either case.
            if (MainActivity.instance == null) {
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
            }
            LoginActivity.this.finish();
        }
    };

    /**
     * Message code shared by ToastText and the handler below.
     */
    static final int TOAST_TEXT = 10002;

    public void ToastText(String message) {
        // The text rides in the message's obj and is queued to displayMessage on the main looper.
        displayMessage.obtainMessage(TOAST_TEXT, message).sendToTarget();
    }

    Handler displayMessage = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case TOAST_TEXT:
                    String str = (String) msg.obj;
                    // Messages without text are dropped without a toast.
                    if (str != null) {
                        Toast.makeText(getBaseContext(), str, Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    break;
            }
        }
    };
}
