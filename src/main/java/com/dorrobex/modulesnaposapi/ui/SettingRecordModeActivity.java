/*
 * Lets the user choose a recording interval from a radio group and persists the choice in
 * Preference as soon as it changes. On start the stored value preselects the matching button, and
 * both the back view and the system back key finish with RESULT_OK.
 */
package com.dorrobex.modulesnaposapi.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorrobex.modulesnaposapi.R;
import com.dorrobex.modulesnaposapi.utils.Preference;

public class SettingRecordModeActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private RadioGroup mRecordModeRG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_record_mode);
        initView();
    }

    protected void initView() {
        ((TextView) findViewById(R.id.tv_top_title)).setText("设置");
        View backView = findViewById(R.id.back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);

        mRecordModeRG = (RadioGroup) findViewById(R.id.rg_record_mode);
        // The listener is attached before the check() calls below, so the initial preselection
        // also fires onCheckedChanged and writes the same value back.
        mRecordModeRG.setOnCheckedChangeListener(this);

        // Record mode is stored in seconds; 0 means manual
        int recordMode = Preference.getInstance().getRecordMode();
        // A stored value other than these six, for example 120, leaves no button checked.
        switch (recordMode){
            case 60:
                mRecordModeRG.check(R.id.rb_mode_60);
                break;

            case 600:
                mRecordModeRG.check(R.id.rb_mode_600);
                break;

            case 1800:
                mRecordModeRG.check(R.id.rb_mode_1800);
                break;

            case 3600:
                mRecordModeRG.check(R.id.rb_mode_3600);
                break;

            case 0:
                mRecordModeRG.check(R.id.rb_mode_manual);
                break;

            case 30:
                mRecordModeRG.check(R.id.rb_mode_30);
                break;

        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // This mapping must mirror the switch in initView; a new mode needs both a case there and
        // a branch here.
        if(checkedId == R.id.rb_mode_30){
            Preference.getInstance().setRecordMode(30);
        }else if(checkedId == R.id.rb_mode_60){
            Preference.getInstance().setRecordMode(60);
        }else if(checkedId == R.id.rb_mode_600){
            Preference.getInstance().setRecordMode(600);
        }else if(checkedId == R.id.rb_mode_1800){
            Preference.getInstance().setRecordMode(1800);
        }else if(checkedId == R.id.rb_mode_3600){
            Preference.getInstance().setRecordMode(3600);
        }else if(checkedId == R.id.rb_mode_manual){
            Preference.getInstance().setRecordMode(0);
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.back) {
            // The result is RESULT_OK whether or not anything changed, the same as in
            // onBackPressed.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }
}
