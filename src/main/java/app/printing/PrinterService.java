/*
 * Bridges a React Native printer module to native printing: the constructor builds the printer
 * registry, session registry, USB and Bluetooth helpers, connection manager, print-job service and
 * reconnect scheduler, and wires them together through callbacks. Public methods hand work to
 * connectionManager, printJobService or sessionRegistry, and PrinterSettings stores each saved
 * printer config so restoreHeadlessPrinters can later rebuild devices and sessions without
 * connecting. Events reach JS only while a React context with an active Catalyst instance is set
 * through setReactContext; until then, or after clearReactContext, every emit method returns
 * without doing anything. Cash drawer kicks go either through a connected session or through a
 * short-lived USB connection held under the shared USB lock.
 */
package app.printing;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import netinfo.DeviceAddress;
import netscan.NetworkScanner;
import app.printer.SessionChannel;
import printersdk.UsbHelper;

/**
 * Single entry point for the JS module: one instance owns every printing collaborator plus the
 * Bluetooth discovery receiver and the USB receiver, both registered with the application context
 * when the instance is constructed.
 */
public class PrinterService {

    /**
     * Application context, used for broadcast receivers, system services and PrinterSettings, so
     * the service never holds on to the Activity or other context passed to the constructor.
     */
    private final Context appContext;
    /**
     * Volatile because the bridge sets and clears it while emit methods read it from other
     * threads; each emit copies it into a local first, so a clear between the null check and the
     * emit cannot cause a NullPointerException.
     */
    private volatile ReactApplicationContext reactContext;
    private final PrinterLogger debugLogger;
    private final PrinterRegistry printerRegistry;
    private final SessionRegistry sessionRegistry;
    private final UsbConnectListener usbConnectListener;
    private final BluetoothHelper bluetoothHelper;
    private final UsbPrinterMonitor usbMonitor;
    private final PrinterDataMapper deviceMapper;
    private final PrinterConnectionManager connectionManager;
    private final ImagePrinter imagePrinter;
    private final PrintJobService printJobService;
    private final AutoReconnectScheduler reconnectScheduler;
    private final NetworkScanner networkScanner;
    private final Handler mainHandler;
    /**
     * MAC addresses of unbonded devices seen during the current discovery; getBluetoothDeviceList
     * clears it, so each device is logged at most once per scan.
     */
    private final Set<String> foundBluetoothAddresses = new HashSet<>();
    // Queue-mode USB open cash drawer → 1 thread handle tuần tự, không block main thread
    private final java.util.concurrent.ExecutorService executor =
            Executors.newSingleThreadExecutor();
    /**
     * Logs classic Bluetooth devices found by discovery; it only logs them and adds nothing to any
     * list returned to JS.
     */
    private final BroadcastReceiver bluetoothFoundReceiver;

