/*
 * Exposes a Bluetooth pulse oximeter to the web layer as two synchronous JS methods, bindDevice
 * and connectDevice. bindDevice first checks permissions. If one is missing, it launches
 * CheckPermissionActivity and returns WAIT, and onActivityResult resumes binding once that
 * activity reports SUCCESS. BindDevice creates the invoker and starts binding. Its listener stores
 * the bound device, pushes bind results and readings to the web context as JSON events tagged by
 * msgType, and then calls ConnectDevice. The invoker, the bound device and the saved context are
 * fields that carry state between these callbacks.
 */
package com.dorrobex.moduleoxywatch;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.choicemmed.c208blelibrary.Device.C208Device;
import com.choicemmed.c208blelibrary.cmd.invoker.C208Invoker;
import com.choicemmed.c208blelibrary.cmd.listener.C208BindDeviceListener;
import com.choicemmed.c208blelibrary.cmd.listener.C208ConnectDeviceListener;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiOxyWatch extends UZModule {

        /**
         * Created anew on each BindDevice call; ConnectDevice does nothing while it is null.
         */
        C208Invoker c208Invoker;
        /**
         * Set only by a successful bind callback; connectDevice reports FAIL until it is non-null.
         */
        C208Device m208Device;
        /**
         * Saved by bindDevice so that onActivityResult, which receives no context argument, can
         * send the permission event and resume binding with it.
         */
        UZModuleContext mUZModuleContext;

        public ApiOxyWatch(UZWebView webView) {
                super(webView);
        }


        String tag="ApiOxyWatch";


        /**
         * Connects the stored device through the stored invoker and only logs its outcomes and
         * readings; nothing is sent to the web layer from this listener. It returns silently when
         * either field is null, for example when called before any bind succeeded.
         */
        private void ConnectDevice() {
                if(c208Invoker!=null&&m208Device!=null) {

                        c208Invoker.connectDevice(m208Device,new C208ConnectDeviceListener() {
                                @Override
                                public void onConnectedDeviceSuccess() {
                                        Log.i(tag,m208Device.getDeviceName()+"连接成功");
                                }

                                @Override
                                public void onConnectedDeviceFail(String reason) {
                                        Log.i(tag,m208Device.getDeviceName()+"连接失败:"+reason);
                                }

                                @Override
                                public void onDataResponse(int spo2, int pulseRate) {
                                        Log.i(tag,m208Device.getDeviceName()+"血氧:"+spo2+",脉率值:"+pulseRate);
                                }

                                @Override
                                public void onStateChanged(int i, int i1) {

                                }

                                @Override
                                public void onError(String error) {
                                        Log.i(tag,m208Device.getDeviceName()+"连接失败:"+error);
                                }
                        });
                }
        }

        /**
         * Returns SUCCESS at once, which only means binding was started; the real outcome arrives
         * later as events on the given context. Every event is sent with success(ret, false) on
         * that same context, so one call can yield several events (bind result, then data).
         */
        private ModuleResult BindDevice(final UZModuleContext context) {
                JSONObject ret = new JSONObject();
                try {
                        ret.put("result", "SUCCESS");
                        ret.put("resultMsg", "操作成功");
                        // A new invoker replaces any earlier one, so binding again drops the
                        // previous invoker reference.
                        c208Invoker= new C208Invoker(context.getContext());
                        c208Invoker.bindDevice(new C208BindDeviceListener() {
                                @Override
                                public void onBindDeviceSuccess(C208Device c208Device) {
                                        Log.i(tag,c208Device.toString());
                                        // The device must be stored before ConnectDevice runs
                                        // below, because ConnectDevice returns without connecting
                                        // while this field is null.
                                        m208Device=c208Device;
                                        Log.i(tag,m208Device.getDeviceName()+"搜索成功:"+m208Device.getDeviceName());
                                        try {
                                        JSONObject ret = new JSONObject();
                                        ret.put("msgType", "BLE_OXY_BIND_RESULT");
                                        ret.put("result", "SUCCESS");
                                        ret.put("resultMsg", "搜索成功:"+m208Device.getDeviceName());
                                                context.success(ret, false);
                                        }catch(Exception e){
                                        }

                                        // Connection starts automatically after each successful
                                        // bind, so the web caller does not need connectDevice in
                                        // the normal flow.
                                        ConnectDevice();
                                }

                                @Override
                                public void onBindDeviceFail(String reason) {
                                        try {
                                                JSONObject ret = new JSONObject();
                                                // Failures use the same msgType as a successful bind
                                                // and differ only by result FAIL and the message.
                                                ret.put("msgType", "BLE_OXY_BIND_RESULT");
                                                ret.put("result", "FAIL");
                                                ret.put("resultMsg", "搜索失败:"+reason);
                                                context.success(ret, false);
                                        }catch(Exception e){
                                        }

                                        Log.i(tag,"搜索失败:"+reason);
                                }

                                @Override
                                public void onStateChanged(int i, int i1) {

                                }

                                @Override
                                public void onDataResponse(int spo2, int pulseRate) {
                                        // Readings delivered to the bind listener are forwarded as
                                        // BLE_OXY_TEST_DATA with the values in msgBody; for
                                        // example, spo2 97 and pulseRate 72 give msgBody
                                        // {"sp":97,"pr":72}.
                                        Log.i(tag,"血氧:"+spo2+",脉率值:"+pulseRate);

                                        try {
                                        JSONObject ret = new JSONObject();
                                        ret.put("msgType", "BLE_OXY_TEST_DATA");
                                        ret.put("result", "SUCCESS");
                                        ret.put("resultMsg", "血氧:"+spo2+",脉率值:"+pulseRate);
                                        JSONObject value = new JSONObject();
                                        value.put("sp", spo2);
                                        value.put("pr", pulseRate);
                                        ret.put("msgBody",value);
                                                context.success(ret, false);
                                        }catch(Exception e){
                                        }

                                }

                                @Override
                                public void onError(String error) {
                                        try {
                                                JSONObject ret = new JSONObject();
                                                // Errors are reported to the web layer as bind
                                                // failures, with BLE_OXY_BIND_RESULT and result
                                                // FAIL.
                                                ret.put("msgType", "BLE_OXY_BIND_RESULT");
                                                ret.put("result", "FAIL");
                                                ret.put("resultMsg", "搜索失败:"+error);
                                                context.success(ret, false);
                                        }catch(Exception e){
                                        }

                                        Log.i(tag,"搜索失败:"+error);

                                }
                        });

                } catch (Exception e) {
                }
                // ret was filled before binding started, so the caller gets SUCCESS unless an
                // exception was thrown before the two puts finished.
                return new ModuleResult(ret);
        }

        /**
         * Saves the context first so a later permission result can reuse it. Returns WAIT when a
         * permission is missing; the outcome then comes as a BLE_REQUEST_PERMISSION event,
         * followed by bind events if permission was granted.
         */
        public ModuleResult jsmethod_bindDevice_sync(UZModuleContext context){
                mUZModuleContext =context;
                JSONObject ret = new JSONObject();
                try {
                        if (checkBlueToothEnable(context) == true) {
                                return BindDevice(context);
                        } else {
                        ret.put("result", "WAIT");
                        ret.put("resultMsg", "没有权限,授权中");
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
                return new ModuleResult(ret);
        }
        /**
         * Calls ConnectDevice only when a device was bound earlier; SUCCESS here means only that
         * the connect attempt was started, since its result is only logged.
         */
        public ModuleResult jsmethod_connectDevice_sync(UZModuleContext context){
                JSONObject ret = new JSONObject();
                try {
                        ret.put("result", "SUCCESS");
                        ret.put("resultMsg", "操作成功");

                        if(m208Device==null){
                                ret.put("result", "FAIL");
                                ret.put("resultMsg", "请现绑定设备");
                        }else {
                                ConnectDevice();
                        }

                } catch (Exception e) {
                        e.printStackTrace();
                }
                return new ModuleResult(ret);
        }

        /**
         * Request code matched in onActivityResult; results with any other request code are
         * ignored there.
         */
        private int PERMISSION_REQUEST=100;
        // Launches the permission activity and returns false when a required permission is missing
        private boolean checkBlueToothEnable(final UZModuleContext context){
                boolean bRet=false;
                // Permissions are checked in the order location, BLUETOOTH_ADMIN, BLUETOOTH; the
                // first missing one launches the activity and ends the check, so at most one
                // activity is started per call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int nRet=context.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                        if(nRet != PackageManager.PERMISSION_GRANTED){
                                Intent src_intent = new Intent(context.getContext(), CheckPermissionActivity.class);
                                startActivityForResult(src_intent, PERMISSION_REQUEST);
                                return  bRet;
                        }else{
                                int nRetBTADMIN=context.getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
                                if(nRetBTADMIN !=PackageManager.PERMISSION_GRANTED) {
                                        Intent src_intent = new Intent(context.getContext(), CheckPermissionActivity.class);
                                        startActivityForResult(src_intent, PERMISSION_REQUEST);
                                        return  bRet;
                                }else{
                                        int  nRetBT=context.getContext().checkSelfPermission(Manifest.permission.BLUETOOTH);
                                        if(nRetBT !=PackageManager.PERMISSION_GRANTED) {
                                                Intent src_intent = new Intent(context.getContext(), CheckPermissionActivity.class);
                                                startActivityForResult(src_intent, PERMISSION_REQUEST);
                                                return bRet;
                                        }
                                }
                        }

                }
                // Reached when all three permissions are granted, or on versions below M where
                // these runtime checks are skipped.
                bRet=true;
                return  bRet;
        }
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                // Only an OK result for PERMISSION_REQUEST with a non-null result extra is
                // handled; anything else, such as the activity being backed out, produces no
                // event.
                if (resultCode == Activity.RESULT_OK) {
                        if (requestCode == PERMISSION_REQUEST) {
                                String strRet = intent.getStringExtra("result");
                                if (strRet != null) {
                                        try {
                                                JSONObject ret = new JSONObject();
                                                ret.put("msgType", "BLE_REQUEST_PERMISSION");
                                                ret.put("result", strRet);
                                                // Null if bindDevice was never called on this module
                                                // instance; the event is then dropped.
                                                if (mUZModuleContext != null) {
                                                        mUZModuleContext.success(ret, false);
                                                }
                                        } catch (JSONException e) {
                                                e.printStackTrace();
                                        }
                                        if ("SUCCESS".equals(strRet)) {
                                                // Binding resumes only on SUCCESS, using the saved
                                                // context; the returned ModuleResult is discarded
                                                // because the original synchronous call already
                                                // returned WAIT.
                                                BindDevice(mUZModuleContext);
                                        }
                                }
                        }
                }
        }
}
