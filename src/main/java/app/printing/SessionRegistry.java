package app.printing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each client key to the physical address of its device and holds every device session opened
 * here.
 */
public class SessionRegistry {
  private final Map<String, PrinterSession> sessions = new ConcurrentHashMap<>();
  private final Map<String, String> addressByKey = new ConcurrentHashMap<>();

  /**
   * Attaches the client key to the session. If the key was mapped to another address before, the
   * client leaves the old session; once that one has no clients, it is disconnected and removed.
   * Returns the session's client count after the attach.
   */
  public int attach(String clientKey, PrinterSession session) {
    String prevAddr = addressByKey.get(clientKey);
    // Re-attaching the same key to the same address skips the removal step, and only the add runs
    // again.
    if (prevAddr != null && !prevAddr.equals(session.getAddress())) {
      PrinterSession prev = sessions.get(prevAddr);
      // A session that is still shared with other clients is kept open.
      if (prev != null && prev.removeClient(clientKey) == 0) {
        // The last client left, so the stale session is closed.
        prev.disconnect();
        prev.shutdownExecutor();
        sessions.remove(prevAddr);
      }
    }
    addressByKey.put(clientKey, session.getAddress());
    return session.addClient(clientKey);
  }

  public PrinterSession get(String clientKey) {
    String addr = addressByKey.get(clientKey);
    return addr == null ? null : sessions.get(addr);
  }

  /**
   * Returns every open session for the given USB id (keys "usb:id" and "usb:id:...").
   */
  public List<PrinterSession> findByUsbId(int usbId) {
    List<PrinterSession> list = new ArrayList<>();
    // The separate ":" prefix makes id 1 match "usb:1" and "usb:1:..." but not "usb:12".
    String base = "usb:" + usbId;
    String prefix = base + ":";
    for (Map.Entry<String, PrinterSession> entry : sessions.entrySet()) {
      String key = entry.getKey();
      if (key.equals(base) || key.startsWith(prefix)) {
        list.add(entry.getValue());
      }
    }
    return list;
  }

  public PrinterSession getOrCreate(String address, PrinterDevice.ConnectionType type) {
    PrinterSession existing = sessions.get(address);
    if (existing != null) return existing;
    PrinterSession created = new PrinterSession(address, type);
    // putIfAbsent settles a race between two creators. The loser's new session is thrown away, and
    // every caller gets the same instance.
    PrinterSession prior = sessions.putIfAbsent(address, created);
    return prior != null ? prior : created;
  }

  /**
   * Detaches the client, but keeps the device session while other clients remain.
   * Returns the remaining client count, or -1 when the key or session is unknown.
   */
  public int detach(String clientKey) {
    // The key mapping is removed first, so a repeated detach returns -1 instead of counting the
    // client twice.
    String addr = addressByKey.remove(clientKey);
    if (addr == null) return -1;
    PrinterSession session = sessions.get(addr);
    if (session == null) return -1;
    int remaining = session.removeClient(clientKey);
    // At zero clients the session is closed and removed, and a later getOrCreate for that address
    // builds a fresh one.
    if (remaining == 0) {
      // Closes the connection and removes the session entry from the registry.
      session.disconnect();
      session.shutdownExecutor();
      sessions.remove(addr);
    }
    return remaining;
  }
}
