package com.dorrobex.moduleBleSoApi.Device;

import com.dorrobex.moduleBleSoApi.DataModule.BleDeviceModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;

/**
 * Events of the device helpers; each goes to the module context the helper passes.
 */
public interface BleDeviceCallBack {

    /** A device that passed the name filter was found; bleDeviceList holds every one found so far. */
    void OnSearchResult(UZModuleContext context, ArrayList<BleDeviceModule> bleDeviceList, BleDeviceModule addItem);

    /** The search ended; foundDevice tells whether any device passed the filter. */
    void OnBleScanFinished(UZModuleContext context, ArrayList<BleDeviceModule> bleDeviceList, boolean foundDevice);

    /** result 1: connected, 0: the connection failed. */
    void OnConnectResult(UZModuleContext context, BleDeviceModule bleDevice, int result, String resultMsg);

    /**
     * The link to bleDevice has ended.
     */
    void OnDisConnect(UZModuleContext context, BleDeviceModule bleDevice);

    /**
     * An error given only as text; unlike the other events, it carries no device.
     */
    void OnBleDeviceErrorMessage(UZModuleContext context, String errMsg);

    /** resultBean must turn into a JSON object with Gson. */
    void OnBleDReadData(UZModuleContext context, BleDeviceModule bleDevice, Object resultBean);
}
