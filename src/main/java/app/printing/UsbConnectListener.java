package app.printing;

import android.content.Context;

/**
 * Logs USB connect status only; the stored listeners and callback are never invoked here.
 */
public class UsbConnectListener implements app.printer.DeviceCache {

	public interface ReadyListener {
	}

	public interface DisconnectListener {
	}

	public interface StatusCallback {
		void onStatus(String printerType, boolean connected, String errorMessage);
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
	 * Only writes the status, error and socket path to the log, with no change to device or
	 * session state.
	 */
	@Override
	public void onConnectStatus(int status, String error, String socketPath) {
		logger.logInfo("USB", "connectListener", "onStatus status=" + status + " message=" + error + " data=" + socketPath);
	}
	/**
	 * The setters below just keep the reference; none of them is called back from this class.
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
