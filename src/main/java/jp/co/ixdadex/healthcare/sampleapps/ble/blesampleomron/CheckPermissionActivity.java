/*
 * Checks for location and Bluetooth permissions when it opens, hands the outcome back to the
 * calling activity in a "result" extra, and closes. If coarse location is already granted, or the
 * device is below API 23, "SUCCESS" is returned at once. Otherwise the system is asked, and
 * onRequestPermissionsResult turns the user's answer into "SUCCESS" or "FAIL".
 */
package jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

public class CheckPermissionActivity extends Activity {


    /**
     * Ties the system's permission answer back to this request; onRequestPermissionsResult acts
     * only on this code.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_permission);
        checkBlueToothEnable();
    }

    /**
     * On API levels below 23 permissions are granted at install, so the answer is SUCCESS at once.
     */
    private void checkBlueToothEnable(){
        // VERSION_CODES.M is API 23, the first level where permissions are asked for at runtime
        // and checkSelfPermission exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // パーミッションのチェック
            int nRet = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            // Only coarse location is checked; if it is granted, the two Bluetooth permissions are
            // neither checked nor requested here.
            if (nRet != PackageManager.PERMISSION_GRANTED) {
                // grantResults comes back in this array's order, so index 0 in
                // onRequestPermissionsResult is coarse location.
                String[] requestPermission = {
                        // 位置情報へのアクセスを許可するかどうか
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        // ブルートゥースの機能を使用するかどうか
                        android.Manifest.permission.BLUETOOTH_ADMIN,
                        // ブルートゥースの機能を使用するかどうか
                        android.Manifest.permission.BLUETOOTH};
                // オーナー承認要求ダイアログ表示
                requestPermissions(requestPermission, PERMISSION_REQUEST_CODE);
            } else {
                // 使用許可状態の場合
                Toast.makeText(this, "location permission is  granted", Toast.LENGTH_SHORT).show();
                Intent resultData = new Intent();
                resultData.putExtra("result", "SUCCESS");
                setResult(RESULT_OK, resultData);
                // setResult must come before finish so the result reaches the caller.
                finish();
            }
        } else {
            Intent resultData = new Intent();
            resultData.putExtra("result", "SUCCESS");
            setResult(RESULT_OK, resultData);
            finish();
        }
    }

    /**
     * オーナー承認ダイアログ内のボタンが押された後に通知される
     * 値は requestPermissions() で指定した ID
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults array, when the request is interrupted, counts as FAIL.
                // Only the first entry, coarse location, decides success; the outcome of the
                // other permissions is ignored.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "location permission is  granted", Toast.LENGTH_SHORT).show();
                    Intent resultData = new Intent();
                    resultData.putExtra("result", "SUCCESS");
                    setResult(RESULT_OK, resultData);
                    finish();
                } else {
                    Toast.makeText(this, "location permission is not  granted", Toast.LENGTH_SHORT).show();
                    Intent resultData = new Intent();
                    resultData.putExtra("result", "FAIL");
                    // RESULT_OK is set for FAIL as well, so the caller can tell the two outcomes
                    // apart only by the "result" extra.
                    setResult(RESULT_OK, resultData);
                    finish();
                }
                break;
            default:
                // Any other request code leaves the activity open with no result set.
                break;
        }
    }
}
