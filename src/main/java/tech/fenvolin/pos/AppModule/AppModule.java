/*
 * Bridges printer management, print jobs, print-socket settings, a foreground connection service
 * and battery-optimization checks to JavaScript. Each bridge method unpacks its arguments
 * (ReadableMap, ReadableArray, JavaScript doubles) into Java values and fills in defaults. It then
 * hands off to the shared PrinterService or to static helpers such as PrinterSettings,
 * PrintSocketManager and ForegroundConnectionService. The constructor gives the React context to
 * the printer service and invalidate clears it, so the service holds that context only while the
 * module is alive. Some methods settle the Promise here; others pass it on so the service settles
 * it when the work finishes.
 */
package tech.fenvolin.pos.AppModule;

import annotations.ModuleInfo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.printing.LabelSize;
import app.printing.PrintJobService;
import app.printing.PrinterService;
import app.printing.PrinterServiceLocator;
import app.printing.PrinterSettings;
import app.printing.PrintSocketManager;

import tech.fenvolin.pos.ForegroundConnectionService;

/**
 * Registered under NAME, the same constant getName returns; JavaScript looks the module up by this
 * string.
 */
@ModuleInfo(name = AppModule.NAME)
public class AppModule extends ReactContextBaseJavaModule {
    public static final String NAME = "AppModule";

    private final ReactApplicationContext reactContext;
    /**
     * Obtained from PrinterServiceLocator, not built here; almost every bridge method delegates to
     * it.
     */
    private final PrinterService printerService;

