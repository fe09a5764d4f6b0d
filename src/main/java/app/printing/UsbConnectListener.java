package app.printing;

import android.content.Context;

/**
 * Receives the connect results of USB channels that UsbPrinterMonitor reopens after a re-attach,
 * and marks the session on that device and every printer on it connected or not.
 */
public class UsbConnectListener implements app.printer.DeviceCache {

	public interface ReadyListener {
	}

	public interface DisconnectListener {
	}

	public interface StatusCallback {
		void onStatus(String printerType, boolean connected, String reason);
	}
	private final PrinterRegistry registry;
	private final Context context;
	private final PrinterLogger logger;
	private final SessionRegistry sessionStore;

	private ReadyListener readyListener;
	private DisconnectListener disconnectListener;
	private StatusCallback connectCallback;

	public UsbConnectListener(PrinterRegistry registry,
			Context context, PrinterLogger logger, SessionRegistry sessionStore) {
		this.registry = registry;
		this.context = context;
		this.logger = logger;
		this.sessionStore = sessionStore;
	}

	/**
	 * address is the one the channel was opened on, message the channel's message.
	 */
	@Override
	public void onConnectStatus(int code, String address, String message) {
		logger.logInfo("USB", "connectListener", "onStatus status=" + code + " message=" + address + " data=" + message);
		PrinterDevice opened = null;
		for (PrinterDevice device : registry.getAll()) {
			if (address != null && address.equals(device.getConnectionId())) opened = device;
		}
		PrinterSession session = opened != null ? sessionStore.get(opened.getType()) : null;
		if (session == null) return;
		boolean connected = code == 1;
		session.setState(connected ? PrinterSession.ConnectionState.CONNECTED : PrinterSession.ConnectionState.FAILED);
		for (String printerType : session.getClients()) {
			PrinterDevice device = registry.findByType(printerType);
			if (device == null) continue;
			device.setConnected(connected);
			if (connectCallback != null) connectCallback.onStatus(printerType, connected, "usb_reattach");
		}
	}
	/**
	 * The ready and disconnect listeners are only kept; nothing calls back through them.
	 */
	public void setReadyListener(ReadyListener readyListener) {
		this.readyListener = readyListener;
	}
	public void setDisconnectListener(DisconnectListener disconnectListener) {
		this.disconnectListener = disconnectListener;
	}
	public void setConnectCallback(StatusCallback connectCallback) {
		this.connectCallback = connectCallback;
	}
}
