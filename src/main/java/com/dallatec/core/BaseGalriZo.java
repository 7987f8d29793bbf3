package com.dallatec.core;

import com.dallatec.stream.GalriZo;

/**
 * The recorder base under the name the USB, headset and demo recorders use.
 */
public abstract class BaseGalriZo extends GalriZo {
}