    public AppModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // The locator is given the application context rather than the React context.
        this.printerService = PrinterServiceLocator.getInstance(reactContext.getApplicationContext());
        // Paired with clearReactContext in invalidate; the two calls bound how long the service
        // keeps this context.
        this.printerService.setReactContext(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void connectPrinter(String printerId, ReadableMap config, Promise promise) {
        // Each optional key is read only when present and non-null, since reading a missing or
        // null key from a ReadableMap throws. Without a config, the defaults stand: connection
        // type "USB", not a label printer, and null for every other field.
        Integer productId = null;
        String macAddress = null;
        String connectionType = "USB";
        boolean isPrintLabel = false;
        String host = null;
        Integer port = null;
        String serialPort = null;
        Integer baudRate = null;
        String name = null;
        // Kept as Boolean so that "not given" (null) stays distinct from false when passed to
        // savePrinterConfig.
        Boolean isRevert = null;
        if (config != null) {
            productId = config.hasKey("productId") && !config.isNull("productId") ? config.getInt("productId") : null;
            macAddress = config.hasKey("macAddress") && !config.isNull("macAddress") ? config.getString("macAddress") : null;
            if (config.hasKey("connectionType") && !config.isNull("connectionType")) {
                connectionType = config.getString("connectionType");
            }
            if (config.hasKey("isPrintLabel") && !config.isNull("isPrintLabel")) {
                isPrintLabel = config.getBoolean("isPrintLabel");
            }
            host = config.hasKey("host") && !config.isNull("host") ? config.getString("host") : null;
            port = config.hasKey("port") && !config.isNull("port") ? config.getInt("port") : null;
            serialPort = config.hasKey("serialPort") && !config.isNull("serialPort") ? config.getString("serialPort") : null;
            baudRate = config.hasKey("baudRate") && !config.isNull("baudRate") ? config.getInt("baudRate") : null;
            name = config.hasKey("name") && !config.isNull("name") ? config.getString("name") : null;
            // An empty or absent name falls back to connectionId, e.g. {name: "", connectionId:
            // "abc"} saves the name "abc"; a non-empty name always wins.
            if ((name == null || name.isEmpty()) && config.hasKey("connectionId") && !config.isNull("connectionId")) {
                name = config.getString("connectionId");
            }
            isRevert = config.hasKey("isRevert") && !config.isNull("isRevert") ? config.getBoolean("isRevert") : null;
        }
        // The map returned by savePrinterConfig goes back to JavaScript unchanged; this method
        // never rejects.
        WritableMap result = printerService.savePrinterConfig(
            printerId,
            productId,
            macAddress,
            connectionType,
            isPrintLabel,
            host,
            port,
            serialPort,
            baudRate,
            name,
            isRevert);
        promise.resolve(result);
    }

    @ReactMethod
    public void disconnectPrinter(String printerId, Promise promise) {
        // A null result from the service is replaced below so JavaScript always receives a map.
        WritableMap result = printerService.disconnectPrinter(printerId);
        if (result != null) {
            promise.resolve(result);
            return;
        }

        // Fallback shape: the printer id under "type" and isConnected false, e.g. {type: "bill",
        // isConnected: false}.
        WritableMap fallback = Arguments.createMap();
        fallback.putString("type", printerId);
        fallback.putBoolean("isConnected", false);
        promise.resolve(fallback);
    }

    @ReactMethod
    public void removePrinter(String printerId, Promise promise) {
        // Removes the printer and its saved config; the fallback map is built exactly as in
        // disconnectPrinter when no info comes back.
        WritableMap result = printerService.removePrinter(printerId);
        if (result != null) {
            promise.resolve(result);
            return;
        }

        WritableMap fallback = Arguments.createMap();
        fallback.putString("type", printerId);
        fallback.putBoolean("isConnected", false);
        promise.resolve(fallback);
    }

    @ReactMethod
    public void createPrinterDevice(String printerId, Boolean isPrintLabel, Promise promise) {
        // isPrintLabel is a boxed Boolean, so a null from JavaScript reaches the service as null.
        WritableMap result = printerService.createPrinterDevice(printerId, isPrintLabel);
        promise.resolve(result);
    }


    @ReactMethod
    public void getPrinterConnectionStates(Promise promise) {
        WritableArray printers = printerService.getPrinterList();
        promise.resolve(printers);
    }

    @ReactMethod
    public void openCashDrawer(String printerId, Promise promise) {
        // The promise is handed to the service, which settles it; nothing resolves it here.
        printerService.openCashDrawer(printerId, promise);
    }

    @ReactMethod
    public void openCashDrawerUsb(double productId, String printerType, boolean isTspl, Promise promise) {
        // JavaScript numbers arrive as double, so the product id is truncated to int, e.g. 1155.0
        // becomes 1155.
        printerService.openCashDrawerUsbAsync((int) productId, printerType, isTspl, promise);
    }

    @ReactMethod
    public void getUSBDeviceList(Promise promise) {
        WritableArray devices = printerService.getUsbDeviceList();
        promise.resolve(devices);
    }

    @ReactMethod
    public void getBluetoothDeviceList(Promise promise) {
        WritableArray devices = printerService.getBluetoothDeviceList();
        promise.resolve(devices);
    }

    @ReactMethod
    public void getEthernetDeviceList(Promise promise) {
        // The network scan blocks, so it runs on its own thread.
        new Thread(() -> {
            try {
                WritableArray devices = printerService.getEthernetDeviceList();
                promise.resolve(devices);
            } catch (Exception e) {
                promise.reject("ETHERNET_SCAN_ERROR", e);
            }
        }).start();
    }

    @ReactMethod
    public void requestUsbPermissions(Promise promise) {
        // Resolves true once refreshUsbDevices returns; the value does not report whether any
        // permission was granted.
        printerService.refreshUsbDevices();
        promise.resolve(true);
    }

    @ReactMethod
    public void setBeepAfterPrint(boolean enabled) {
        printerService.setBeepAfterPrint(enabled);
    }

    @ReactMethod
    public void setHeadlessPrintEnabled(boolean enabled, Promise promise) {
        // Stored through the application context; resolves true without reading the setting back.
        PrinterSettings.setHeadlessEnabled(reactContext.getApplicationContext(), enabled);
        promise.resolve(true);
    }

    @ReactMethod
    public void startConnectionService(Promise promise) {
        try {
            // Failures reject with only the exception message, unlike the Ethernet scan, which
            // passes the exception itself.
            ForegroundConnectionService.start(reactContext);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("FOREGROUND_SERVICE_START_FAILED", e.getMessage());
        }
    }

    @ReactMethod
    public void stopConnectionService(Promise promise) {
        try {
            ForegroundConnectionService.stop(reactContext);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("FOREGROUND_SERVICE_STOP_FAILED", e.getMessage());
        }
    }

    @ReactMethod
    public void isIgnoringBatteryOptimizations(Promise promise) {
        try {
            PowerManager powerManager = (PowerManager) reactContext.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager is reported as not ignoring optimizations rather than as an
            // error.
            boolean ignoring = powerManager != null && powerManager.isIgnoringBatteryOptimizations(reactContext.getPackageName());
            promise.resolve(ignoring);
        } catch (Exception e) {
            promise.reject("BATTERY_OPT_CHECK_FAILED", e.getMessage());
        }
    }

    @ReactMethod
    public void requestIgnoreBatteryOptimizations(Promise promise) {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The "package:" URI names this app so the system dialog asks about it specifically.
            intent.setData(Uri.parse("package:" + reactContext.getPackageName()));
            // NEW_TASK is required because startActivity is called from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("BATTERY_OPT_REQUEST_FAILED", e.getMessage());
        }
    }

