/*
 * Short-lived activity that obtains the location and Bluetooth permissions the module needs and
 * then finishes. It finishes with RESULT_OK and a "result" extra of "SUCCESS" or "FAIL". The check
 * runs in onCreate. When the location permission is missing it requests all three permissions, and
 * the answer is handled in onRequestPermissionsResult. A toast tells the user the outcome of the
 * location check.
 */
package jp.co.ixdadex.healthcare.sampleapps.ble;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron.R;

public class CheckPermissionActivity extends Activity {
    /**
     * Used only for this activity's own permission request, apart from the code the module uses to
     * launch it.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is shown while the system permission dialog is up.
        setContentView(R.layout.check_permission);

        checkBlueToothEnable();
    }

    /***
     *
     *  检查OMRON血压计相关权限
     */
    private void  checkBlueToothEnable(){
        int nRet = 0;
        // Below API 23 permissions are granted at install, so the answer is SUCCESS at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            nRet = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (nRet != PackageManager.PERMISSION_GRANTED){
                // Only ACCESS_COARSE_LOCATION is checked first; the request asks for location and
                // Bluetooth together.
                String[] permissions = new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH};
                // The activity stays open until onRequestPermissionsResult finishes it.
                requestPermissions(permissions, PERMISSION_REQUEST_CODE);
            }else{
                Toast.makeText(CheckPermissionActivity.this, "location permission is  granted", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("result","SUCCESS");
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra("result","SUCCESS");
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code is ignored, and the activity is not finished here.
        switch (requestCode){
            case PERMISSION_REQUEST_CODE:{
                // An empty grantResults array, when the request is interrupted, counts as FAIL.
                // Only grantResults[0], the location entry, decides whether the result is
                // SUCCESS or FAIL.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(CheckPermissionActivity.this, "location permission is  granted", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("result","SUCCESS");
                    setResult(RESULT_OK, intent);
                    finish();
                }else{
                    Toast.makeText(CheckPermissionActivity.this, "location permission is not  granted", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("result", "FAIL");
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            }
        }
    }
}
