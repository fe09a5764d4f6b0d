package app.printing;

import app.printer.SessionChannel;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Holds the state of one physical device session (port/connection): clients, command queue, pause
 * flag and connection.
 */
public class PrinterSession {
  private final String address;
  private final PrinterDevice.ConnectionType type;
  /**
   * A LinkedHashSet keeps clients in insertion order and ignores duplicate ids, so the count
   * returned by addClient grows only for new ids.
   */
  private final Set<String> clients = new LinkedHashSet<>();
  private SessionChannel connection;
  private ConnectionState state = ConnectionState.DISCONNECTED;
  private ExecutorService executor;
  private boolean paused = false;
  /**
   * Volatile because it is read and written without the object lock, for example by markActive
   * calls from worker threads.
   */
  private volatile long lastActivity = 0L;

  public PrinterSession(String address, PrinterDevice.ConnectionType type) {
    this.address = address;
    this.type = type;
  }

  /**
   * Reads the time of the last activity (ms).
   */
  public long getLastActivity() {
    return lastActivity;
  }

  /**
   * Marks the time of the last activity (the current time in ms).
   */
  public void markActive() {
    lastActivity = System.currentTimeMillis();
  }

  public String getAddress() {
    return address;
  }


  /**
   * Address keys carry a transport prefix, so equal raw addresses on different transports never
   * share a session.
   */
  public static String bluetoothKey(String mac) {
    return "bt:" + mac;
  }

  public static String ethernetKey(String host, int port) {
    return "eth:" + host + ":" + port;
  }

  public static String serialKey(String port, int baudRate) {
    return "serial:" + port + ":" + baudRate;
  }

  /**
   * Key for USB sessions: "usb:id:deviceName" when the device name is known, otherwise "usb:id".
   */
  public static String usbKey(int productId, @Nullable String deviceName) {
    // A known device name is part of the key.
    if (deviceName != null && !deviceName.isEmpty()) {
      return "usb:" + productId + ":" + deviceName;
    }
    return "usb:" + productId;
  }

  /** Adds a client to the device; returns how many clients this session now serves. */
  public synchronized int addClient(String clientId) {
    // Adding a client that is already present leaves the count unchanged.
    clients.add(clientId);
    return clients.size();
  }

  public synchronized int removeClient(String clientId) {
    clients.remove(clientId);
    return clients.size();
  }

  /** Reads a copy of the clients, safe against concurrent changes. */
  public synchronized Set<String> getClients() {
    // Returns a read-only snapshot, so later changes to the client set do not show up in it.
    return Collections.unmodifiableSet(new LinkedHashSet<>(clients));
  }

  public synchronized SessionChannel getConnection() {
    return connection;
  }

  public synchronized void setConnection(SessionChannel connection) {
    this.connection = connection;
  }

  public synchronized ConnectionState getState() {
    return state;
  }

  public synchronized void setState(ConnectionState state) {
    this.state = state;
  }

  public synchronized boolean isPaused() {
    return paused;
  }

  public synchronized void setPaused(boolean paused) {
    this.paused = paused;
  }

  /**
   * Submits the task to this device's executor only; Runnables run one after another on its thread.
   */
  public void submit(Runnable runnable) {
    ExecutorService ex;
    synchronized (this) {
      // A new executor is created after shutdownExecutor, so a session can accept work again once
      // it has been stopped.
      if (executor == null || executor.isShutdown()) {
        executor = createExecutor();
      }
      ex = executor;
    }
    // The task is submitted outside the lock, so a full queue or a slow submit does not block
    // other synchronized calls on this session.
    ex.submit(runnable);
  }

  private ExecutorService createExecutor() {
    // Single-thread FIFO: commands for this device run one after another.
    return Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "PrinterSession[" + address + "]");
      // Daemon threads do not keep the process alive when a session is never shut down.
      t.setDaemon(true);
      return t;
    });
  }

  /** Closes the connection and clears the state. */
  public synchronized void disconnect() {
    if (connection != null) {
      try {
        // Close errors are ignored so that the state is always reset to DISCONNECTED.
        connection.close();
      } catch (Throwable ignored) {
      }
      connection = null;
    }
    state = ConnectionState.DISCONNECTED;
  }

  /** Closes the resources (same as disconnect). */
  public synchronized void close() {
    disconnect();
  }

  /** Stops this session's executor: waits up to 2 s, then stops it forcibly. */
  public synchronized void shutdownExecutor() {
    if (executor != null) {
      executor.shutdown();
      try {
        // Runs while holding the session lock, so other synchronized calls on this session can
        // wait up to 2 s.
        if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
          executor.shutdownNow();
        }
      } catch (InterruptedException e) {
        executor.shutdownNow();
        Thread.currentThread().interrupt();
      }
      executor = null;
    }
  }

  public enum ConnectionState {
    DISCONNECTED, CONNECTING, CONNECTED, FAILED
  }
}
