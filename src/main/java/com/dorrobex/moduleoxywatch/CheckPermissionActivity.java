/*
 * Asks for location and Bluetooth permissions and reports the outcome to ApiOxyWatch. It finishes
 * with RESULT_OK and a result extra of SUCCESS or FAIL, so the caller reads the outcome from the
 * extra, not the result code. onCreate starts the check. If location is already granted it
 * finishes at once; otherwise the system dialog's answer arrives in onRequestPermissionsResult.
 */
package com.dorrobex.moduleoxywatch;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

public class CheckPermissionActivity extends Activity {
    /**
     * Matches the system permission callback; it is separate from the code ApiOxyWatch uses to
     * launch this activity.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_permission);
        checkBlueToothEnable();
    }

    private void checkBlueToothEnable(){
        // Below Android M permissions are granted at install, so the answer is SUCCESS at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only location is checked here, but if it is missing, all three permissions are
            // requested together in one dialog.
            int nRet=checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if(nRet != PackageManager.PERMISSION_GRANTED){
                this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH}, PERMISSION_REQUEST_CODE);
            }else{
                // With location already granted, the two Bluetooth permissions are not checked
                // again here before SUCCESS is returned.
                Toast.makeText(this, "location permission is  granted",Toast.LENGTH_SHORT).show();
                Intent data = new Intent();
                data.putExtra("result", "SUCCESS");
                setResult(RESULT_OK, data);
                finish();
            }
        } else {
            Intent data = new Intent();
            data.putExtra("result", "SUCCESS");
            setResult(RESULT_OK, data);
            finish();
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A callback with any other request code is ignored and the activity stays open.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty result array means the request was interrupted, which counts as FAIL.
                // Only the first entry, location, decides the outcome; the other requested
                // permissions do not affect it.
                if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this, "location permission is not  granted",Toast.LENGTH_SHORT).show();
                    Intent data = new Intent();
                    data.putExtra("result", "FAIL");
                    // RESULT_OK is set even for a denial, because ApiOxyWatch reads the extra only
                    // when the result code is OK.
                    setResult(RESULT_OK, data);
                    finish();
                }else{
                    Toast.makeText(this, "location permission is  granted",Toast.LENGTH_SHORT).show();
                    Intent data = new Intent();
                    data.putExtra("result", "SUCCESS");
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
        }
    }
}
