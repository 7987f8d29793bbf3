package com.dallatec.protocol.command;

/**
 * The device's name for {@link com.dallatec.control.protocol.Callback}.
 */
public interface Callback extends com.dallatec.control.protocol.Callback {
}
