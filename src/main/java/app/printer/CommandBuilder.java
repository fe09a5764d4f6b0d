/*
 * Base class for printer command builders. It encodes text in a settable charset, GBK by default,
 * and sends byte buffers through a shared SessionChannel, either one at a time or as a list.
 */
package app.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import app.printer.utils.CommandLog;
import app.printer.utils.TextEncoding;

public abstract class CommandBuilder {

    protected String charset = "GBK";
    protected SessionChannel transport;

    protected byte[] encode(String string) {
        return TextEncoding.encode(string, charset);
    }

    /**
     * The checked IOException from OutputStream.write is rethrown unchecked, so subclass methods
     * need no throws clause.
     */
    protected void writeTo(ByteArrayOutputStream baos, byte[] bs) {
        try {
            baos.write(bs);
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public CommandBuilder(SessionChannel transport) {
        this.transport = transport;
    }

    /**
     * Each buffer is logged as normalized text first, and then the whole list goes to the
     * transport in one writeList call.
     */
    public CommandBuilder writeAll(List<byte[]> buffers) {
        for (byte[] bs : buffers) {
            String str = TextEncoding.normalize(bs);
            CommandLog.record(str);
        }

        this.transport.writeList(buffers);
        return this;
    }

    public CommandBuilder writeBytes(byte[] bytes) {
        this.transport.writeBuffer(bytes);
        return this;
    }
}