    @ReactMethod
    public void getGitSha(Promise promise) {
        try {
            // getIdentifier returns 0 when no string resource "git_sha" exists; that case, like
            // any exception, resolves "unknown", so this method never rejects.
            int stringResId = reactContext.getResources().getIdentifier("git_sha", "string", reactContext.getPackageName());
            if (stringResId != 0) {
                String sha = reactContext.getString(stringResId);
                promise.resolve(sha);
            } else {
                promise.resolve("unknown");
            }
        } catch (Exception e) {
            promise.resolve("unknown");
        }
    }

    @ReactMethod
    public void configurePrintSocket(ReadableMap config, Promise promise) {
        try {
            // A null config passes null to updateConfig and counts as success.
            if (config == null) {
                PrintSocketManager.updateConfig(null);
                promise.resolve(true);
                return;
            }
            String url = config.hasKey("url") && !config.isNull("url") ? config.getString("url") : null;
            String token = config.hasKey("token") && !config.isNull("token") ? config.getString("token") : null;
            // url and token must both be non-empty; otherwise nothing is sent to
            // PrintSocketManager.
            if (url == null || url.isEmpty() || token == null || token.isEmpty()) {
                promise.reject("BAD_CONFIG", "url/token required");
                return;
            }
            // Null and empty codes are dropped and the set removes duplicates, e.g. ["A", "A", ""]
            // gives {"A"}.
            Set<String> hubCodes = new HashSet<>();
            ReadableArray hubArr = config.hasKey("hubCodes") ? config.getArray("hubCodes") : null;
            if (hubArr != null) {
                for (int i = 0; i < hubArr.size(); i++) {
                    String code = hubArr.getString(i);
                    if (code != null && !code.isEmpty()) hubCodes.add(code);
                }
            }
            Map<String, PrintSocketManager.TemplateTarget> templateMap = new HashMap<>();
            // Each key is a template name mapped to a printer target. Entries with no printer type
            // are skipped, and paper size defaults to "K80"; e.g. {receipt: {printerType: "bill"}}
            // becomes receipt → ("bill", "K80").
            ReadableMap tmplMap = config.hasKey("templateMap") ? config.getMap("templateMap") : null;
            if (tmplMap != null) {
                ReadableMapKeySetIterator it = tmplMap.keySetIterator();
                while (it.hasNextKey()) {
                    String tmpl = it.nextKey();
                    ReadableMap target = tmplMap.getMap(tmpl);
                    if (target == null) continue;
                    String pt = (target.hasKey("printerType") && !target.isNull("printerType")) ? target.getString("printerType") : null;
                    String ps = (target.hasKey("paperSize") && !target.isNull("paperSize")) ? target.getString("paperSize") : "K80";
                    if (pt == null || pt.isEmpty()) continue;
                    templateMap.put(tmpl, new PrintSocketManager.TemplateTarget(pt, ps));
                }
            }
            // url, token, hub codes and template map go to PrintSocketManager together as one
            // ConnectionConfig.
            PrintSocketManager.updateConfig(new PrintSocketManager.ConnectionConfig(url, token, hubCodes, templateMap));
            promise.resolve(true);
        } catch (Exception e) {
            // Any parsing failure is reported with the same BAD_CONFIG code as a missing url or
            // token, carrying the exception message.
            promise.reject("BAD_CONFIG", e.getMessage());
        }
    }

