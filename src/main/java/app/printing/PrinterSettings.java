/*
 * Keeps saved printer connection entries, one socket connection config and two boolean toggles in
 * a single encrypted preferences file, reached through a lazily built instance that is cached
 * after the first success. Printers live as one JSON object string under "printers", keyed by
 * printer type. The save, remove and path or revert updates each reparse that whole string and
 * write it back while holding the singleton's monitor, so writers in this class don't drop each
 * other's changes. The socket config is a separate JSON string under "socket". Every public method
 * first asks getPrefs for storage and, when it gets null, returns an empty list, null or a
 * default, or skips the write.
 */
package app.printing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saved printer configs + socket config + behavior toggles (beep/headless).
 * Backed by EncryptedSharedPreferences. Storage is allowed to fail; reads then
 * return defaults and writes are skipped instead of throwing.
 */
public final class PrinterSettings {

  /**
   * Typed view of one entry of the per-printer JSON dictionary. Equality is by value.
   */
  public static final class PersistedPrinter {
    /**
     * Also the key of this entry in the "printers" dictionary; savePrinter uses it as the key and
     * does not store it inside the entry.
     */
    private final String printerType;
    private final String connectionType;
    /**
     * The nullable Integer and String fields are null when the stored entry lacks them;
     * savePrinter then leaves them out of the JSON.
     */
    private final Integer productId;
    private final String macAddress;
    private final String host;
    private final Integer port;
    private final String serialPort;
    private final Integer baudRate;
    private final String usbPath;
    /**
     * A primitive, so a missing stored value reads back as false, while isRevert stays null until
     * it is set.
     */
    private final boolean isPrintLabel;
    private final Boolean isRevert;

    public PersistedPrinter(
        String printerType, String connectionType, Integer productId, String macAddress,
        String host, Integer port, String serialPort, Integer baudRate, String usbPath,
        boolean isPrintLabel, Boolean isRevert) {
      this.printerType = printerType;
      this.connectionType = connectionType;
      this.productId = productId;
      this.macAddress = macAddress;
      this.host = host;
      this.port = port;
      this.serialPort = serialPort;
      this.baudRate = baudRate;
      this.usbPath = usbPath;
      this.isPrintLabel = isPrintLabel;
      this.isRevert = isRevert;
    }

    public final Integer getBaudRate() {
      return baudRate;
    }

    public final String getConnectionType() {
      return connectionType;
    }

    public final String getHost() {
      return host;
    }

    public final String getMacAddress() {
      return macAddress;
    }

    public final Integer getPort() {
      return port;
    }

    public final String getPrinterType() {
      return printerType;
    }

    public final Integer getProductId() {
      return productId;
    }

    public final String getSerialPort() {
      return serialPort;
    }

    public final String getUsbPath() {
      return usbPath;
    }

    public final boolean isPrintLabel() {
      return isPrintLabel;
    }

