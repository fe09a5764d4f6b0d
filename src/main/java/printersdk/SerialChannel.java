package printersdk;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A serial port given as "path,baud". The line speed is the port's own setting; the device path
 * is opened as a stream.
 */
class SerialChannel extends StreamChannel {
    @Override
    protected void open(String info) throws IOException {
        // "/dev/ttyS1,9600" opens "/dev/ttyS1"; the baud part is ignored.
        String path = info.split(",")[0];
        out = new FileOutputStream(path);
        in = new FileInputStream(path);
    }
}
