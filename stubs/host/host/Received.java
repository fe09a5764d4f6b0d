// What a printer stand-in received (host side, tests and host example only).
package host;

import java.io.ByteArrayOutputStream;

public class Received extends ByteArrayOutputStream {
    /** What arrived since the last call. */
    public synchronized byte[] take() {
        byte[] data = toByteArray();
        reset();
        return data;
    }
}
