package app.printing;

import app.printer.DeviceCache;
import app.printer.SessionChannel;
import app.printer.callbacks.StatusCallback;

import java.util.List;

/**
 * Connection decorator: writeBuffer and writeList count the bytes sent, keep the last result and
 * mark errors; the other methods only delegate.
 */
class CountingConnection implements SessionChannel {
  private final SessionChannel delegate;
  private int lastResult = 0;
  private boolean hasError = false;
  private long totalBytes = 0;

  CountingConnection(SessionChannel delegate) {
    this.delegate = delegate;
  }

  @Override
  public int writeData(byte[] data) {
    // This pass-through does not update the counters. Only writeBuffer and writeList record results.
    return delegate.writeData(data);
  }

  @Override
  public void writeBuffer(byte[] data) {
    if (data == null) return;
    int res = delegate.writeData(data);
    lastResult = res;
    // A negative result marks an error and adds nothing to totalBytes. For example, results 10,
    // -1, 5 give totalBytes 15, hasError true and lastResult 5.
    if (res < 0) {
      hasError = true;
    } else {
      totalBytes += res;
    }
  }

  @Override
  public void writeList(List<byte[]> dataList) {
    // A null list is ignored, and null entries inside the list are skipped by writeBuffer.
    if (dataList == null) return;
    for (byte[] data : dataList) {
      writeBuffer(data);
    }
  }

  @Override
  public void close() {
    delegate.close();
  }

  @Override
  public boolean isConnected() {
    return delegate.isConnected();
  }

  int getLastResult() { return lastResult; }
  boolean hasError() { return hasError; }
  long getTotalBytes() { return totalBytes; }

  @Override
  public void connect(String address, DeviceCache cache) {
    delegate.connect(address, cache);
  }

  @Override
  public void waitForStatus(int timeoutMs, StatusCallback callback) {
    delegate.waitForStatus(timeoutMs, callback);
  }
}
