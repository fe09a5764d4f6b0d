/*
 * Watches USB attach, detach and permission broadcasts and keeps registered USB printers and their
 * shared sessions in step with the hardware. Attach events and granted permission results both go
 * through onUsbAttached. It filters by configured product ids, requests permission when it is
 * missing, and otherwise rebuilds a session and connects. Detach closes the sessions found for the
 * product id and marks their client printers disconnected. Nothing here reacts until
 * registerUsbReceiver has run, and the public permission methods let callers request access up
 * front.
 */
package app.printing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.printer.DeviceCache;
import app.printer.SessionChannel;
import printersdk.UsbHelper;

public class UsbPrinterMonitor {
	private final Context context;
	private final PrinterRegistry printers;
	private final PrinterLogger logger;
	private final SessionRegistry sessions;
	private final DeviceCache connectListener;
	private final Runnable onAttachedCallback;

	/**
	 * Each branch returns early when the intent carries no device. A refused permission is logged
	 * but changes nothing, so the printer stays idle until the next attach or request.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device != null) {
					logger.logInfo("USB", "DEVICE_ATTACHED", device.getDeviceName() + " productId=" + device.getProductId());
					onUsbAttached(device);
				}
				return;
			}
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device != null) {
					logger.logInfo("USB", "DEVICE_DETACHED", device.getDeviceName() + " productId=" + device.getProductId());
					onUsbDetached(device);
				}
				return;
			}
			// This action matches the intent built in requestUsbPermission. A grant re-enters
			// onUsbAttached, which now passes the hasPermission check and reconnects.
			if ("com.example.pos.USB_PERMISSION".equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				logger.logInfo("USB", "USB_PERMISSION", "granted=" + granted + " productId=" + (device != null ? device.getProductId() : "null"));
				if (device != null && granted) {
					onUsbAttached(device);
				}
			}
		}
	};

	public UsbPrinterMonitor(Context context, PrinterRegistry printers, DeviceCache connectListener, PrinterLogger logger, SessionRegistry sessions, Runnable onAttachedCallback) {
		this.context = context;
		this.printers = printers;
		this.connectListener = connectListener;
		this.logger = logger;
		this.sessions = sessions;
		this.onAttachedCallback = onAttachedCallback;
	}

	/**
	 * The registry takes priority: persisted settings are read only when no registered USB printer
	 * has a product id. Persisted connection types are compared case-insensitively. If reading
	 * them throws, the error is logged and whatever ids were gathered before the failure are
	 * returned, possibly none.
	 */
	private Set<Integer> collectConfiguredProductIds() {
		Set<Integer> ids = new HashSet<>();
		for (PrinterDevice device : this.printers.getAll()) {
			if (device.getConnectionType() == PrinterDevice.ConnectionType.USB && device.getProductId() != null) {
				ids.add(device.getProductId());
			}
		}
		// Fall back to the persisted printer settings when no USB printer is registered yet
		if (ids.isEmpty()) {
			try {
				for (PrinterSettings.PersistedPrinter printer : PrinterSettings.loadPrinters(this.context)) {
					if (("USB".equalsIgnoreCase(printer.getConnectionType()) && printer.getProductId() != null)) {
						ids.add(printer.getProductId());
					}
				}
			} catch (Throwable e) {
				this.logger.logError("USB", "configuredUsbProductIds", "prefs read failed " + e.getMessage());
			}
		}
		return ids;
	}

	/**
	 * The order is filter, permission, reconnect, then callback. For example, product 1234 with
	 * {1234} configured and no permission only sends a request and returns. The grant broadcast
	 * then calls this again, and that pass reconnects and runs the callback.
	 */
	private void onUsbAttached(UsbDevice device) {
		Integer productId = device.getProductId();
		this.logger.logInfo("USB", "onUsbAttached", "productId=" + productId);
		Set<Integer> configuredProductIds = collectConfiguredProductIds();
		if (!configuredProductIds.contains(productId)) {
			return;
		}
		UsbManager usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
		// When the manager is null, the permission check is skipped and the code goes straight on
		// to reconnect.
		if (usbManager != null && !usbManager.hasPermission(device)) {
			this.logger.logInfo("USB", "onUsbAttached", "no_permission -> request productId=" + productId);
			requestUsbPermission(usbManager, device);
			return;
		}
		reconnectMatchingSessions(device);
		Runnable runnable = this.onAttachedCallback;
		if (runnable != null) {
			runnable.run();
		}
	}

	/**
	 * Every session matched by product id is closed. Each printer type listed as its client is
	 * then cleared, and types missing from the registry are skipped.
	 */
	private void onUsbDetached(UsbDevice device) {
		this.logger.logInfo("USB", "onUsbDetached", "productId=" + device.getProductId());
		int productId = device.getProductId();
		for (PrinterSession session : this.sessions.findByUsbId(productId)) {
			this.logger.logInfo("USB", "physicalDisconnect", "sessionKey=" + session.getAddress());
			session.close();
			for (String printerType : session.getClients()) {
				PrinterDevice printerDevice = this.printers.findByType(printerType);
				if (printerDevice != null) {
					printerDevice.setConnected(false);
					printerDevice.setConnection(null);
				}
			}
		}
	}

