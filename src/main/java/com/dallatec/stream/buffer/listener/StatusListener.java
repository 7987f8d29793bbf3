/*
 * Names the EcgListeners.StatusListener contract in the listener package and adds nothing.
 */
package com.dallatec.stream.buffer.listener;

import com.dallatec.stream.buffer.EcgListeners;

public interface StatusListener extends EcgListeners.StatusListener {
}
