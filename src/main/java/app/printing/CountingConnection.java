package app.printing;

import connection.DeviceCache;
import connection.SessionChannel;

import callback.ResultCallback;

import java.util.List;

/**
 * Savienojuma dekorators: metodes e un c skaita nosūtītos baitus, saglabā pēdējo rezultātu un atzīmē kļūdas; pārējās metodes tikai deleģē.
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
  public int d(byte[] data) {
    // This pass-through does not update the counters. Only e and c record results.
    return delegate.d(data);
  }

  @Override
  public void e(byte[] data) {
    if (data == null) return;
    int res = delegate.d(data);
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
  public void c(List<byte[]> dataList) {
    // A null list is ignored, and null entries inside the list are skipped by e.
    if (dataList == null) return;
    for (byte[] data : dataList) {
      e(data);
    }
  }

  @Override
  public void close() {
    delegate.close();
  }

  @Override
  public boolean f() {
    return delegate.f();
  }

  int getLastResult() { return lastResult; }
  boolean hasError() { return hasError; }
  long getTotalBytes() { return totalBytes; }

  @Override
  public void a(String action, DeviceCache cache) {
    delegate.a(action, cache);
  }

  @Override
  public void b(int timeoutMs, ResultCallback callback) {
    delegate.b(timeoutMs, callback);
  }
}
