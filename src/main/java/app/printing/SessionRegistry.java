package app.printing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Kartē ārējo klienta identifikatoru uz iekšējo fizisko adresi un satur visas šeit atvērtās iekārtu sesijas.
 */
public class SessionRegistry {
  private final Map<String, PrinterSession> sessions = new ConcurrentHashMap<>();
  private final Map<String, String> addressByKey = new ConcurrentHashMap<>();

  /**
   * Piesaista klienta atslēgu sesijai. Ja atslēga iepriekš bija kartēta uz citu adresi,
   * klients tiek noņemts no vecās sesijas; ja tai vairs nav klientu, tā tiek atvienota un izņemta.
   * Atgriež šīs sesijas klientu skaitu pēc pievienošanas.
   */
  public int attach(String clientKey, PrinterSession session) {
    String prevAddr = addressByKey.get(clientKey);
    // Re-attaching the same key to the same address skips the removal step, and only the add runs
    // again.
    if (prevAddr != null && !prevAddr.equals(session.getAddress())) {
      PrinterSession prev = sessions.get(prevAddr);
      // A session that is still shared with other clients is kept open.
      if (prev != null && prev.removeClient(clientKey) == 0) {
        // Pēdējais klients aizgāja — aizver novecojušo sesiju.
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
   * Atlasa visas atvērtās sesijas dotajam USB ID (atslēgas "usb:id" un "usb:id:...").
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
   * Noņem klienta piesaisti, bet iekārtas sesiju saglabā, kamēr vien paliek citi klienti.
   * Atgriež atlikušo klientu skaitu vai -1, ja atslēga vai sesija nav zināma.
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
      // Aizver savienojumu un izņem sesijas ierakstu no reģistra.
      session.disconnect();
      session.shutdownExecutor();
      sessions.remove(addr);
    }
    return remaining;
  }
}
