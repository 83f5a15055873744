/*
 * Checks TouchEvent.obtainArray. An eight-byte array yields two events whose toString matches the
 * expected fields, while null input throws NullPointerException and a six-byte array throws
 * IllegalArgumentException.
 */
package com.mirivo.universalreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class TouchEventTest {

    @Test
    public void eightBytesGiveTwoEvents() {
        TouchEvent[] events = TouchEvent.obtainArray(new byte[] {10, 20, 30, (byte) 250, (byte) 200, (byte) 255, 0, (byte) 251});
        assertEquals(2, events.length);
        assertEquals("Action=0,X=10,Y=20,Pressure=30,Elapse=1000", events[0].toString());
        assertEquals("Action=1,X=200,Y=255,Pressure=0,Elapse=-1", events[1].toString());
    }

    @Test
    public void badDataThrows() {
        assertThrows(NullPointerException.class, () -> TouchEvent.obtainArray(null));
        assertThrows(IllegalArgumentException.class, () -> TouchEvent.obtainArray(new byte[6]));
    }
}
