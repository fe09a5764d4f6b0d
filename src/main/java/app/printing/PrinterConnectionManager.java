/*
 * Connects, reconnects, disconnects and removes printers over USB, Bluetooth, Ethernet or serial.
 * Printers that reach the same endpoint share one PrinterSession, keyed by address, that holds the
 * open channel and a client count. connectPrinter checks the transport target, then attachSession
 * creates a channel and connectWithRetry blocks until the asynchronous ConnectCallback reports
 * through signalConnectResult or a timeout passes. syncSessionDevices copies the resulting channel
 * and connected flag to every printer in the session. A static fair lock allows only one USB
 * connect or reconnect at a time across all instances.
 */
package app.printing;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.facebook.react.bridge.WritableMap;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import printersdk.UsbHelper;

public class PrinterConnectionManager {

	/**
	 * The lock is static, so every manager shares it. It is fair, so waiting threads get it in
	 * arrival order. Callers that use lockUsb must call unlockUsb only when lockUsb returned true,
	 * because ReentrantLock throws IllegalMonitorStateException when a thread that does not hold
	 * it unlocks it.
	 */
	private static final ReentrantLock USB_LOCK = new ReentrantLock(true);

	private UsbConnectListener.StatusCallback statusCallback;

	private final PrinterRegistry registry;
	private final BluetoothHelper bluetoothLookup;
	private final Context context;
	private final app.printer.DeviceCache usbListener;
	private final PrinterLogger logger;
	private final PrinterDataMapper resultMapper;
	private final SessionRegistry sessionStore;

	public PrinterConnectionManager(PrinterRegistry registry,
			BluetoothHelper bluetoothLookup,
			Context context,
			app.printer.DeviceCache usbListener,
			PrinterLogger logger,
			PrinterDataMapper resultMapper,
			SessionRegistry sessionStore) {
		this.registry = registry;
		this.bluetoothLookup = bluetoothLookup;
		this.context = context;
		this.usbListener = usbListener;
		this.logger = logger;
		this.resultMapper = resultMapper;
		this.sessionStore = sessionStore;
	}

	// ── Static helpers ────────────────────────────────────────────────────────────

	public static void dispatchConnectResult(PrinterConnectionManager manager, Object lock,
			PrinterDevice device, String logTag, String printerType,
			int code, String info, String message) {
		// Lets code holding a manager reference, such as the ConnectCallback built in
		// connectWithRetry, deliver a result to the private signalConnectResult.
		manager.signalConnectResult(lock, device, logTag, printerType, code, info, message);
	}

	/**
	 * These are per-attempt waits. Bluetooth gets 8000 ms on each of its two attempts, plus 2000
	 * ms before the retry, so up to 18 s in total.
	 */
	private static int connectTimeoutMs(PrinterDevice.ConnectionType connectionType) {
		return connectionType == PrinterDevice.ConnectionType.BLUETOOTH ? 8000
				: connectionType == PrinterDevice.ConnectionType.ETHERNET ? 3000
				: 2000;
	}

	// ── Shared USB lock ───────────────────────────────────────────────────────────
	// Package-level access to the global USB connect lock.

