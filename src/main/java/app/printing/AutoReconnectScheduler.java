/*
 * Runs timed reconnect attempts per printer type on one daemon handler thread, with the delay
 * chosen from BACKOFF_SECONDS by how many attempts that type has already had. scheduleReconnect
 * raises the count and replaces any pending task for the type. When the task fires,
 * attemptReconnect checks the registry, the session's pause flag and the device state, then calls
 * PrinterConnectionManager.reconnectDevice. A success clears the count and notifies the listener;
 * a failure schedules the next backoff. cancelReconnect resets both maps, so the next schedule
 * starts again at the first delay.
 */
package app.printing;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

/**
 * Schedules automatic printer reconnection with backoff delays:
 * 3s → 15s → 60s → 3m, then 10m for every further attempt.
 */
public class AutoReconnectScheduler {

	/**
	 * The index is the attempt count before it is raised: the first call for a type uses index 0
	 * (3 s), and the sixth call uses min(5, 4) = 4 (600 s).
	 */
	private static final long[] BACKOFF_SECONDS = {3, 15, 60, 180, 600};

	public interface ReconnectListener {
		void onReconnectRequested(String printerType);
	}

	private final PrinterRegistry registry;
	private final SessionRegistry sessionStore;
	private final PrinterConnectionManager connectionManager;
	private final PrinterLogger logger;
	private final Handler handler;
	/**
	 * Both maps are keyed by printer type and are only touched under this object's monitor.
	 */
	private final Map<String, Runnable> pendingTasks = new HashMap<>();
	private final Map<String, Integer> attemptCounts = new HashMap<>();

	/**
	 * The field is volatile because the handler thread reads it while setListener may run on
	 * another thread.
	 */
	private volatile ReconnectListener listener;

	public AutoReconnectScheduler(PrinterRegistry registry,
			SessionRegistry sessionStore,
			PrinterConnectionManager connectionManager,
			PrinterLogger logger) {
		this.registry = registry;
		this.sessionStore = sessionStore;
		this.connectionManager = connectionManager;
		this.logger = logger;
		// All posted tasks run one after another on this single thread, so reconnects for
		// different printer types never overlap.
		HandlerThread thread = new HandlerThread("PrinterAutoReconnect");
		thread.setDaemon(true);
		thread.start();
		this.handler = new Handler(thread.getLooper());
	}

	/**
	 * Removing the count means a later schedule starts at 3 s again. The log line is written even
	 * when no task was pending.
	 */
	public synchronized void cancelReconnect(String printerType) {
		Runnable task = pendingTasks.remove(printerType);
		attemptCounts.remove(printerType);
		if (task != null) {
			handler.removeCallbacks(task);
		}
		logger.logInfo("QUEUE", "autoReconnect.cancel", "printerType=" + printerType);
	}

	/**
	 * Resets only the backoff count and leaves any pending task posted.
	 */
	public synchronized void clearAttempts(String printerType) {
		attemptCounts.remove(printerType);
	}

	public synchronized void scheduleReconnect(final String printerType) {
		int attempt = attemptCounts.getOrDefault(printerType, 0);
		long delaySeconds = BACKOFF_SECONDS[Math.min(attempt, BACKOFF_SECONDS.length - 1)];

		// The count is raised before posting, so repeated calls grow the delay even if no attempt
		// has run yet.
		attemptCounts.put(printerType, attempt + 1);

		// Keeps at most one posted task per type: a second call restarts the timer with the longer
		// delay.
		Runnable prev = pendingTasks.remove(printerType);
		if (prev != null) {
			handler.removeCallbacks(prev);
		}

		Runnable task = new Runnable() {
			public void run() {
				runReconnect(printerType);
			}
		};
		pendingTasks.put(printerType, task);
		logger.logInfo("QUEUE", "autoReconnect.schedule", "printerType=" + printerType + " attempt=" + (attempt + 1) + " delayS=" + delaySeconds);
		handler.postDelayed(task, delaySeconds * 1000);
	}

	private void runReconnect(final String printerType) {
		attemptReconnect(printerType);
	}

	/**
	 * Runs on the handler thread without the monitor; a failure reschedules under the monitor
	 * unless the printer was cancelled meanwhile.
	 */
	private void attemptReconnect(final String printerType) {
		PrinterDevice device = registry.findByType(printerType);
		// An unknown type ends the chain with no reschedule, and its count is kept.
		if (device == null) {
			logger.logInfo("QUEUE", "autoReconnect.fire", "device_not_found printerType=" + printerType);
			return;
		}
		PrinterSession session = sessionStore.get(printerType);
		// A paused session means the printer was disconnected on request, so the chain stops here
		// with no reschedule.
		if (session != null && session.isPaused()) {
			logger.logInfo("QUEUE", "autoReconnect.fire", "user_initiated_disconnect skip printerType=" + printerType);
			return;
		}
		if (device.isConnected()) {
			logger.logInfo("QUEUE", "autoReconnect.fire", "already_connected skip printerType=" + printerType);
			// The count is cleared here, but the fired task stays in pendingTasks until a cancel
			// or a new schedule replaces it.
			clearAttempts(printerType);
			notifyListener(printerType);
			return;
		}
		logger.logInfo("QUEUE", "autoReconnect.fire", "printerType=" + printerType);

		// reconnectDevice already retries BLE internally; on failure the next backoff is scheduled.
		boolean ok = connectionManager.reconnectDevice(device, true);
		if (ok) {
			logger.logInfo("QUEUE", "autoReconnect.success", "printerType=" + printerType);
			clearAttempts(printerType);
			notifyListener(printerType);
		} else {
			logger.logInfo("QUEUE", "autoReconnect.fail", "printerType=" + printerType + " - scheduling next backoff");
			// Holding the monitor makes the check and the reschedule atomic against
			// cancelReconnect. The nested synchronized call in scheduleReconnect re-enters the
			// same monitor.
			synchronized (this) {
				// A cancel during the attempt removed the task, and then no next backoff follows.
				if (pendingTasks.containsKey(printerType)) scheduleReconnect(printerType);
			}
		}
	}

	private void notifyListener(String printerType) {
		// A local copy means a setListener(null) between the check and the call cannot cause a
		// NullPointerException.
		ReconnectListener l = listener;
		if (l != null) {
			l.onReconnectRequested(printerType);
		}
	}

	// ── ReconnectListener setter ───────────────────────────────────────────────

	public void setListener(ReconnectListener listener) {
		this.listener = listener;
	}
}