    public PrinterService(Context context) {
        this.appContext = context.getApplicationContext();
        UsbHelper.init(appContext);
        this.reactContext = null;
        this.debugLogger = new PrinterLogger();
        // Thiết lập listener để nhận log và forward sang JS
        this.debugLogger.setListener(this::emitPrinterDebugLog);
        // Share logger vào LabelPrinter để BLE log cũng được broadcast sang JS
        LabelPrinter.setLogger(this.debugLogger);
        this.printerRegistry = new PrinterRegistry();
        this.sessionRegistry = new SessionRegistry();
        this.usbConnectListener = new UsbConnectListener(printerRegistry, appContext, debugLogger, sessionRegistry);
        // The USB listener reports connect and disconnect changes to JS through the same status
        // event the connection manager uses.
        this.usbConnectListener.setConnectCallback(this::emitPrinterConnectionStatus);
        this.bluetoothHelper = new BluetoothHelper(appContext, debugLogger);
        // The monitor calls notifyUsbDeviceAttached when a USB device appears, so JS gets the
        // current product ID list.
        this.usbMonitor = new UsbPrinterMonitor(
                appContext, printerRegistry, usbConnectListener, debugLogger, sessionRegistry, this::notifyUsbDeviceAttached);
        this.deviceMapper = new PrinterDataMapper();
        this.connectionManager = new PrinterConnectionManager(
                printerRegistry, bluetoothHelper, appContext, usbConnectListener, debugLogger, deviceMapper, sessionRegistry);
        this.connectionManager.setStatusCallback(this::emitPrinterConnectionStatus);
        this.imagePrinter = new ImagePrinter(appContext, printerRegistry, debugLogger);
        // printJobService reports job start, success and error through emitPrintJobStatusUpdate.
        this.printJobService = new PrintJobService(
                printerRegistry, connectionManager, imagePrinter, debugLogger, this::emitPrintJobStatusUpdate,
                sessionRegistry);
        this.reconnectScheduler = new AutoReconnectScheduler(
                printerRegistry, sessionRegistry, connectionManager, debugLogger);
        // Reconnect wiring: a failed job schedules a reconnect, and a finished reconnect drains
        // stashed jobs back into the queue; the USB listener holds the scheduler as its disconnect
        // and ready listener. reconnectScheduler must exist before these method references are
        // taken, so this block stays after its construction.
        this.usbConnectListener.setDisconnectListener(new SessionBinding(reconnectScheduler));
        this.usbConnectListener.setReadyListener(new SessionRelease(reconnectScheduler));
        this.printJobService.setFailureListener(reconnectScheduler::scheduleReconnect);
        this.reconnectScheduler.setListener(printJobService::drainStash);
        this.networkScanner = new NetworkScanner();
        // Main-looper handler, used only to post the delayed start of Bluetooth discovery.
        this.mainHandler = new Handler(android.os.Looper.getMainLooper());
        bluetoothFoundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // The filter already limits the receiver to ACTION_FOUND; this check also guards
                // against any other action reaching it.
                if (!BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) return;
                android.bluetooth.BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // LE-only devices and intents without a device are skipped, so only classic or
                // dual-mode devices are recorded.
                if (device == null || device.getType() == android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE) return;
                // Bonded devices are skipped because getBluetoothDeviceList already returns them
                // from the bonded set.
                if (device.getBondState() == android.bluetooth.BluetoothDevice.BOND_BONDED) return;
                String addr = device.getAddress();
                // ACTION_FOUND can arrive several times for one device during a scan; the set
                // keeps each address to a single log line.
                if (!foundBluetoothAddresses.contains(addr)) {
                    foundBluetoothAddresses.add(addr);
                    debugLogger.logInfo("BLE", "discovery_found", "mac=" + addr + " name=" + device.getName());
                }
            }
        };
        android.content.IntentFilter filter = new android.content.IntentFilter(BluetoothDevice.ACTION_FOUND);
        // On API 33 and later the receiver is registered as not exported, so apps other than the
        // system cannot send it broadcasts; older versions use the plain overload.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(bluetoothFoundReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(bluetoothFoundReceiver, filter);
        }
        // The USB receiver is registered last, once every collaborator its callbacks reach has
        // been built.
        this.usbMonitor.registerUsbReceiver();
        debugLogger.logInfo("USB", "PrinterModule_init", "RNUSBPrinter initialized");
    }

    public void setReactContext(ReactApplicationContext context) {
        // Until this is called, every emit method returns without sending anything.
        this.reactContext = context;
    }

    public void clearReactContext() {
        this.reactContext = null;
    }

    public PrinterRegistry getPrinterRegistry() {
        return printerRegistry;
    }

    public PrinterLogger getLogger() {
        return debugLogger;
    }

    /**
     * Case-insensitive mapping where null or any unknown string falls back to USB, e.g.
     * "Bluetooth" gives BLUETOOTH, while "wifi" or null gives USB.
     */
    private static PrinterDevice.ConnectionType parseConnectionType(
            String connectionTypeStr) {
        if (connectionTypeStr == null) return PrinterDevice.ConnectionType.USB;
        if (connectionTypeStr.equalsIgnoreCase("bluetooth"))
            return PrinterDevice.ConnectionType.BLUETOOTH;
        if (connectionTypeStr.equalsIgnoreCase("ethernet"))
            return PrinterDevice.ConnectionType.ETHERNET;
        if (connectionTypeStr.equalsIgnoreCase("serial"))
            return PrinterDevice.ConnectionType.SERIAL;
        return PrinterDevice.ConnectionType.USB;
    }

    /**
     * Sends JS only the product IDs of the attached USB devices, not the full device maps.
     * Failures are written to logcat and swallowed, so a bridge error never propagates back into
     * the USB monitor.
     */
    private void notifyUsbDeviceAttached() {
        ReactContext ctx = reactContext;
        if (ctx == null || !ctx.hasActiveCatalystInstance()) return;
        try {
            List<UsbDevice> usbDevices = usbMonitor.getUsbDevices();
            WritableArray deviceArray = Arguments.createArray();
            int count = 0;
            // A null device list still emits an event, carrying an empty array.
            if (usbDevices != null) {
                for (UsbDevice device : usbDevices) {
                    deviceArray.pushInt(device.getProductId());
                    count++;
                }
            }
            debugLogger.logInfo("USB", "notifyRN_UsbDeviceAttached", "productIds=" + count);
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("PrinterUsbDeviceAttached", deviceArray);
        } catch (Exception e) {
            android.util.Log.e("PrinterService", "notifyUsbAttached failed", e);
        }
    }

    /**
     * Returns the mapped USB device list synchronously; a null list from the monitor is logged
     * with a count of 0.
     */
    public WritableArray getUsbDeviceList() {
        List<UsbDevice> usbDeviceList = usbMonitor.getUsbDevices();
        debugLogger.logInfo("USB", "getUSBDeviceList",
                "count=" + (usbDeviceList != null ? usbDeviceList.size() : 0));
        return deviceMapper.usbDevicesToArray(usbDeviceList);
    }

    public void refreshUsbDevices() {
        // Only starts permission requests; this method returns nothing and reports no results
        // itself.
        usbMonitor.requestPermissionForConfiguredDevices();
    }

    /**
     * Rebuilds registry devices and attaches sessions from persisted configs, leaving every device
     * disconnected so connecting is left to later callers. Each entry runs in its own try block,
     * so one failing entry is logged and the rest are still restored. Entries lacking the address
     * field their type needs are skipped with a log line, and no session is attached for them.
     */
    public void restoreHeadlessPrinters(List<PrinterSettings.PersistedPrinter> printers) {
        for (PrinterSettings.PersistedPrinter saved : printers) {
            try {
                PrinterDevice.ConnectionType ct = parseConnectionType(saved.getConnectionType());
                // getOrCreate reuses an existing registry device for this type, so restoring over
                // a live registry updates that device rather than adding a second one.
                PrinterDevice device = printerRegistry.getOrCreate(saved.getPrinterType(), saved.isPrintLabel());
                device.setConnectionType(ct);
                device.setPrintLabel(saved.isPrintLabel());
                // A null revert flag leaves the device's current value unchanged.
                if (saved.isRevert() != null) device.setRevert(saved.isRevert());
                device.setConnected(false);
                String connKey;
                if (ct== PrinterDevice.ConnectionType.BLUETOOTH) {
                    String mac = saved.getMacAddress();
                    if (mac == null) { debugLogger.logInfo("BLE", "headless_restore", "macAddress=null skip printerType=" + saved.getPrinterType()); continue; }
                    // When the MAC still belongs to a bonded device, the full Bluetooth details
                    // are applied; otherwise only the MAC and connection ID are stored. Either way
                    // the session key comes from the saved MAC.
                    BluetoothDevice bt = bluetoothHelper.findBondedDeviceByAddress(mac);
                    if (bt != null) device.updateBluetooth(saved.getPrinterType(), bt, saved.isPrintLabel());
                    else { device.setMacAddress(mac); device.setConnectionId(mac); }
                    connKey = PrinterSession.bluetoothKey(mac);
                } else if (ct== PrinterDevice.ConnectionType.ETHERNET) {
                    String host = saved.getHost();
                    if (host == null || host.isEmpty()) { debugLogger.logInfo("ETHERNET", "headless_restore", "host=null skip printerType=" + saved.getPrinterType()); continue; }
                    Integer portBoxed = saved.getPort();
                    // A null or non-positive saved port falls back to 9100; e.g. 0 becomes 9100,
                    // while 9101 is kept.
                    int port = portBoxed != null && portBoxed > 0 ? portBoxed : 9100;
                    device.updateEthernet(saved.getPrinterType(), host, port, saved.isPrintLabel());
                    connKey = PrinterSession.ethernetKey(host, port);
                } else if (ct== PrinterDevice.ConnectionType.SERIAL) {
                    String sp = saved.getSerialPort();
                    if (sp == null || sp.isEmpty()) { debugLogger.logInfo("SERIAL", "headless_restore", "serialPort=null skip printerType=" + saved.getPrinterType()); continue; }
                    Integer brBoxed = saved.getBaudRate();
                    // The baud rate falls back the same way: null or a value of 0 or less becomes
                    // 9600.
                    int baudRate = brBoxed != null && brBoxed > 0 ? brBoxed : 9600;
                    device.updateSerial(saved.getPrinterType(), sp, baudRate, saved.isPrintLabel());
                    connKey = PrinterSession.serialKey(sp, baudRate);
                } else {
                    Integer productIdBoxed = saved.getProductId();
                    if (productIdBoxed == null) { debugLogger.logInfo("USB", "headless_restore", "productId=null skip printerType=" + saved.getPrinterType()); continue; }
                    int productId = productIdBoxed;
                    // USB printers are matched by product ID together with the saved device path.
                    UsbDevice matchedUsb = connectionManager.findUsbDevice(productId, saved.getUsbPath());
                    if (matchedUsb != null) {
                        device.updateUsb(saved.getPrinterType(), matchedUsb, saved.isPrintLabel());
                        // When the device now has a different device name than the saved path, the
                        // persisted path is updated, so the next restore looks for the current
                        // name.
                        if (matchedUsb.getDeviceName() != null && !matchedUsb.getDeviceName().equals(saved.getUsbPath())) {
                            PrinterSettings.updatePrinterPath(appContext, saved.getPrinterType(), matchedUsb.getDeviceName());
                        }
                        // The session key is built from the matched device's actual product ID and
                        // name, not from the saved values.
                        connKey = PrinterSession.usbKey(matchedUsb.getProductId(), matchedUsb.getDeviceName());
                    } else {
                        // When the device is not attached, the saved product ID and path are
                        // stored so the session key and later lookups use the same values.
                        device.setProductId(productId); device.setDeviceName(saved.getUsbPath()); device.setConnectionId(saved.getUsbPath());
                        connKey = PrinterSession.usbKey(productId, saved.getUsbPath());
                    }
                }
                // Sessions are keyed by connection, so two printer types restored with the same
                // key get whatever session the registry already holds for that key.
                PrinterSession session = sessionRegistry.getOrCreate(connKey, ct);
                sessionRegistry.attach(saved.getPrinterType(), session);
                // Set again after the update calls and the session attach, so the device ends this
                // step marked disconnected whatever those calls changed.
                device.setConnected(false);
                debugLogger.logInfo("QUEUE", "headless_restore",
                        "printerType=" + saved.getPrinterType() + " connectionType=" + saved.getConnectionType());
            } catch (Exception e) {
                debugLogger.logError("QUEUE", "headless_restore_failed",
                        "printerType=" + saved.getPrinterType() + " error=" + e.getMessage());
            }
        }
    }

    /**
     * Adds a bare device with no connection details to the registry; a null isPrintLabel counts as
     * false, and nothing is persisted.
     */
    public WritableMap createPrinterDevice(String printerType, Boolean isPrintLabel) {
        debugLogger.logInfo("USB", "createPrinterDevice",
                "printerType=" + printerType + " isPrintLabel=" + isPrintLabel);
        PrinterDevice device = new PrinterDevice(printerType, null,
                isPrintLabel != null && isPrintLabel);
        printerRegistry.add(device);
        return deviceMapper.deviceToMap(device);
    }

    /**
     * Connects first, then persists the config whatever the connect result, so a printer saved
     * while unreachable is still restored later. A null isPrintLabel is stored as false, while
     * isRevert is stored as given and may be null.
     */
    public WritableMap savePrinterConfig(
            String printerType, Integer productId, String macAddress,
            String connectionType, Boolean isPrintLabel,
            String host, Integer port, String serialPort, Integer baudRate, String usbPath, Boolean isRevert) {
        WritableMap result = connectionManager.connectPrinter(
                printerType, productId, macAddress, connectionType, isPrintLabel,
                host, port, serialPort, baudRate, usbPath, isRevert);
        PrinterSettings.savePrinter(appContext, new PrinterSettings.PersistedPrinter(
                printerType,
                connectionType,
                productId,
                macAddress,
                host,
                port,
                serialPort,
                baudRate,
                usbPath,
                Boolean.TRUE.equals(isPrintLabel),
                isRevert));
        return result;
    }

    public void setPrinterRevert(String printerType, boolean isRevert) {
        // Only devices already in the registry are changed; an unknown type is logged and not
        // persisted.
        PrinterDevice device = printerRegistry.findByType(printerType);
        if (device == null) {
            debugLogger.logInfo("QUEUE", "setPrinterRevert", "device_not_found printerType=" + printerType);
            return;
        }
        device.setRevert(isRevert);
        PrinterSettings.updatePrinterRevert(appContext, printerType, isRevert);
        debugLogger.logInfo("QUEUE", "setPrinterRevert", "printerType=" + printerType + " isRevert=" + isRevert);
    }

    public void setBeepAfterPrint(boolean enabled) {
        PrinterSettings.setBeepEnabled(appContext, enabled);
        debugLogger.logInfo("QUEUE", "setBeepAfterPrint", "enabled=" + enabled);
    }

    public WritableMap disconnectPrinter(String printerType) {
        // Reconnect is cancelled first so the scheduler does not reconnect a printer that is being
        // disconnected. The saved config is then removed, so restoreHeadlessPrinters will not
        // bring it back.
        reconnectScheduler.cancelReconnect(printerType);
        WritableMap result = connectionManager.disconnectPrinter(printerType);
        PrinterSettings.removePrinter(appContext, printerType);
        return result;
    }

    public void emitPrinterConnectionStatus(String printerType, boolean isConnected, String reason) {
        ReactContext ctx = reactContext;
        if (ctx == null || !ctx.hasActiveCatalystInstance()) return;
        try {
            WritableMap params = Arguments.createMap();
            params.putString("printerType", printerType);
            params.putBoolean("isConnected", isConnected);
            // A null reason is sent as an empty string, and the timestamp goes in as a double
            // because WritableMap has no long setter.
            params.putString("reason", reason != null ? reason : "");
            params.putDouble("timestamp", System.currentTimeMillis());
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("PrinterConnectionStatus", params);
        } catch (Exception e) {
            android.util.Log.e("PrinterService", "emitPrinterConnectionStatus failed", e);
        }
    }

    /**
     * Failures go to logcat rather than debugLogger, because debugLogger forwards every entry back
     * into this method and would loop.
     */
    private void emitPrinterDebugLog(boolean isError, String logType, String action, String detail) {
        ReactContext ctx = reactContext;
        if (ctx == null || !ctx.hasActiveCatalystInstance()) return;
        try {
            WritableMap params = Arguments.createMap();
            params.putBoolean("isError", isError);
            params.putString("logType", logType);
            params.putString("action", action != null ? action : "");
            params.putString("detail", detail != null ? detail : "");
            params.putDouble("timestamp", System.currentTimeMillis());
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("PrinterDebugLog", params);
        } catch (Exception e) {
            android.util.Log.e("PrinterService", "emitPrinterDebugLog failed", e);
        }
    }

    /**
     * Emit job status update event sang JS để log/track khi start, success, error
     */
    public void emitPrintJobStatusUpdate(
            String jobId, String url, String printerType,
            String orderId, String template,
            String status, String errorMessage, int retryCount) {
        // Optional fields (orderId, template, errorMessage) are left out of the map when null
        // instead of being sent as null; status, retryCount and timestamp are always present.
        ReactContext ctx = reactContext;
        if (ctx == null || !ctx.hasActiveCatalystInstance()) return;
        try {
            WritableMap params = Arguments.createMap();
            params.putString("jobId", jobId);
            params.putString("url", url);
            params.putString("printerType", printerType);
            params.putString("status", status);
            params.putDouble("timestamp", System.currentTimeMillis());
            params.putInt("retryCount", retryCount);
            if (orderId != null) {
                params.putString("orderId", orderId);
            }
            if (template != null) {
                params.putString("template", template);
            }
            if (errorMessage != null) {
                params.putString("errorMessage", errorMessage);
            }
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("PrintJobStatusUpdate", params);
        } catch (Exception e) {
            android.util.Log.e("PrinterService", "emitPrintJobStatusUpdate failed", e);
        }
    }

    public void emitPrintSocketPrintRequest(String orderId, String messageId, String status, String template,
            String reason, int billCount, int labelCount) {
        // Only the IDs, template and reason are optional here; status and both counts are always
        // sent, and this event carries no timestamp.
        ReactContext ctx = reactContext;
        if (ctx == null || !ctx.hasActiveCatalystInstance()) return;
        try {
            WritableMap params = Arguments.createMap();
            if (orderId != null) params.putString("orderId", orderId);
            if (messageId != null) params.putString("messageId", messageId);
            params.putString("status", status);
            if (template != null) params.putString("template", template);
            if (reason != null) params.putString("reason", reason);
            params.putInt("billCount", billCount);
            params.putInt("labelCount", labelCount);
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("PrintSocketPrintRequest", params);
        } catch (Exception e) {
            android.util.Log.e("PrinterService", "emitPrintSocketPrintRequest failed", e);
        }
    }

    public void emitPrintSocketState(String event, Integer code, String reason) {
        ReactContext ctx = reactContext;
        // The event name is always sent, while code and reason are added only when non-null.
        if (ctx == null || !ctx.hasActiveCatalystInstance()) return;
        try {
            WritableMap params = Arguments.createMap();
            params.putString("event", event);
            if (code != null) params.putInt("code", code);
            if (reason != null) params.putString("reason", reason);
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("PrintSocketState", params);
        } catch (Exception e) {
            android.util.Log.e("PrinterService", "emitPrintSocketState failed", e);
        }
    }

    /**
     * Start print job - enqueue vao queue
     * @param printerType Loại máy in
     * @param url URL ảnh
     * @param labelSize Khổ giấy / tem
     * @param migrated In theo kích thước mm
     * @param labelWidthMm Chiều rộng tem (mm)
     * @param labelHeightMm Chiều cao tem (mm)
     * @param billWidthMm Chiều rộng hoá đơn (mm)
     * @param jobId ID job
     * @param template Tên template
     * @param promise Promise
     */
    public void startPrintJob(
            String printerType,
            String url,
            LabelSize labelSize,
            boolean migrated,
            int labelWidthMm,
            int labelHeightMm,
            int billWidthMm,
            String jobId,
            String template,
            Promise promise
    ) {
        // Queues the job; printJobService settles the promise once the job finishes or fails.
        printJobService.enqueue(url, printerType, labelSize, migrated,
                labelWidthMm, labelHeightMm, billWidthMm, jobId, template, promise);
    }

    public void printDocument(String printerType, String url, LabelSize labelSize, Promise promise) {
        // Unlike startPrintJob, this hands the job to printJobService.printDirect instead of
        // enqueue.
        printJobService.printDirect(url, printerType, labelSize, promise);
    }

    public void printJobs(String jobId, List<PrintJobService.PrintItem> items, Promise promise) {
        // All items go into a single batch under one jobId and share one promise.
        printJobService.enqueueBatch(jobId, items, promise);
    }


    // Mở cash drawer trên máy in đã kết nối theo printerType.
    public void openCashDrawer(String printerType, Promise promise) {
        // Writes on the calling thread straight to the session's connection, not through the
        // session queue. Only a session in CONNECTED state with a non-null connection is used;
        // anything else rejects with E_NOT_CONNECTED.
        try {
            PrinterSession session = sessionRegistry.get(printerType);
            if (session == null || session.getState()
                    != PrinterSession.ConnectionState.CONNECTED) {
                promise.reject("E_NOT_CONNECTED", "Printer " + printerType + " is not connected");
                return;
            }
            SessionChannel conn = session.getConnection();
            if (conn == null) {
                promise.reject("E_NOT_CONNECTED", "Printer " + printerType + " has no active connection");
                return;
            }
            // Same fixed pulse bytes as the non-TSPL branch in runOpenCashDrawerUsb.
            byte[] pulse = new byte[]{0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};
            int sent = conn.writeData(pulse);
            // writeData returning 0 or less counts as a failed kick and rejects with
            // E_KICK_FAILED.
            if (sent <= 0) {
                debugLogger.logError("QUEUE", "cash_drawer_error",
                        "sendSync_failed printerType=" + printerType + " result=" + sent);
                promise.reject("E_KICK_FAILED", "sendSync returned " + sent + " for " + printerType);
                return;
            }
            debugLogger.logInfo("QUEUE", "openCashDrawer", "pulse_sent printerType=" + printerType);
            promise.resolve(null);
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            debugLogger.logError("QUEUE", "cash_drawer_error", "failed printerType=" + printerType + " err=" + msg);
            promise.reject("E_KICK_FAILED", msg, e);
        }
    }

    /**
     * Queue mode open cash drawer qua USB. RN-created printer chứ không dùng JS-level
     * connect/disconnect.
     */
    public void openCashDrawerUsbAsync(
            int productId, String printerType, boolean isTspl, Promise promise) {
        // Runs on the single-thread executor, so USB kicks run one at a time and their latch waits
        // never block the caller.
        executor.execute(() -> runOpenCashDrawerUsb(productId, printerType, isTspl, promise));
    }

    private void runOpenCashDrawerUsb(
            int productId, String printerType, boolean isTspl, Promise promise) {
        try {
            // TSPL printers get a text command; all other printers get the fixed byte pulse.
            byte[] pulse = isTspl
                    ? "CASHDRAWER 0,25,250\r\n".getBytes(java.nio.charset.StandardCharsets.US_ASCII)
                    : new byte[]{0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};

            // A) Reuse printer conn (queue) — chi dung session cua PrinterDevice RN-created.
            try {
                PrinterDevice reuseTarget = null;
                PrinterSession reuseSession = null;
                // Picks the first USB device in the registry whose product ID matches and whose
                // session is CONNECTED with a live connection.
                for (PrinterDevice d : printerRegistry.getAll()) {
                    if (d.getConnectionType() != PrinterDevice.ConnectionType.USB) continue;
                    Integer pid = d.getProductId();
                    // Comparing the Integer with the int unboxes it, so values are compared; the
                    // null check comes first to avoid a NullPointerException.
                    if (pid == null || pid != productId) continue;
                    PrinterSession s = sessionRegistry.get(d.getType());
                    if (s == null || s.getState() != PrinterSession.ConnectionState.CONNECTED
                            || s.getConnection() == null) continue;
                    reuseTarget = d;
                    reuseSession = s;
                    break;
                }
                if (reuseTarget != null && reuseSession != null) {
                    final PrinterSession session = reuseSession;
                    final PrinterDevice target = reuseTarget;
                    final byte[] bytesCopy = pulse;
                    // The write runs on the session's own thread, so the latch carries completion
                    // back to here. The result starts at -1, so a null connection or a thrown
                    // error counts as a failure.
                    final CountDownLatch latch = new CountDownLatch(1);
                    final java.util.concurrent.atomic.AtomicInteger result =
                            new java.util.concurrent.atomic.AtomicInteger(-1);

                    // Submitting into the session keeps the kick in order with print jobs on the
                    // same connection instead of writing alongside them.
                    session.submit(() -> {
                        try {
                            SessionChannel conn = session.getConnection();
                            if (conn != null) {
                                result.set(conn.writeData(bytesCopy));
                            }
                        } catch (Throwable err) {
                            debugLogger.logError("QUEUE", "cash_drawer_usb_error",
                                    "reuse_job_error productId=" + productId
                                    + " err=" + err.getMessage());
                        } finally {
                            latch.countDown();
                        }
                    });

                    // Waits at most 5 seconds; a timeout or a non-positive write result falls
                    // through to the ad-hoc path below.
                    boolean done = latch.await(5, TimeUnit.SECONDS);
                    if (done && result.get() > 0) {
                        debugLogger.logInfo("QUEUE", "openCashDrawerUsb",
                                "pulse_sent reuse type=" + target.getType()
                                        + " productId=" + productId + " isTspl=" + isTspl);
                        promise.resolve(null);
                        return;
                    }
                    debugLogger.logInfo("QUEUE", "openCashDrawerUsb",
                            "reuse_failed done=" + done + " result=" + result.get()
                                    + " productId=" + productId + " fallback=adhoc");
                }
            } catch (Exception e) {
                debugLogger.logInfo("QUEUE", "openCashDrawerUsb",
                        "reuse_error productId=" + productId + " err=" + e.getMessage() + " fallback=adhoc");
            }

            // B) Ad-hoc fallback — direct connect + sendSync + close.
            UsbDevice device = connectionManager.findUsbDevice(productId, printerType);
            // With no matching USB device found, the promise is rejected before any lock is taken.
            if (device == null) {
                debugLogger.logError("QUEUE", "cash_drawer_usb_error",
                        "device_not_found productId=" + productId);
                promise.reject("E_DEVICE_NOT_FOUND",
                        "Không tìm thấy máy in USB của két (productId=" + productId + ")");
                return;
            }
            UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
            // Without permission, a request is started and the call rejects at once, so the caller
            // has to retry after permission is granted. A null UsbManager skips the check.
            if (usbManager != null && !usbManager.hasPermission(device)) {
                usbMonitor.requestPermissionForProduct(productId);
                promise.reject("E_NO_USB_PERMISSION",
                        "Chưa có quyền USB cho máy in két — cấp quyền rồi thử lại");
                return;
            }
            // The USB lock is shared with PrinterConnectionManager; when it is busy this rejects
            // at once instead of waiting. Returns before this point never call unlockUsb, because
            // the lock was not taken.
            if (!PrinterConnectionManager.lockUsb()) {
                promise.reject("E_USB_BUSY", "USB đang bận kết nối máy in — thử lại sau");
                return;
            }
            SessionChannel usbConn = null;
            try {
                usbConn = UsbHelper.createConnection(1);
                final CountDownLatch latch = new CountDownLatch(1);
                final java.util.concurrent.atomic.AtomicBoolean connected =
                        new java.util.concurrent.atomic.AtomicBoolean(false);
                // connect reports through a callback; only code 1 counts as success, and the latch
                // caps the wait at 3 seconds.
                usbConn.connect(device.getDeviceName(), (code, resDeviceName, resProductId) -> {
                    if (code == 1) connected.set(true);
                    latch.countDown();
                });
                boolean ok = latch.await(3, TimeUnit.SECONDS);
                if (!ok || !connected.get()) {
                    debugLogger.logError("QUEUE", "cash_drawer_usb_error",
                            "adhoc_connect_failed productId=" + productId + " timeout=" + !ok);
                    promise.reject("E_CONNECT_FAILED",
                            "Không kết nối được máy in USB để mở két");
                    return;
                }
                int sent = usbConn.writeData(pulse);
                // As on the reuse path, a write result of 0 or less rejects with E_KICK_FAILED.
                if (sent <= 0) {
                    debugLogger.logError("QUEUE", "cash_drawer_usb_error",
                            "adhoc_sendSync_failed productId=" + productId + " result=" + sent);
                    promise.reject("E_KICK_FAILED",
                            "sendSync returned " + sent + " (adhoc, productId=" + productId + ")");
                    return;
                }
                debugLogger.logInfo("QUEUE", "openCashDrawerUsb",
                        "pulse_sent adhoc productId=" + productId + " isTspl=" + isTspl);
                promise.resolve(null);
            } finally {
                // Runs on every path after the lock is taken, including early returns: it closes
                // the ad-hoc connection, ignoring close errors, and then always releases the USB
                // lock.
                if (usbConn != null) {
                    try {
                        usbConn.close();
                    } catch (Throwable ignore) {
                    }
                }
                PrinterConnectionManager.unlockUsb();
            }
        } catch (Exception e) {
            // An exception with no message falls back to its class name, so the rejection text is
            // never null.
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            debugLogger.logError("QUEUE", "cash_drawer_usb_error",
                    "failed productId=" + productId + " err=" + msg);
            promise.reject("E_KICK_FAILED", msg, e);
        }
    }

    /**
     * Cancels reconnect and removes the printer and its saved config, returning the removal result.
     */
    public WritableMap removePrinter(String printerType) {
        reconnectScheduler.cancelReconnect(printerType);
        WritableMap result = connectionManager.removePrinter(printerType);
        PrinterSettings.removePrinter(appContext, printerType);
        return result;
    }

    public boolean isPrinterConnected(String printerType) {
        // True whenever a session is attached to the type, whatever that session's state;
        // openCashDrawer instead requires CONNECTED.
        return sessionRegistry.get(printerType) != null;
    }

    /**
     * Returns only bonded devices; discovery is started afterwards and its findings are only
     * logged by the receiver. A null device name becomes "none" in name, while manufacturerName
     * and productName keep the null.
     */
    public WritableArray getBluetoothDeviceList(){
        debugLogger.logInfo("BLE", "getBluetoothDeviceList", null);
        WritableArray result = Arguments.createArray();
        Set<BluetoothDevice> pairedDevices = bluetoothHelper.getBondedDevices();
        if(pairedDevices != null){
            debugLogger.logInfo("BLE", "getBluetoothDeviceList", "bonded_count=" + pairedDevices.size());
            for (BluetoothDevice device : pairedDevices) {
                WritableMap map = Arguments.createMap();
                String name = device.getName();
                String mac = device.getAddress();
                map.putString("manufacturerName", name);
                map.putString("name", name != null ? name : "none");
                map.putString("macAddress", mac);
                map.putString("productName", name);
                map.putString("connectionType", PrinterDevice.ConnectionType.BLUETOOTH.name());
                result.pushMap(map);
            }
        }

        // 2. Bật discovery để tìm device chưa bonded
        foundBluetoothAddresses.clear();

        BluetoothAdapter adapter = bluetoothHelper.getAdapter();
        if (adapter != null && adapter.isEnabled()) {
            // From Android 12 discovery needs BLUETOOTH_SCAN; without it the bonded list is
            // returned and no scan starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!bluetoothHelper.hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                    debugLogger.logInfo("BLE", "getBluetoothDeviceList", "BLUETOOTH_SCAN permission denied");
                    return result;
                }
            }
            try {
                // Any running discovery is cancelled, and the new start is posted 300 ms later on
                // the main looper rather than right away.
                if (adapter.isDiscovering()) adapter.cancelDiscovery();
                mainHandler.postDelayed(() -> startBluetoothDiscovery(adapter), 300);
            } catch (SecurityException e) {
                debugLogger.logInfo("BLE", "getBluetoothDeviceList", "cancelDiscovery SecurityException");
            }
        }

        // This count covers bonded devices only, since discovery results are never added to the
        // returned array.
        debugLogger.logInfo("BLE", "getBluetoothDeviceList", "total_count=" + result.size());
        return result;
    }

    private void startBluetoothDiscovery(BluetoothAdapter adapter) {
        try {
            // A start that returns false is not logged; only a SecurityException is.
            if (adapter.startDiscovery()) {
                debugLogger.logInfo("BLE", "getBluetoothDeviceList", "discovery_started");
            }
        } catch (SecurityException e) {
            debugLogger.logInfo("BLE", "getBluetoothDeviceList", "startDiscovery SecurityException");
        }
    }

    /**
     * Results come in through the scan callback and are de-duplicated by formatted MAC; devices
     * whose MAC formats to null are dropped. A scan error is logged and whatever was found by then
     * is still returned.
     */
    public WritableArray getEthernetDeviceList(){
        debugLogger.logInfo("ETHERNET", "getEthernetDeviceList", "searching network devices");
        List<DeviceAddress> deviceList = new ArrayList<>();
        Set<String> seenMacs = new HashSet<>();

        try {
            // Scan network
            networkScanner.scan(device-> {
                String mac = device.formatMac();
                if (mac != null && !seenMacs.contains(mac)) {
                    seenMacs.add(mac);
                    deviceList.add(device);
                    debugLogger.logInfo("ETHERNET", "getEthernetDeviceList", "found mac=" + mac + " ip=" + device.formatIp());
                }
            });
        } catch (Exception e) {
            debugLogger.logInfo("ETHERNET", "getEthernetDeviceList", "error: " + e.getMessage());
        }

        WritableArray array = Arguments.createArray();
        for (DeviceAddress device : deviceList) {
            WritableMap map = Arguments.createMap();
            String mac = device.formatMac();
            String ip = device.formatIp();
            // Every scanned device is offered on port 9100, the same default
            // restoreHeadlessPrinters uses when no port is saved.
            int port = 9100;
            map.putString("manufacturerName", "ETHERNET");
            // The escaped backslash puts a single backslash between the MAC and the IP in the
            // display name.
            map.putString("name", mac + " \\ " + ip);
            map.putString("macAddress", mac);
            map.putString("productName", "ETHERNET " + ip);
            map.putString("host", ip);
            map.putInt("port", port);
            map.putString("connectionType", PrinterDevice.ConnectionType.ETHERNET.name());
            // The connection ID is host:port, e.g. an IP with port 9100 gives that IP followed by
            // ":9100".
            map.putString("connectionId", ip + ":" + port);
            array.pushMap(map);
        }
        debugLogger.logInfo("ETHERNET", "getEthernetDeviceList", "count=" + deviceList.size());
        return array;
    }

    /**
     * Reports each device's own connected flag from the registry, not its session state, so it can
     * differ from isPrinterConnected.
     */
    public WritableArray getPrinterList(){
        WritableArray result = Arguments.createArray();
        List<PrinterDevice> list = printerRegistry.getAll();
        for(PrinterDevice device : list){
            WritableMap map = Arguments.createMap();
            map.putString("printerType", device.getType());
            map.putBoolean("isConnected", device.isConnected());
            result.pushMap(map);
        }
        return result;
    }

}
