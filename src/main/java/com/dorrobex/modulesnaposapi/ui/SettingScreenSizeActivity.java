/*
 * Shows a ScreenSlipView spanning 3.5 to 14 inches, starts it at the stored size or, when none is
 * stored, the size measured by CommUtil, and saves every reported value. The label and Preference
 * are updated together from the slider's callback.
 */
package com.dorrobex.modulesnaposapi.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorrobex.modulesnaposapi.R;
import com.dorrobex.modulesnaposapi.ui.widget.ScreenSlipView;
import com.dorrobex.modulesnaposapi.utils.CommUtil;
import com.dorrobex.modulesnaposapi.utils.Preference;

public class SettingScreenSizeActivity extends Activity implements View.OnClickListener {

    private ScreenSlipView screenSlipView;
    private TextView tvHowSize;
    private float  screenSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_screen_size);
        initView();
    }

    protected void initView() {
        ((TextView) findViewById(R.id.tv_top_title)).setText("设置");
        View backView = findViewById(R.id.back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);
        tvHowSize = (TextView) findViewById(R.id.tv_how_size);


        screenSlipView = (ScreenSlipView) findViewById(R.id.ssv_view);
        // Range and listener must be set before setPosition below, because setPosition maps the
        // size using min and max; otherwise the view's defaults of 2 and 6 would place the knob.
        screenSlipView.setOnSlipActionListener(3.5f, 14f, new ScreenSlipView.OnSlipActionListener() {
            @Override
            public void changeListener(float value) {
                // The slider reports on every draw, including the first draw after setPosition, so
                // the preference is rewritten even if the user never drags.
                screenSize = CommUtil.keepADecimal(value);
                tvHowSize.setText(screenSize + "英寸");
                Preference.getInstance().setScreenSize(screenSize);
            }
        });
        float currentSize = Preference.getInstance().getScreenSize(CommUtil.getScreenSizeOfDevice());
        screenSlipView.setPosition(currentSize);

    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.back) {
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
