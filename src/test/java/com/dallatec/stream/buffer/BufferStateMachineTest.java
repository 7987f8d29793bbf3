package com.dallatec.stream.buffer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The display's pacing: it waits for a second of data, then shows what the clock gives, and when
 * it lags it catches up at a rate in proportion to the lag.
 */
public class BufferStateMachineTest {

    @Test
    public void catchesUpInProportionToTheLag() {
        BufferStateMachine machine = new BufferStateMachine();
        machine.setRateFactor(200);
        machine.setSampleRate(50);
        // Nothing is shown while the buffer is filling; the second call still returns 0.
        assertEquals(0, machine.process(100, 0, 4));
        assertEquals(0, machine.process(300, 0, 4));
        // After that, each tick shows the clock's 4.
        assertEquals(4, machine.process(300, 0, 4));
        // 700 buffered against a margin of 200 is 2.5 margins over: 2.5 * 200 / 50 = 10 more a tick.
        assertEquals(4, machine.process(700, 0, 4));
        // The extra 10 is added on the tick after the lag is first seen.
        assertEquals(14, machine.process(700, 0, 4));
    }
}
