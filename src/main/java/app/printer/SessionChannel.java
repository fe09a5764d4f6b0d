package app.printer;

import app.printer.callbacks.StatusCallback;

import java.util.List;

public interface SessionChannel {
    void writeBuffer(byte[] data);
    void writeList(List<byte[]> dataList);
    int writeData(byte[] data);
    void close();
    boolean isConnected();
    void connect(String mac, DeviceCache deviceCache);
    /**
     * EscPosPrinter passes its timeout in milliseconds as id.
     */
    void waitForStatus(int id, StatusCallback callback);
}