	/**
	 * The session key depends only on this device's product id and path, so one call yields one
	 * key. The handled set lets only the first matching printer do the work. With a receipt and a
	 * label printer both on 1234, the first gets updateUsb and connect, and the second is bound in
	 * the inner loop and skipped in the outer one.
	 */
	private void reconnectMatchingSessions(UsbDevice device) {
		int productId = device.getProductId();
		Set<String> handled = new HashSet<>();
		for (PrinterDevice printerDevice : this.printers.getAll()) {
			if (printerDevice.getProductId() != null && printerDevice.getProductId().equals(productId) && printerDevice.getConnectionType() == PrinterDevice.ConnectionType.USB) {
				String sessionKey = PrinterSession.usbKey(productId, device.getDeviceName());
				if (!handled.add(sessionKey)) {
					continue;
				}
				this.logger.logInfo("USB", "reconnect", "sessionKey=" + sessionKey + " printerType=" + printerDevice.getType());
				PrinterSession session = this.sessions.getOrCreate(sessionKey, PrinterDevice.ConnectionType.USB);
				this.sessions.attach(printerDevice.getType(), session);
				// Each reconnect creates a new channel, which is shared by the session and every
				// printer bound below.
				SessionChannel connection = UsbHelper.createConnection(1);
				session.setConnection(connection);
				// The state is marked CONNECTING before connect is called.
				session.setState(PrinterSession.ConnectionState.CONNECTING);
				printerDevice.updateUsb(printerDevice.getType(), device, printerDevice.isPrintLabel());
				printerDevice.setConnection(connection);
				// Printers that share this product id also share the one session and connection.
				// Only the first printer gets updateUsb and connect, once all are attached, so the
				// connect result reaches every printer on the session.
				for (PrinterDevice other : this.printers.getAll()) {
					if (other != printerDevice && other.getProductId() != null && other.getProductId().equals(productId) && other.getConnectionType() == PrinterDevice.ConnectionType.USB) {
						this.sessions.attach(other.getType(), session);
						other.setConnection(connection);
						this.logger.logInfo("USB", "reconnect_shared", "printerType=" + other.getType());
					}
				}
				// Connect runs after the inner loop, so every sharing printer is already attached
				// to the session when the result arrives.
				printerDevice.connect(this.connectListener);
			}
		}
		// Because the key is fixed per device, this count is always 0 or 1.
		Log.d("PrinterService", "reconnectMatchingSessions handled keys=" + handled.size());
	}

	private void requestUsbPermission(UsbManager usbManager, UsbDevice device) {
		this.logger.logInfo("USB", "requestPermission", "productId=" + device.getProductId() + " path=" + device.getDeviceName());
		// From API 31 the PendingIntent must be mutable so the system can add the device and grant
		// extras to it; older versions need no flag.
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
		// Setting the package limits delivery of the result broadcast to this app.
		Intent intent = new Intent("com.example.pos.USB_PERMISSION").setPackage(this.context.getPackageName());
		// Using the product id as the request code gives each product its own PendingIntent.
		usbManager.requestPermission(device, PendingIntent.getBroadcast(this.context, device.getProductId(), intent, flags));
	}

	/**
	 * The helper's list is passed through unchanged and may be null; a null list is logged as
	 * count 0.
	 */
	public List<UsbDevice> getUsbDevices() {
		List<UsbDevice> usbDevices = UsbHelper.getUsbDevices(this.context);
		this.logger.logInfo("USB", "getUsbDevices", "count=" + (usbDevices != null ? usbDevices.size() : 0));
		return usbDevices;
	}

	/**
	 * This must run before any attach, detach or permission broadcast is handled.
	 */
	public void registerUsbReceiver() {
		this.logger.logInfo("USB", "registerUsbReceiver", null);
		IntentFilter usbFilter = new IntentFilter();
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		usbFilter.addAction("com.example.pos.USB_PERMISSION");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 a receiver must state whether it is exported; it is not.
			this.context.registerReceiver(this.usbReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.context.registerReceiver(this.usbReceiver, usbFilter);
		}
	}

	/**
	 * A request is sent for each connected device with this product id that lacks permission,
	 * whether or not it is configured. Any exception is logged and not rethrown.
	 */
	public void requestPermissionForProduct(int productId) {
		try {
			UsbManager usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
			if (usbManager == null) {
				return;
			}
			List<UsbDevice> usbDevices = UsbHelper.getUsbDevices(this.context);
			if (usbDevices == null) {
				return;
			}
			for (UsbDevice usbDevice : usbDevices) {
				if (usbDevice.getProductId() != productId || usbManager.hasPermission(usbDevice)) {
					continue;
				}
				requestUsbPermission(usbManager, usbDevice);
			}
		} catch (Throwable e) {
			this.logger.logError("USB", "requestPermissionForProduct", "failed " + e.getMessage());
		}
	}

	/**
	 * This is the same as requestPermissionForProduct but covers every configured id. An empty set
	 * returns before devices are listed.
	 */
	public void requestPermissionForConfiguredDevices() {
		try {
			UsbManager usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
			if (usbManager == null) {
				return;
			}
			Set<Integer> configuredProductIds = collectConfiguredProductIds();
			if (configuredProductIds.isEmpty()) {
				return;
			}
			List<UsbDevice> usbDevices = UsbHelper.getUsbDevices(this.context);
			if (usbDevices == null) {
				return;
			}
			for (UsbDevice usbDevice : usbDevices) {
				if (!configuredProductIds.contains(usbDevice.getProductId()) || usbManager.hasPermission(usbDevice)) {
					continue;
				}
				requestUsbPermission(usbManager, usbDevice);
			}
		} catch (Throwable e) {
			this.logger.logError("USB", "requestPermission", "failed " + e.getMessage());
		}
	}
}
