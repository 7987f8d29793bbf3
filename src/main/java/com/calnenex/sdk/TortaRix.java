package com.calnenex.sdk;

import android.content.Context;

import com.calnenex.device.DeviceHelper;

/**
 * The SDK's context for the recorders: the one DeviceHelper was started with.
 */
public final class TortaRix {
	private static final TortaRix instance = new TortaRix();

	public static TortaRix getInstance() {
		return instance;
	}

	/**
	 * Looked up on every call, not cached, so it follows DeviceHelper's current context.
	 */
	public Context getContext() {
		return DeviceHelper.getInstance().getContext();
	}
}
