/*
 * Shows the check_permission layout and asks for location and Bluetooth permissions for BleSoApi.
 * onCreate runs the check. If the system dialog is needed, onRequestPermissionsResult decides the
 * outcome from the location grant alone. Every branch that finishes sets RESULT_OK with a "result"
 * extra of "SUCCESS" or "FAIL".
 */
package com.dorrobex.moduleBleSoApi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

public class CheckPermissionActivity extends Activity {
    /**
     * Request code for the system permission dialog; onRequestPermissionsResult acts only on this
     * code.
     */
    private final static int PERMISSION_REQUEST_CODE=200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_permission);


        checkBlueToothEnable();

    }


    /**
     * Below API 23 permissions are granted at install, so the answer is SUCCESS at once.
     */
    private void checkBlueToothEnable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int nRet = this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            // Only the location permission decides whether to ask.
            if(nRet!=PackageManager.PERMISSION_GRANTED) {
                //没有定位权限时申请
                    this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.BLUETOOTH_ADMIN,
                                Manifest.permission.BLUETOOTH},
                            PERMISSION_REQUEST_CODE);

                } else {
                    // Location is already granted, so no dialog is shown; the activity replies
                    // SUCCESS and closes.
                    Toast.makeText(this,"location permission is  granted",Toast.LENGTH_SHORT).show();
                    Intent resultIntent=new Intent();
                    resultIntent.putExtra("result","SUCCESS");
                    setResult(RESULT_OK,resultIntent);
                        finish();
                }

        } else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("result", "SUCCESS");
            setResult(RESULT_OK, resultIntent);
            finish();
        }

    }
    /**
     * Both branches set RESULT_OK; success or failure travels only in the "result" extra, which
     * BleSoApi.onActivityResult reads.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults means the request was interrupted, which counts as FAIL.
                // Only the first entry, location, decides the outcome; the results for the
                // Bluetooth permissions are ignored.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this,"location permission is  granted",Toast.LENGTH_SHORT).show();
                    Intent resultIntent=new Intent();
                    resultIntent.putExtra("result","SUCCESS");
                    setResult(RESULT_OK,resultIntent);
                    finish();
                } else {
                    Toast.makeText(this,"location permission is not  granted",Toast.LENGTH_SHORT).show();
                    Intent resultIntent=new Intent();
                    resultIntent.putExtra("result","FAIL");
                    setResult(RESULT_OK,resultIntent);
                    finish();
                }
                break;
        }
    }

}