	static boolean lockUsb() {
		try {
			return USB_LOCK.tryLock(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up still see the interrupt.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	static void unlockUsb() {
		USB_LOCK.unlock();
	}

	// ── Private helpers ───────────────────────────────────────────────────────────

	private interface ConnectionFactory {
		app.printer.SessionChannel create();
	}

	/**
	 * Matching ignores case, and both null and unrecognised names map to USB: "Bluetooth" gives
	 * BLUETOOTH, while "wifi" gives USB.
	 */
	private static PrinterDevice.ConnectionType parseConnectionType(String connectionTypeName) {
		if (connectionTypeName == null)
			return PrinterDevice.ConnectionType.USB;
		if (connectionTypeName.equalsIgnoreCase("bluetooth"))
			return PrinterDevice.ConnectionType.BLUETOOTH;
		if (connectionTypeName.equalsIgnoreCase("ethernet"))
			return PrinterDevice.ConnectionType.ETHERNET;
		if (connectionTypeName.equalsIgnoreCase("serial"))
			return PrinterDevice.ConnectionType.SERIAL;
		return PrinterDevice.ConnectionType.USB;
	}

	private static String connectionLabel(PrinterDevice.ConnectionType connectionType) {
		return connectionType == PrinterDevice.ConnectionType.BLUETOOTH ? "BLE"
				: connectionType == PrinterDevice.ConnectionType.ETHERNET ? "ETHERNET"
				: connectionType == PrinterDevice.ConnectionType.SERIAL ? "SERIAL"
				: "USB";
	}

	/** Attaches the device to the shared session for the key and connects a new channel. */
	private void attachSession(PrinterDevice device, String connectionKey,
			PrinterDevice.ConnectionType connectionType, ConnectionFactory factory) {
		String logTag = connectionLabel(connectionType);
		// Two printer types that name the same address get the same session object, and attach
		// returns how many printers now share it.
		PrinterSession session = sessionStore.getOrCreate(connectionKey, connectionType);
		int totalClients = sessionStore.attach(device.getType(), session);
		// Clears a pause left by disconnectPrinter, so AutoReconnectScheduler no longer skips this
		// session.
		session.setPaused(false);
		logger.logInfo(logTag, "attachToSession", "printerType=" + device.getType()
				+ " sessionKey=" + connectionKey + " refCount=" + totalClients);
		boolean needsUsbLock = connectionType == PrinterDevice.ConnectionType.USB;
		// On a lock timeout, no channel is created and every printer in the session is marked
		// disconnected.
		if (needsUsbLock && !lockUsbForPrinter(logTag, device.getType())) {
			session.setState(PrinterSession.ConnectionState.FAILED);
			syncSessionDevices(session, false);
			return;
		}
		try {
			app.printer.SessionChannel previous = session.getConnection();
			if (previous != null) {
				// Exceptions from close are swallowed so that a broken old channel cannot block
				// the new connect.
				try {
					previous.close();
				} catch (Throwable ignored) {
				}
			}
			app.printer.SessionChannel newChannel = factory.create();
			session.setConnection(newChannel);
			session.setState(PrinterSession.ConnectionState.CONNECTING);
			device.setConnection(newChannel);
			// Blocks the caller, for up to 18 s on Bluetooth as traced above, and 3 s for Ethernet
			// or 2 s for USB and serial.
			connectWithRetry(device, device.getType());
			boolean connected = device.isConnected();
			session.setState(connected
				? PrinterSession.ConnectionState.CONNECTED
				: PrinterSession.ConnectionState.FAILED);
			if (connected) session.markActive();
			syncSessionDevices(session, connected);
		} finally {
			// This only runs when the lock was taken, because a failed tryLock returns before the
			// try block.
			if (needsUsbLock) USB_LOCK.unlock();
		}
	}

	/** Acquires the global USB lock with a 10 s timeout. Returns false if timed out. */
	private boolean lockUsbForPrinter(String logTag, String printerType) {
		try {
			if (!USB_LOCK.tryLock(10, TimeUnit.SECONDS)) {
				logger.logError(logTag, "usbConnectLock", "timeout printerType=" + printerType);
				return false;
			}
			return true;
		} catch (InterruptedException interruptedException) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/** Decrements ref-count and clears device fields. */
	private void detachDevice(PrinterDevice device) {
		int remainingRefs = sessionStore.detach(device.getType());
		// The count is logged only when the registry reports a non-negative count. The device is
		// marked disconnected either way.
		if (remainingRefs >= 0) {
			logger.logInfo(connectionLabel(device.getConnectionType()),
					"detachAndMarkDisconnected",
					"printerType=" + device.getType() + " remaining=" + remainingRefs);
		}
		device.setConnected(Boolean.FALSE);
		device.setConnection(null);
	}

	// ── Channel factories ─────────────────────────────────────────────────────────

	private static app.printer.SessionChannel createUsbConnection() {
		// These four factories use transport codes 1–4, and reconnectDevice and connectWithRetry
		// use the same codes inline.
		return UsbHelper.createConnection(1);
	}

	private app.printer.SessionChannel createBluetoothConnection() {
		// Bluetooth is prepared before each channel is created here, and reconnectDevice does the
		// same.
		bluetoothLookup.prepareForConnect();
		return UsbHelper.createConnection(2);
	}

	private static app.printer.SessionChannel createEthernetConnection() {
		return UsbHelper.createConnection(3);
	}

	private static app.printer.SessionChannel createSerialConnection() {
		return UsbHelper.createConnection(4);
	}

	private void signalConnectResult(Object lock, PrinterDevice device, String logTag,
			String printerType, int code, String info, String message) {
		// notify needs the monitor held. Code 1 sets the connected flag, codes 2, 4 and 7 clear
		// it, and any other code only logs but still wakes the waiter, which then reads the flag
		// as it stands.
		synchronized (lock) {
			if (code == 1) {
				device.setConnected(Boolean.TRUE);
				logger.logInfo(logTag, "connectPrinterSync", "CONNECT_SUCCESS printerType=" + printerType);
			} else if (code == 2 || code == 4 || code == 7) {
				device.setConnected(Boolean.FALSE);
				logger.logError(logTag, "connect_fail", "code=" + code
						+ " printerType=" + printerType + " msg=" + message);
			} else {
				logger.logInfo(logTag, "connectPrinterSync", "code=" + code + " " + message);
			}
			// The waiter decides by device.isConnected() and not by whether it was notified. A
			// result that arrives before wait begins is therefore still seen once the timeout
			// ends.
			lock.notify();
		}
	}

	// ── connectWithRetry ──────────────────────────────────────────────────────────

	void connectWithRetry(PrinterDevice device, String printerType) {
		String logTag = connectionLabel(device.getConnectionType());
		// Only Bluetooth gets a second attempt, so every other transport tries once.
		int maxAttempts = device.getConnectionType() == PrinterDevice.ConnectionType.BLUETOOTH ? 2 : 1;
		int timeoutMs = connectTimeoutMs(device.getConnectionType());

		for (int attempt = 1; attempt <= maxAttempts; attempt++) {
			if (attempt > 1) {
				logger.logInfo(logTag, "connectPrinterSync", "retry attempt=" + attempt + " printerType=" + printerType);
				// Before a retry, the failed channel is closed and the loop waits 2 s before
				// opening a fresh one.
				app.printer.SessionChannel oldConn = device.getConnection();
				if (oldConn != null) {
					try {
						oldConn.close();
					} catch (Throwable ignored) {
					}
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException interruptedException) {
					Thread.currentThread().interrupt();
					// An interrupt ends all retries with the device left disconnected.
					break;
				}
				// Only Bluetooth gets a second attempt, so the fresh channel is a Bluetooth one.
				app.printer.SessionChannel freshConn = UsbHelper.createConnection(2);
				device.setConnection(freshConn);
				// Keeps the session's channel the same as the device's, so other printers in the
				// session pick up the fresh channel on the next sync.
				PrinterSession session = sessionStore.get(printerType);
				if (session != null)
					session.setConnection(freshConn);
			}
			logger.logInfo(logTag, "connectPrinterSync", "printerType=" + printerType
					+ (attempt > 1 ? " retry=" + attempt : ""));
			// A new lock object for each attempt means a late notify from the previous attempt's
			// callback, which holds the old object, cannot wake this wait.
			Object lock = new Object();
			// A flag left true by an earlier connection must not pass for this attempt's result.
			device.setConnected(Boolean.FALSE);
			device.connect(new ConnectCallback(this, lock, device, logTag, printerType));
			synchronized (lock) {
				try {
					lock.wait(timeoutMs);
				} catch (InterruptedException interruptedException) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			// Returns on the first success. If every attempt fails, the method simply ends, and
			// callers read device.isConnected().
			if (device.isConnected())
				return;
		}
	}

	// ── Public connect API ────────────────────────────────────────────────────────

	public WritableMap connectPrinter(String printerType, Integer usbProductId,
			String btAddress, String connectionType, Boolean printLabel, String wifiHost,
			Integer wifiPort, String serialPort, Integer serialBaudRate, String usbPath,
			Boolean isRevert) {
		PrinterDevice.ConnectionType tempConnectionType = parseConnectionType(connectionType);
		String logTag = connectionLabel(tempConnectionType);

		logger.logInfo(logTag, "connectPrinterDevice",
				"printerType=" + printerType + " connectionType=" + tempConnectionType.name());

		// A null printLabel counts as false.
		PrinterDevice device = this.registry.getOrCreate(printerType, printLabel != null && printLabel);
		int deviceIndex = this.registry.indexOf(device);
		device.setConnectionType(tempConnectionType);
		device.setPrintLabel(printLabel != null && printLabel);
		// The revert setting changes only when the caller passes one, so null keeps the earlier
		// value.
		if (isRevert != null) {
			device.setRevert(isRevert);
		}

		if (tempConnectionType == PrinterDevice.ConnectionType.BLUETOOTH) {
			device.setMacAddress(btAddress);
			// A missing target detaches the printer from its session, marks it disconnected,
			// writes it back to the registry and returns its map without trying to connect.
			if (btAddress == null) {
				logger.logInfo("BLE", "connectPrinterDevice", "macAddress=null skip");
				detachDevice(device);
				this.registry.setAt(deviceIndex, device);
				return resultMapper.deviceToMap(device);
			}
			// Only bonded Bluetooth devices can be found, so an unpaired address takes the
			// not-found branch.
			BluetoothDevice btDevice = bluetoothLookup.findBondedDeviceByAddress(btAddress);
			if (btDevice == null) {
				logger.logInfo("BLE", "connectPrinterDevice", "device_not_found mac=" + btAddress);
				detachDevice(device);
				this.registry.setAt(deviceIndex, device);
				return resultMapper.deviceToMap(device);
			}
			device.updateBluetooth(printerType, btDevice, printLabel);
			attachSession(device, PrinterSession.bluetoothKey(btAddress),
					PrinterDevice.ConnectionType.BLUETOOTH, () -> createBluetoothConnection());
			this.registry.setAt(deviceIndex, device);
		} else if (tempConnectionType == PrinterDevice.ConnectionType.ETHERNET) {
			if (wifiHost == null || wifiHost.isEmpty()) {
				logger.logInfo("ETHERNET", "connectPrinterDevice", "host=null skip");
				detachDevice(device);
				this.registry.setAt(deviceIndex, device);
				return resultMapper.deviceToMap(device);
			}
			// A null, zero or negative port falls back to 9100. For example, wifiPort 0 connects
			// to host:9100.
			int port = wifiPort != null && wifiPort > 0 ? wifiPort : 9100;
			device.updateEthernet(printerType, wifiHost, port, printLabel != null && printLabel);
			attachSession(device, PrinterSession.ethernetKey(wifiHost, port),
					PrinterDevice.ConnectionType.ETHERNET, () -> createEthernetConnection());
			this.registry.setAt(deviceIndex, device);
		} else if (tempConnectionType == PrinterDevice.ConnectionType.SERIAL) {
			if (serialPort == null || serialPort.isEmpty()) {
				logger.logInfo("SERIAL", "connectPrinterDevice", "serialPort=null skip");
				detachDevice(device);
				this.registry.setAt(deviceIndex, device);
				return resultMapper.deviceToMap(device);
			}
			// A null or non-positive baud rate falls back to 9600.
			int baudRate = serialBaudRate != null && serialBaudRate > 0 ? serialBaudRate : 9600;
			device.updateSerial(printerType, serialPort, baudRate, printLabel != null && printLabel);
			attachSession(device, PrinterSession.serialKey(serialPort, baudRate),
					PrinterDevice.ConnectionType.SERIAL, () -> createSerialConnection());

			this.registry.setAt(deviceIndex, device);
		} else {
			logger.logInfo("USB", "connectPrinterDevice",
					"productId=" + usbProductId + " usbPath=" + (usbPath != null ? usbPath : "null"));
			UsbDevice foundUsb = this.findUsbDevice(usbProductId, usbPath);
			if (foundUsb == null) {
				logger.logInfo("USB", "connectPrinterDevice", "device_not_found productId=" + usbProductId);
				detachDevice(device);
				this.registry.setAt(deviceIndex, device);
				return resultMapper.deviceToMap(device);
			}
			// Store the path of the device that was actually matched.
			if (foundUsb.getDeviceName() != null && !foundUsb.getDeviceName().equals(usbPath)) {
				PrinterSettings.updatePrinterPath(this.context, printerType, foundUsb.getDeviceName());
				logger.logInfo("USB", "usb_path_updated",
						"printerType=" + printerType + " newPath=" + foundUsb.getDeviceName());
			}

			device.updateUsb(printerType, foundUsb, printLabel);
			attachSession(device,
					PrinterSession.usbKey(foundUsb.getProductId(), foundUsb.getDeviceName()),
					PrinterDevice.ConnectionType.USB, () -> createUsbConnection());
			this.registry.setAt(deviceIndex, device);
		}
		// The returned map shows the connected flag as attachSession left it.
		return resultMapper.deviceToMap(device);
	}

	// ── disconnectPrinter ────────────────────────────────────────────────────────

	/**
	 * Detaches this printer from its shared session. The device's channel is
	 * cleared only when no other printer uses the session.
	 */
	public WritableMap disconnectPrinter(String printerType) {
		int index = this.registry.indexOfType(printerType);
		// Returning null tells removePrinter that the printer type is unknown.
		if (index == -1) {
			logger.logInfo("USB", "disconnectPrinterDevice", "device_not_found printerType=" + printerType);
			return null;
		}
		PrinterDevice device = this.registry.getAt(index);
		String logTag = connectionLabel(device.getConnectionType());
		logger.logInfo(logTag, "disconnectPrinterDevice", "printerType=" + printerType);

		PrinterSession session = sessionStore.get(printerType);
		// The pause is set on the shared session, so the scheduler will also skip reconnects for
		// other printers that still use it.
		if (session != null)
			session.setPaused(true);
		int refCount = sessionStore.detach(printerType);
		device.setConnected(Boolean.FALSE);
		// The device's channel reference is dropped only when no printer remains on the session.
		// Otherwise it stays for the others.
		if (refCount <= 0) {
			device.setConnection(null);
			logger.logInfo(logTag, "disconnectPrinterDevice", "session_closed sessionKey="
					+ (session != null ? session.getAddress() : "null"));
		} else {
			logger.logInfo(logTag, "disconnectPrinterDevice",
					"session_shared remaining=" + refCount + " sessionKey=" + session.getAddress());
		}
		return resultMapper.deviceToMap(device);
	}

	// ── removePrinter ────────────────────────────────────────────────────────────

	/**
	 * Disconnect then unregister the device from the registry.
	 * Delegates to disconnectPrinter for the disconnect step.
	 */
	public WritableMap removePrinter(String printerType) {
		int foundIndex = this.registry.indexOfType(printerType);
		// The log tag is taken from the device before disconnectPrinter runs. The bounds check
		// guards getAt, and an unknown type falls back to "USB".
		String logTag = foundIndex >= 0 && foundIndex < this.registry.getAll().size()
				? connectionLabel(this.registry.getAt(foundIndex).getConnectionType())
				: "USB";
		WritableMap result = disconnectPrinter(printerType);
		if (result == null) {
			logger.logInfo(logTag, "removePrinterDevice", "device_not_found printerType=" + printerType);
			return null;
		}
		// The index is looked up again, and the entry is removed only if the printer type is still
		// registered.
		int targetIndex = this.registry.indexOfType(printerType);
		if (targetIndex >= 0) {
			this.registry.removeAt(targetIndex);
			logger.logInfo(logTag, "removePrinterDevice", "removed printerType=" + printerType);
		}
		return result;
	}

	// ── syncSessionDevices ────────────────────────────────────────────────────────

	void syncSessionDevices(PrinterSession session, boolean connected) {
		app.printer.SessionChannel channel = session.getConnection();
		// Printers listed in the session but absent from the registry are skipped. A null channel
		// leaves each device's channel as it was but still updates the connected flag.
		for (String printerTypeValue : session.getClients()) {
			PrinterDevice device = this.registry.findByType(printerTypeValue);
			if (device == null)
				continue;
			if (channel != null)
				device.setConnection(channel);
			device.setConnected(connected);
			if (statusCallback != null) {
				statusCallback.onStatus(printerTypeValue, connected, "session_sync");
			}
		}
	}

	// ── findUsbDevice ────────────────────────────────────────────────────────────

	UsbDevice findUsbDevice(Integer productId, String usbPath) {
		// Without a productId there is nothing to match, so no device list is read.
		if (productId == null) {
			logger.logInfo("USB", "findUsbDevice", "productId=null");
			return null;
		}

		List<UsbDevice> usbDevices = UsbHelper.getUsbDevices(this.context);
		if (usbDevices == null)
			return null;

		// If we have a stored path, try a path+productId match first.
		if (usbPath != null && !usbPath.isEmpty()) {
			for (UsbDevice device : usbDevices) {
				// productId is unboxed for the == comparison, which is safe here because null was
				// rejected above.
				if (device.getProductId() == productId
						&& usbPath.equals(device.getDeviceName())) {
					logger.logInfo("USB", "findUsbDevice", "found productId=" + productId + " path=" + usbPath);
					return device;
				}
			}
			// Path given but no match; fall through to the productId-only search.
			logger.logInfo("USB", "findUsbDevice", "path_stale_fallback productId=" + productId
					+ " oldPath=" + usbPath);
		}

		// productId-only match; gives up when several devices share the productId.
		UsbDevice match = null;
		// If two or more devices share the productId, the result is null. For example, two
		// identical printers with a stale stored path cannot be told apart.
		for (UsbDevice device : usbDevices) {
			if (device.getProductId() == productId) {
				if (match != null) {
					logger.logInfo("USB", "findUsbDevice", "ambiguous productId=" + productId
							+ " (multiple USB devices, need usb path from RN)");
					return null;
				}
				match = device;
			}
		}
		if (match != null) {
			logger.logInfo("USB", "findUsbDevice", "found unique productId=" + productId);
		} else {
			logger.logInfo("USB", "findUsbDevice", "not_found productId=" + productId);
		}
		return match;
	}

	// ── reconnectDevice ──────────────────────────────────────────────────────────

	/**
	 * Re-establishes connection for the given device.
	 *
	 * For Ethernet and serial printers whose session is CONNECTED with an open
	 * channel, that channel is reattached. Otherwise the old channel is closed
	 * and a new one is connected through connectWithRetry(); USB reconnects
	 * hold the global USB lock.
	 */
	public boolean reconnectDevice(PrinterDevice device, boolean silent) {
		String logTag = connectionLabel(device.getConnectionType());
		String printerType = device.getType();
		logger.logInfo(logTag, "reconnectDevice", "printerType=" + printerType + " quiet=" + silent);

		// The session is found by printer type, not by address.
		PrinterSession session = sessionStore.get(printerType);

		// Ethernet and serial reuse an open, connected session channel; USB and Bluetooth always
		// reconnect.
		boolean reusesChannel = device.getConnectionType() != PrinterDevice.ConnectionType.USB
				&& device.getConnectionType() != PrinterDevice.ConnectionType.BLUETOOTH;
		// Only Ethernet and serial take this shortcut, and only while the session is CONNECTED and
		// its channel reports connected.
		if (session != null && reusesChannel
				&& session.getState() == PrinterSession.ConnectionState.CONNECTED
				&& session.getConnection() != null && session.getConnection().isConnected()) {
			logger.logInfo(logTag, "reconnectDevice", "session_alive rebind printerType=" + printerType);
			device.setConnection(session.getConnection());
			device.setConnected(true);
			return true;
		}

		boolean isUsb = device.getConnectionType() == PrinterDevice.ConnectionType.USB;
		// A lock timeout marks the session FAILED. Its printers are told only when the call is not
		// silent.
		if (isUsb && !lockUsbForPrinter(logTag, printerType)) {
			if (session != null)
				session.setState(PrinterSession.ConnectionState.FAILED);
			if (!silent && session != null)
				syncSessionDevices(session, false);
			return false;
		}
		try {
			// Closing the session's channel affects every printer in the session, not just this
			// one.
			app.printer.SessionChannel oldChannel = session != null ? session.getConnection()
					: device.getConnection();
			if (oldChannel != null) {
				try {
					oldChannel.close();
				} catch (Throwable ignored) {
				}
			}
			try {
				// There is a 500 ms gap between closing the old channel and opening the new one.
				// An interrupt here returns false with the old channel already closed.
				Thread.sleep(500);
			} catch (InterruptedException interruptedException) {
				Thread.currentThread().interrupt();
				return false;
			}

			app.printer.SessionChannel conn;
			switch (device.getConnectionType()) {
				case USB:
					// The stored product id and device name serve as the productId and path hints.
					UsbDevice usbDevice = findUsbDevice(device.getProductId(), device.getDeviceName());
					if (usbDevice == null) {
						logger.logError(logTag, "reconnectDevice", "USB device not found productId=" + device.getProductId());
						if (session != null)
							session.setState(PrinterSession.ConnectionState.FAILED);
						if (!silent && session != null)
							syncSessionDevices(session, false);
						return false;
					}
					// If the device came back under a new path after a re-plug, both the device
					// and the saved settings take the new path.
					if (usbDevice.getDeviceName() != null
							&& !usbDevice.getDeviceName().equals(device.getDeviceName())) {
						device.updateUsb(device.getType(), usbDevice, device.isPrintLabel());
						PrinterSettings.updatePrinterPath(this.context, device.getType(), usbDevice.getDeviceName());
						logger.logInfo(logTag, "usb_path_updated",
								"printerType=" + device.getType() + " newPath=" + usbDevice.getDeviceName());
					}
					conn = UsbHelper.createConnection(1);
					break;
				case BLUETOOTH:
					bluetoothLookup.prepareForConnect();
					conn = UsbHelper.createConnection(2);
					break;
				case ETHERNET:
					conn = UsbHelper.createConnection(3);
					break;
				// Every transport other than USB, Bluetooth and Ethernet takes code 4, the serial
				// channel.
				default:
					conn = UsbHelper.createConnection(4);
					break;
			}
			if (session != null) {
				session.setConnection(conn);
				session.setState(PrinterSession.ConnectionState.CONNECTING);
			}
			device.setConnection(conn);
			connectWithRetry(device, printerType);
			boolean connected = device.isConnected();
			if (session != null) {
				session.setState(connected
					? PrinterSession.ConnectionState.CONNECTED
					: PrinterSession.ConnectionState.FAILED);
				if (connected) session.markActive();
				// A silent failure does not push a disconnected status to the session's printers.
				// A success is always pushed.
				if (connected || !silent) {
					syncSessionDevices(session, connected);
				}
			}
			if (connected) {
				logger.logInfo(logTag, "reconnectDevice", "SUCCESS");
			} else {
				logger.logError(logTag, "reconnect_failed", "printerType=" + printerType
						+ " connType=" + device.getConnectionType() + " quiet=" + silent);
			}
			return connected;
		} finally {
			// This releases the lock taken above, since a failed tryLock has already returned
			// before the try block.
			if (isUsb)
				USB_LOCK.unlock();
		}
	}

	/**
	 * This field is not volatile. It is read in syncSessionDevices on whatever thread is
	 * connecting, for example the scheduler's handler thread.
	 */
	public void setStatusCallback(UsbConnectListener.StatusCallback callback) {
		this.statusCallback = callback;
	}
}
