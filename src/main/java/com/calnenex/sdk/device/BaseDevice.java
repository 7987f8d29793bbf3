package com.calnenex.sdk.device;

import com.dallatec.stream.GalriZo;

/**
 * The recorder base under the name the Bluetooth recorder uses.
 */
public abstract class BaseDevice extends GalriZo {
}
