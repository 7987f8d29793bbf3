/*
 * Stand-in for the C208 oximeter library's bind listener.
 */
package com.choicemmed.c208blelibrary.cmd.listener;

import com.choicemmed.c208blelibrary.Device.C208Device;

public interface C208BindDeviceListener {

	void onBindDeviceSuccess(C208Device device);

	void onBindDeviceFail(String reason);

	void onStateChanged(int oldState, int newState);

	void onDataResponse(int spo2, int pulseRate);

	void onError(String error);
}
