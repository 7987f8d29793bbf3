/*
 * Stand-in for the C208 oximeter library's connect listener.
 */
package com.choicemmed.c208blelibrary.cmd.listener;

public interface C208ConnectDeviceListener {

	void onConnectedDeviceSuccess();

	void onConnectedDeviceFail(String reason);

	void onDataResponse(int spo2, int pulseRate);

	void onStateChanged(int oldState, int newState);

	void onError(String error);
}
