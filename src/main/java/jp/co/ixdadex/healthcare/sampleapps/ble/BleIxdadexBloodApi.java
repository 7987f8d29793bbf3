/*
 * Script-facing module that starts a blood-pressure device connection and shows simple alerts.
 * jsmethod_startOmeronBlood stores the user name, PIN and caller context, then either connects at
 * once through the IxdadexBleHelp singleton or first launches CheckPermissionActivity. The
 * activity's answer comes back in onActivityResult. That method reports it to the script as JSON
 * and connects only on SUCCESS. ResponseData is the single path for pushing JSON to the stored
 * caller context.
 */
package jp.co.ixdadex.healthcare.sampleapps.ble;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class BleIxdadexBloodApi extends UZModule {

    /**
     * The context from the latest start call; ResponseData and onActivityResult both reply through
     * it.
     */
    private UZModuleContext moduleContext;
    private String userName = "----";
    private String pinCode = "000000";
    /**
     * Tags the permission activity launch so onActivityResult can recognize its answer.
     */
    private int PERMISSION_REQUEST = 100;

    /**
     * Non-null while an alert is open. Both alert methods return early on it, so only one alert
     * shows at a time; the OK handler clears it.
     */
    private AlertDialog.Builder mAlert;

    /**
     * Set by the constructor to the most recently created module instance.
     */
    public static BleIxdadexBloodApi bleIxdadexBloodApi;

    public BleIxdadexBloodApi(UZWebView webView) {
        super(webView);
        bleIxdadexBloodApi = this;
    }



    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }







    /**
     * The given context receives {"buttonIndex":1} when OK is pressed; nothing is sent if an alert
     * was already open.
     */
    public void showAlert(final UZModuleContext moduleContext, String title , String msg){
        if ( mAlert != null){
            return;
        }else{
            mAlert = new AlertDialog.Builder(context());
        }
        mAlert.setTitle(title);
        mAlert.setMessage(msg);
        mAlert.setCancelable(false);
        mAlert.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                mAlert= null;

                JSONObject ret = new JSONObject();
                try {
                    ret.put("buttonIndex", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
        mAlert.show();
    }

    /**
     * Shows the script's "msg" under a fixed title and answers {"buttonIndex":1} on OK.
     */
    public void jsmethod_showAlert(final UZModuleContext moduleContext) {

        if ( mAlert != null){
            return;
        }


        String showMsg = moduleContext.optString("msg");


        mAlert = new AlertDialog.Builder(context());
        mAlert.setTitle("这是标题");
        mAlert.setMessage(showMsg);
        mAlert.setCancelable(false);
        mAlert.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                mAlert= null;

                JSONObject ret = new JSONObject();
                try {
                    ret.put("buttonIndex", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }
        });
        mAlert.show();


    }



    /**
     * 初始化并且开始
     * JS调用
     * @param moduleContext 回调函数 接收数据
     */
    public void jsmethod_startOmeronBlood(final UZModuleContext moduleContext) {

        // The defaults "----" and "000000" are kept unless the script supplies values.
        if ( moduleContext.optString("userName") != null ){
            userName = moduleContext.optString("userName");
        }

        if ( moduleContext.optString("pinCode") != null ) {
            pinCode = moduleContext.optString("pinCode");
            // The PIN itself is never written to the log.
            AppLog.d("jsmethod_startOmeronBlood optString PinCode:***");
        }

        // Stored before connecting so later ResponseData calls and the permission result reach
        // this caller.
        this.moduleContext = moduleContext;
        AppLog.i(moduleContext.toString());
        //获取OMRON血压计连接帮助类
        IxdadexBleHelp mBleHelp = IxdadexBleHelp.GetInstance();

        // When a permission is missing, the connection is deferred to onActivityResult.
        if (checkBlueToothEnable(moduleContext)) {
            mBleHelp.setPinCode(pinCode);
            mBleHelp.ConnectDevice(moduleContext);
        }

    }

    /**
     * When no start call has stored a context, the message is only logged and dropped.
     */
    public void ResponseData(JSONObject jsonObject) {
        if ( moduleContext != null ) {
            AppLog.i("Js ResponseData ");
            AppLog.i(moduleContext.toString());
            moduleContext.success(jsonObject, false);
        }else {
            AppLog.i("moduleContext is null");
        }
    }





    /***
     *
     *  检查OMRON血压计相关权限
     */
    private boolean checkBlueToothEnable(UZModuleContext moduleContext){
        int nRet = 0;
        // Below API 23 the method returns true at once. Otherwise the permissions are checked in
        // order: location, Bluetooth admin, Bluetooth. The first one missing launches the activity
        // and returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            nRet = moduleContext.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (nRet != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(moduleContext.getContext(), jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron.CheckPermissionActivity.class);
                startActivityForResult(intent, PERMISSION_REQUEST);
                return false;
            }

            nRet = moduleContext.getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
            if (nRet != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(moduleContext.getContext(), jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron.CheckPermissionActivity.class);
                startActivityForResult(intent, PERMISSION_REQUEST);
                return false;
            }

            nRet = moduleContext.getContext().checkSelfPermission(Manifest.permission.BLUETOOTH);
            if (nRet != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(moduleContext.getContext(), jp.co.ixdadex.healthcare.sampleapps.ble.blesampleomron.CheckPermissionActivity.class);
                startActivityForResult(intent, PERMISSION_REQUEST);
                return false;
            }

        }

        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // CheckPermissionActivity sets RESULT_OK for both its SUCCESS and FAIL results, so
        // strResult tells them apart.
        if (resultCode == Activity.RESULT_OK  && requestCode == PERMISSION_REQUEST){
            String strResult = data.getStringExtra("result");
            if (strResult != null){
                try {
                    JSONObject obj = new JSONObject();
                    // For example, a refusal sends
                    // {"msgType":"BLE_REQUEST_PERMISSION","result":"FAIL"} to the script.
                    obj.put("msgType", "BLE_REQUEST_PERMISSION");
                    obj.put("result", strResult);
                    ResponseData(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Connects with the PIN stored by the earlier start call; a FAIL answer ends the
                // attempt after the report above.
                if ("SUCCESS".equals(strResult)) {
                    IxdadexBleHelp mBleHelp = IxdadexBleHelp.GetInstance();
                    mBleHelp.setPinCode(pinCode);
                    mBleHelp.ConnectDevice(moduleContext);
                }
            }
        }
    }
}