    public final Boolean isRevert() {
      return isRevert;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof PersistedPrinter)) return false;
      PersistedPrinter other = (PersistedPrinter) o;
      return Objects.equals(printerType, other.printerType)
          && Objects.equals(connectionType, other.connectionType)
          && Objects.equals(productId, other.productId)
          && Objects.equals(macAddress, other.macAddress)
          && Objects.equals(host, other.host)
          && Objects.equals(port, other.port)
          && Objects.equals(serialPort, other.serialPort)
          && Objects.equals(baudRate, other.baudRate)
          && Objects.equals(usbPath, other.usbPath)
          && isPrintLabel == other.isPrintLabel
          && Objects.equals(isRevert, other.isRevert);
    }

    @Override
    public int hashCode() {
      // Unlike equals, this dereferences printerType and connectionType directly, so both must be
      // non-null; parsePrinter always supplies a key and a connection type.
      int result = printerType.hashCode();
      result = result * 31 + connectionType.hashCode();
      result = result * 31 + (productId == null ? 0 : productId.hashCode());
      result = result * 31 + (macAddress == null ? 0 : macAddress.hashCode());
      result = result * 31 + (host == null ? 0 : host.hashCode());
      result = result * 31 + (port == null ? 0 : port.hashCode());
      result = result * 31 + (serialPort == null ? 0 : serialPort.hashCode());
      result = result * 31 + (baudRate == null ? 0 : baudRate.hashCode());
      result = result * 31 + (usbPath == null ? 0 : usbPath.hashCode());
      result = result * 31 + Boolean.hashCode(isPrintLabel);
      result = result * 31 + (isRevert == null ? 0 : isRevert.hashCode());
      return result;
    }

    @Override
    public String toString() {
      return "PersistedPrinter(printerType=" + printerType + ", connectionType=" + connectionType
          + ", productId=" + productId + ", macAddress=" + macAddress + ", host=" + host
          + ", port=" + port + ", serialPort=" + serialPort + ", baudRate=" + baudRate
          + ", usbPath=" + usbPath + ", isPrintLabel=" + isPrintLabel + ", isRevert=" + isRevert + ")";
    }
  }

  /**
   * Besides being the single instance, its monitor is the lock shared by getPrefs and every
   * read-modify-write of the printer dictionary.
   */
  public static final PrinterSettings INSTANCE = new PrinterSettings();
  private PrinterSettings() {}

  /**
   * Volatile so the unlocked first check in getPrefs sees a fully built instance. It is set only
   * on success, so a failed creation is retried on the next call.
   */
  private static volatile SharedPreferences cachedPrefs;

  private SharedPreferences getPrefs(Context context) {
    SharedPreferences existing = cachedPrefs;
    if (existing != null) return existing;
    try {
      synchronized (this) {
        existing = cachedPrefs;
        if (existing != null) return existing;

        // The application context is used because the cached instance outlives any single caller's
        // context.
        Context app = context.getApplicationContext();
        MasterKey masterKey = new MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build();
        SharedPreferences prefs = EncryptedSharedPreferences.create(
            app,
            "nexpos_print_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
        cachedPrefs = prefs;
        return prefs;
      }
    } catch (Throwable t) {
      Log.e("PrinterService", "PrintPrefs unavailable", t);
      return null;
    }
  }

  /**
   * Treats an absent key, an explicit JSON null and "" alike as null. The isNull check matters
   * because optString turns a JSON null into the text "null". Example: {"host":""} gives null.
   */
  private static String optNonEmptyString(JSONObject o, String key) {
    return (!o.has(key) || o.isNull(key) || o.optString(key).length() == 0) ? null : o.optString(key);
  }

  /**
   * A missing key yields an empty object. So does a corrupt string, and in that case the next save
   * writes back only what was added to that empty object.
   */
  private JSONObject readPrinterJson(SharedPreferences prefs) {
    try {
      String raw = prefs.getString("printers", null);
      return new JSONObject(raw == null ? "{}" : raw);
    } catch (Throwable ignored) {
      return new JSONObject();
    }
  }

  /**
   * Returns null when the value under key is not a JSON object. Numeric and boolean fields become
   * null only when absent or JSON null.
   */
  private static PersistedPrinter parsePrinter(JSONObject root, String key) {
    JSONObject p = root.optJSONObject(key);
    if (p == null) return null;
    String connectionType = p.optString("connectionType");
    // Entries without a connection type are read as USB.
    if (connectionType.length() == 0) connectionType = "USB";
    return new PersistedPrinter(
        key,
        connectionType,
        p.has("productId") && !p.isNull("productId") ? p.optInt("productId") : null,
        optNonEmptyString(p, "macAddress"),
        optNonEmptyString(p, "host"),
        p.has("port") && !p.isNull("port") ? p.optInt("port") : null,
        optNonEmptyString(p, "serialPort"),
        p.has("baudRate") && !p.isNull("baudRate") ? p.optInt("baudRate") : null,
        optNonEmptyString(p, "usbPath"),
        p.optBoolean("isPrintLabel", false),
        p.has("isRevert") && !p.isNull("isRevert") ? p.optBoolean("isRevert") : null
    );
  }

  /**
   * Returns the printers in stored key order. Any entry parsePrinter cannot read appears as a null
   * element, and any failure gives an empty list.
   */
  public static List<PersistedPrinter> loadPrinters(Context context) {
    SharedPreferences prefs = INSTANCE.getPrefs(context);
    if (prefs == null) return Collections.emptyList();
    try {
      JSONObject root = INSTANCE.readPrinterJson(prefs);
      Iterator<String> keys = root.keys();
      return SequencesKt.toList(SequencesKt.map(SequencesKt.asSequence(keys), k -> parsePrinter(root, k)));
    } catch (Throwable t) {
      Log.e("PrinterService", "readPrinters failed", t);
      return Collections.emptyList();
    }
  }

  public static void removePrinter(Context context, String printerType) {
    SharedPreferences prefs = INSTANCE.getPrefs(context);
    if (prefs == null) return;
    synchronized (INSTANCE) {
      try {
        JSONObject root = INSTANCE.readPrinterJson(prefs);
        // Removing a type that is not saved changes nothing, but the dictionary is still
        // rewritten.
        root.remove(printerType);
        // apply commits asynchronously but updates the in-memory values at once, so the next read
        // under the lock already sees this change.
        prefs.edit().putString("printers", root.toString()).apply();
      } catch (Throwable t) {
        Log.e("PrinterService", "removePrinter failed", t);
      }
    }
  }

  public static void savePrinter(Context context, PersistedPrinter p) {
    SharedPreferences prefs = INSTANCE.getPrefs(context);
    if (prefs == null) return;
    synchronized (INSTANCE) {
      try {
        JSONObject root = INSTANCE.readPrinterJson(prefs);
        String key = p.getPrinterType();
        // Each entry is rebuilt from scratch, so saving replaces every field of an earlier entry
        // with the same printer type rather than merging.
        JSONObject entry = new JSONObject();

        entry.put("connectionType", p.getConnectionType());
        // putOpt skips null values, so absent fields are left out instead of stored as JSON null;
        // parsePrinter reads both forms as null.
        entry.putOpt("productId", p.getProductId());
        entry.putOpt("macAddress", p.getMacAddress());
        entry.putOpt("host", p.getHost());
        entry.putOpt("port", p.getPort());
        entry.putOpt("serialPort", p.getSerialPort());
        entry.putOpt("baudRate", p.getBaudRate());
        entry.putOpt("usbPath", p.getUsbPath());
        entry.put("isPrintLabel", p.isPrintLabel());
        entry.putOpt("isRevert", p.isRevert());

        root.put(key, entry);

        prefs.edit().putString("printers", root.toString()).apply();
      } catch (Throwable t) {
        Log.e("PrinterService", "writePrinter failed", t);
      }
    }
  }

  public static void updatePrinterPath(Context context, String printerType, String usbPath) {
    SharedPreferences prefs = INSTANCE.getPrefs(context);
    if (prefs == null) return;
    synchronized (INSTANCE) {
      try {
        JSONObject root = INSTANCE.readPrinterJson(prefs);
        JSONObject existing = root.optJSONObject(printerType);
        // Leaves the lock and try without writing when the type was never saved.
        if (existing == null) return;
        // Because putOpt ignores null, passing a null usbPath keeps the stored path instead of
        // clearing it.
        existing.putOpt("usbPath", usbPath);
        prefs.edit().putString("printers", root.toString()).apply();
      } catch (Throwable t) {
        Log.e("PrinterService", "updatePrinterPath failed", t);
      }
    }
  }

  /**
   * Stores the revert flag of an already saved printer; does nothing if no printer
   * is saved under [printerType].
   */
  public static void updatePrinterRevert(Context context, String printerType, boolean isRevert) {
    SharedPreferences prefs = INSTANCE.getPrefs(context);
    if (prefs == null) return;
    synchronized (INSTANCE) {
      try {
        JSONObject root = INSTANCE.readPrinterJson(prefs);
        JSONObject existing = root.optJSONObject(printerType);
        if (existing == null) return;
        // Unlike the path update, this always overwrites, so isRevert reads back non-null after
        // the call.
        existing.put("isRevert", isRevert);
        prefs.edit().putString("printers", root.toString()).apply();
      } catch (Throwable t) {
        Log.e("PrinterService", "updatePrinterRevert failed", t);
      }
    }
  }

  /**
   * Replaces the whole socket record in one write. It is not taken under the singleton lock, since
   * it touches only the "socket" key.
   */
  public static void saveSocket(Context context, PrintSocketManager.ConnectionConfig config) {
    SharedPreferences prefs = INSTANCE.getPrefs(context);
    if (prefs == null) return;
    try {
      JSONObject socket = new JSONObject()
          .put("url", config.getUrl())
          .put("token", config.getToken())
          .put("hubCodes", new JSONArray(CollectionsKt.toList(config.getHubCodes())));

      // Template keys map to an object holding the target printer type and paper size.
      JSONObject templateMap = new JSONObject();
      for (Map.Entry<String, PrintSocketManager.TemplateTarget> entry : config.getTemplateMap().entrySet()) {
        String key = entry.getKey();
        PrintSocketManager.TemplateTarget target = entry.getValue();
        JSONObject targetObj = new JSONObject()
            .put("printerType", target.getPrinterType())
            .put("paperSize", target.getPaperSize());
        templateMap.put(key, targetObj);
      }
      socket.put("templateMap", templateMap);
      prefs.edit().putString("socket", socket.toString()).apply();
    } catch (Throwable t) {
      Log.e("PrinterService", "writeSocket failed", t);
    }
  }

  public static PrintSocketManager.ConnectionConfig loadSocket(Context context) {
    SharedPreferences prefs = INSTANCE.getPrefs(context);
    if (prefs == null) return null;
    try {
      String raw = prefs.getString("socket", null);
      if (raw == null) return null;
      JSONObject obj = new JSONObject(raw);
      // A record without a non-empty url or token is reported as no config at all.
      String url = obj.optString("url");
      if (url.length() == 0) return null;
      String token = obj.optString("token");
      if (token.length() == 0) return null;

      Set<String> hubCodes = new LinkedHashSet<>();
      JSONArray hubCodesJson = obj.optJSONArray("hubCodes");
      if (hubCodesJson != null) {
        int len = hubCodesJson.length();
        for (int i = 0; i < len; i++) {
          String code = hubCodesJson.optString(i);
          // Empty codes are dropped, and the LinkedHashSet removes duplicates while keeping stored
          // order.
          if (code.length() > 0) hubCodes.add(code);
        }
      }

      Map<String, PrintSocketManager.TemplateTarget> map = new LinkedHashMap<>();
      JSONObject templateMap = obj.optJSONObject("templateMap");
      if (templateMap != null) {
        Iterator<String> keys = templateMap.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          JSONObject targetObj = templateMap.optJSONObject(key);
          // A template entry that is not an object or lacks a printer type is skipped; the rest
          // still load.
          if (targetObj == null) continue;
          String printerType = targetObj.optString("printerType");
          if (printerType.length() == 0) continue;
          String paperSize = targetObj.optString("paperSize");
          // A missing paper size defaults to K80. Example: {"printerType":"A"} loads as target A
          // with K80.
          if (paperSize.length() == 0) paperSize = "K80";
          map.put(key, new PrintSocketManager.TemplateTarget(printerType, paperSize));
        }
      }
      return new PrintSocketManager.ConnectionConfig(url, token, hubCodes, map);
    } catch (Throwable t) {
      Log.e("PrinterService", "readSocket corrupt — treating as absent", t);
      return null;
    }
  }

  public static void clearSocket(Context context) {
    SharedPreferences prefs = INSTANCE.getPrefs(context);
    if (prefs == null) return;
    try {
      // Only the socket record is removed; printers and toggles stay.
      prefs.edit().remove("socket").apply();
    } catch (Throwable t) {
      Log.e("PrinterService", "clearSocket failed", t);
    }
  }

  public static boolean isBeepEnabled(Context context) {
    try {
      SharedPreferences prefs = INSTANCE.getPrefs(context);
      // Beep defaults to off, both when unset and when storage can't be opened.
      return prefs != null && prefs.getBoolean("beep_after_print", false);
    } catch (Throwable ignored) {
      return false;
    }
  }

  public static void setBeepEnabled(Context context, boolean value) {
    SharedPreferences prefs = INSTANCE.getPrefs(context);
    if (prefs == null) return;
    try {
      prefs.edit().putBoolean("beep_after_print", value).apply();
    } catch (Throwable t) {
      Log.e("PrinterService", "setBeepEnabled failed", t);
    }
  }

  public static boolean isHeadlessEnabled(Context context) {
    try {
      SharedPreferences prefs = INSTANCE.getPrefs(context);
      // Headless defaults to on, and also reads as on when storage is unavailable or throws, so a
      // storage failure never turns it off.
      return prefs == null || prefs.getBoolean("headless_enabled", true);
    } catch (Throwable ignored) {
      return true;
    }
  }

  public static void setHeadlessEnabled(Context context, boolean value) {
    SharedPreferences prefs = INSTANCE.getPrefs(context);
    // When storage is unavailable the new value is dropped and later reads return the default of
    // on.
    if (prefs == null) return;
    try {
      prefs.edit().putBoolean("headless_enabled", value).apply();
    } catch (Throwable t) {
      Log.e("PrinterService", "setHeadlessEnabled failed", t);
    }
  }
}
