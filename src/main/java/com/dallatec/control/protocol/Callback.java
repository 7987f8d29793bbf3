package com.dallatec.control.protocol;

/**
 * Sink for command replies; it declares no method.
 */
public interface Callback {
}
