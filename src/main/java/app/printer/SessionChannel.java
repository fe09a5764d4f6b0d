/*
 * Transport contract that the printer builders write through; they call writeBuffer, writeList and
 * waitForStatus.
 */
package app.printer;

import app.printer.callbacks.StatusCallback;

import java.util.List;

public interface SessionChannel {
    void writeBuffer(byte[] data);
    void writeList(List<byte[]> dataList);
    int writeData(byte[] data);
    void close();
    boolean isConnected();
    void connect(String address, DeviceCache deviceCache);
    void waitForStatus(int timeoutMs, StatusCallback callback);
}
