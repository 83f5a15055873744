// Stand-in for the Point Mobile device SDK (served by no registry; it fronts the device's scanner service): the members the app calls, and the hardware's part.
package device.common;

import java.nio.charset.StandardCharsets;

public class DecodeResult {

    /** 0 when the read could not be decoded. */
    public int symId;
    public String symName;
    public byte[] decodeValue = new byte[0];

    @Override
    public String toString() {
        return new String(decodeValue, StandardCharsets.UTF_8);
    }
}