    @ReactMethod
    public void reconnectPrintSocket(Promise promise) {
        // Resolves true as soon as the reconnect is requested, not when it completes.
        PrintSocketManager.requestReconnect();
        promise.resolve(true);
    }

    @ReactMethod
    public void print(String printerType, String documentUrl, String paperSize, String hubCode, String template,
                      boolean migrated, double labelWidthMm, double labelHeightMm, double billWidthMm, Promise promise) {
        // The paper size name goes to LabelSize.fromName as given, with no default here. The
        // millimetre sizes are truncated to int, e.g. 50.8 becomes 50, and the promise is handed
        // to startPrintJob.
        LabelSize labelSize = LabelSize.fromName(paperSize);
        printerService.startPrintJob(printerType, documentUrl, labelSize, migrated,
            (int) labelWidthMm, (int) labelHeightMm, (int) billWidthMm, hubCode, template, promise);
    }

    @ReactMethod
    public void printBatch(String hubCode, ReadableArray items, Promise promise) {
        // Invalid entries are skipped silently: nulls, and items missing url or printerType. For
        // valid items, defaults apply: migrated false, sizes 0, template null and paper size
        // "K80".
        List<PrintJobService.PrintItem> list = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                ReadableMap item = items.getMap(i);
                if (item == null) continue;
                String url = item.hasKey("url") && !item.isNull("url") ? item.getString("url") : null;
                String printerType = item.hasKey("printerType") && !item.isNull("printerType") ? item.getString("printerType") : null;
                if (url == null || url.isEmpty() || printerType == null || printerType.isEmpty()) continue;
                String paperSize = item.hasKey("paperSize") && !item.isNull("paperSize") ? item.getString("paperSize") : null;
                String template = item.hasKey("template") && !item.isNull("template") ? item.getString("template") : null;
                boolean migrated = item.hasKey("migrated") && !item.isNull("migrated") ? item.getBoolean("migrated") : false;
                int lw = item.hasKey("labelWidthMm") && !item.isNull("labelWidthMm") ? item.getInt("labelWidthMm") : 0;
                int lh = item.hasKey("labelHeightMm") && !item.isNull("labelHeightMm") ? item.getInt("labelHeightMm") : 0;
                int bw = item.hasKey("billWidthMm") && !item.isNull("billWidthMm") ? item.getInt("billWidthMm") : 0;
                // Unlike print, a null paper size is replaced with "K80" before
                // LabelSize.fromName.
                list.add(new PrintJobService.PrintItem(url, printerType, LabelSize.fromName(paperSize != null ? paperSize : "K80"), migrated, lw, lh, bw, template));
            }
        }
        // Rejects with NO_ITEMS when nothing survived filtering, e.g. a batch whose only item has
        // an empty url, and the service is never called.
        if (list.isEmpty()) {
            promise.reject("NO_ITEMS", "printBatch called with no valid items");
            return;
        }
        printerService.printJobs(hubCode, list, promise);
    }

    @ReactMethod
    public void printDirect(String printerType, String url, String paperSize, Promise promise) {
        // Takes only a printer type, a document url and a paper size; hub code, template and label
        // dimensions are not passed.
        LabelSize labelSize = LabelSize.fromName(paperSize);
        printerService.printDocument(printerType, url, labelSize, promise);
    }

    @ReactMethod
    public void hasSession(String printerType, Promise promise) {
        // Resolves the service's isPrinterConnected result for the given printer type.
        promise.resolve(printerService.isPrinterConnected(printerType));
    }

    @ReactMethod
    public void setPrinterRevert(String printerType, boolean isRevert, Promise promise) {
        try {
            printerService.setPrinterRevert(printerType, isRevert);
            // Success resolves with null, so JavaScript should only check for rejection.
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("SET_REVERT_FAILED", e.getMessage());
        }
    }

    @Override
    public void invalidate() {
        // Clears the service's React context after teardown so it is not kept past this module's
        // lifetime.
        super.invalidate();
        if (printerService != null) {
            printerService.clearReactContext();
        }
    }
}
