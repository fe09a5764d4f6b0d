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
 * Saglabā vienas fizisko iekārtu sesijas (ports/savienojums) stāvokli: klientus, komandu rindu, pauzes karodziņu un savienojumu.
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
   * Nolasa pēdējās aktivitātes laiku (ms).
   */
  public long getLastActivity() {
    return lastActivity;
  }

  /**
   * Atzīmē pēdējās aktivitātes laiku (pašreizējais laiks ms).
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
   * Atslēga USB sesijām: ja zināms sērijas numurs, formāts ir "usb:id:serial", citādi "usb:id".
   */
  public static String usbKey(int usbId, @Nullable String serial) {
    // Ja ir sērijas numurs, iekļaujam to atslēgā.
    if (serial != null && !serial.isEmpty()) {
      return "usb:" + usbId + ":" + serial;
    }
    return "usb:" + usbId;
  }

  /** Klienta pievienošana iekārtai; atgriež — cik klientu tagad apkalpo šo sesiju. */
  public synchronized int addClient(String clientId) {
    // Adding a client that is already present leaves the count unchanged.
    clients.add(clientId);
    return clients.size();
  }

  public synchronized int removeClient(String clientId) {
    clients.remove(clientId);
    return clients.size();
  }

  /** Nolasa klientu kopiju — droša pret paralēli mainīgām kolekcijām. */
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
   * Izsūta uzdevumu tikai šīs iekārtas executor; Runnable izpildīsies secīgi savā pavedienā.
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
    // Single-thread FIFO: komandas šai iekārtai izpildās vienu pēc otras.
    return Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "PrinterSession[" + address + "]");
      // Daemon threads do not keep the process alive when a session is never shut down.
      t.setDaemon(true);
      return t;
    });
  }

  /** Aizver savienojumu un iztīra stāvokli. */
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

  /** Aizver resursus (sinonīms disconnect). */
  public synchronized void close() {
    disconnect();
  }

  /** Apstādina šīs sesijas executor: gaida līdz 2 s, tad aptur piespiedu kārtā. */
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
