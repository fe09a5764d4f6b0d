/*
 * Writes printer log lines to the Android log under the PrinterService tag and forwards each entry
 * to an optional listener. Lines take the form [category] message — detail, and the detail is
 * dropped when null or empty.
 */
package app.printing;

import android.util.Log;

public class PrinterLogger {
    public interface LogListener {
        void onLog(boolean error, String category, String message, String detail);
    }

    private volatile LogListener listener;

    public void setListener(LogListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the volatile listener once and swallows anything it throws, so a failing listener
     * cannot break the logging call.
     */
    private void notifyListener(boolean error, String category, String message, String detail) {
        LogListener l = listener;
        if (l == null) return;
        try { l.onLog(error, category, message, detail); } catch (Throwable ignored) {}
    }

    public void logInfo(String category, String message, String detail) {
        if (detail != null && !detail.isEmpty()) {
            Log.i("PrinterService", "[" + category + "] " + message + " — " + detail);
        } else {
            Log.i("PrinterService", "[" + category + "] " + message);
        }
        notifyListener(false, category, message, detail);
    }

    public void logError(String category, String message, String detail) {
        if (detail != null && !detail.isEmpty()) {
            Log.e("PrinterService", "[" + category + "] " + message + " — " + detail);
        } else {
            Log.e("PrinterService", "[" + category + "] " + message);
        }
        notifyListener(true, category, message, detail);
    }

    /**
     * Passes the throwable to Log.e so its stack trace is logged. The listener gets the detail
     * with " | ex=" and the throwable message appended, so a null detail and the message boom give
     * " | ex=boom".
     */
    public void logErrorWithThrowable(String category, String message, String detail, Throwable t) {
        String base = "[" + category + "] " + message;
        if (detail != null && !detail.isEmpty()) base += " — " + detail;
        Log.e("PrinterService", base, t);
        notifyListener(true, category, message, (detail == null ? "" : detail) + " | ex=" + (t != null ? t.getMessage() : ""));
    }
}
