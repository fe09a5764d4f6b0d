/*
 * Lazily builds one process-wide PrinterService and, in the same step, connects the print socket
 * manager to it. getInstance uses double-checked locking on a volatile field with INSTANCE as the
 * lock, so only the first caller builds the service and registers a dispatcher and status
 * listener, and later calls return the cached object. The dispatcher turns each socket batch into
 * a printJobs call and maps the promise outcome back to the batch callback. ensureHeadless builds
 * on getInstance to restore saved printers and socket settings for background use.
 */
package app.printing;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides shared access to the {@link PrinterService} without depending on a JS bridge.
 */
public final class PrinterServiceLocator {

    /**
     * Volatile so that the unsynchronized read in getInstance sees a fully constructed service.
     */
    @Nullable
    private static volatile PrinterService sharedManager = null;

    /**
     * Serves only as the monitor for getInstance, since the class holds no instance state.
     */
    public static final PrinterServiceLocator INSTANCE = new PrinterServiceLocator();

    private PrinterServiceLocator() {
    }

    /**
     * Returns a shared {@link PrinterService} instance backed by the application context.
     */
    @NonNull
    public static PrinterService getInstance(@NonNull Context context) {
        // Fast path: once the field is set, the service is returned without taking the lock.
        PrinterService existing = sharedManager;
        if (existing != null) {
            return existing;
        }
        synchronized (INSTANCE) {
            // Read again under the lock, because another thread may have created the service
            // between the first check and entering the block.
            existing = sharedManager;
            if (existing == null) {
                // The application context is stored, so the shared service does not keep an
                // Activity or other short-lived context alive.
                PrinterService manager = new PrinterService(context.getApplicationContext());
                sharedManager = manager;
                
                // Initialize the socket manager with a dispatcher that prints through the service.
                Context appContext = context.getApplicationContext();
                PrintSocketManager.BatchDispatcher dispatcher = new PrintSocketManager.BatchDispatcher() {
                    @Override
                    public void dispatch(@NonNull String orderId, @NonNull List<PrintJobService.PrintItem> printItems, @NonNull final PrintSocketManager.BatchCallback cb) {
                        // Bridges the promise API to the batch callback: resolve always reports
                        // success with no message, whatever arguments it carries.
                        Promise promise = new PromiseImpl(new Callback() { public void invoke(Object... args) { cb.onComplete(true, null); } },
                                new Callback() {
                                    public void invoke(Object... args) {
                                        StringBuilder msg = new StringBuilder();
                                        // Only String arguments are joined, with ": " between
                                        // them; reject arguments ("E_CODE", "paper out", an
                                        // exception) give "E_CODE: paper out", and with no strings
                                        // the message falls back to PRINT_FAILED.
                                        for (Object a : args) if (a instanceof String) {
                                            if (msg.length() > 0) msg.append(": ");
                                            msg.append(a);
                                        }
                                        cb.onComplete(false, msg.length() > 0 ? msg.toString() : "PRINT_FAILED");
                                    }
                                });
                        // The items are copied into a new list before they are handed to
                        // printJobs.
                        manager.printJobs(orderId, new ArrayList<>(printItems), promise);
                    }
                };
                // Socket state changes and per-item results are forwarded to the service's emit
                // methods, and the logger comes from the same service.
                PrintSocketManager.initialize(appContext, dispatcher, manager.getLogger(), new PrintSocketManager.StatusListener() {
                    @Override
                    public void onStatus(@NonNull String state, @Nullable Integer code, @Nullable String reason) {
                        manager.emitPrintSocketState(state, code, reason);
                    }
                    @Override
                    public void onItemResult(@Nullable String orderId, @Nullable String messageId, @NonNull String status, @Nullable String templateName, @Nullable String reason, int billCount, int labelCount) {
                        manager.emitPrintSocketPrintRequest(orderId, messageId, status, templateName, reason, billCount, labelCount);
                    }
                });
                
                return manager;
            }
            // Reached when another thread created the service first; that instance is returned.
            return existing;
        }
    }

    /**
     * Ensures an active socket and printer registry for background processing.
     * Restores saved printers if the registry is empty and applies the saved socket config.
     */
    public static void ensureHeadless(@NonNull Context context) {
        // On its first call getInstance also sets up the socket manager, so this method relies on
        // that wiring being in place.
        PrinterService manager = getInstance(context);
        try {
            PrinterRegistry reg = manager.getPrinterRegistry();
            // Saved printers are restored only when the registry is empty, so a registry that
            // already holds printers is left as it is.
            if (reg.getAll().isEmpty()) {
                java.util.List<PrinterSettings.PersistedPrinter> saved = PrinterSettings.loadPrinters(context);
                if (!saved.isEmpty()) {
                    manager.restoreHeadlessPrinters(saved);
                }
            }
            // A saved socket config is applied on every call, and a null config leaves the current
            // one unchanged.
            PrintSocketManager.ConnectionConfig cfg = PrinterSettings.loadSocket(context);
            if (cfg != null) {
                PrintSocketManager.updateConfig(cfg);
            }
        } catch (Throwable t) {
            // Any failure, Errors included, is logged and swallowed, so callers get no signal that
            // restoration failed.
            Log.e("PrinterService", "ensureHeadless failed", t);
        }
    }
}
