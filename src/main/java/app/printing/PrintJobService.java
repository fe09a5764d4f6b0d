package app.printing;

import app.printer.SessionChannel;

import com.facebook.react.bridge.Promise;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Orchestrates print jobs: retry loop, per-image dedup, status reporting,
 * reprint stashing + drain, and failure notification.
 *
 * Key invariant: per-image dedup (isRecentlyPrinted → resolve success).
 * Without it manual retry of a whole order re-prints labels already printed.
 *
 * Persistence note: reprint stash and recent-URL cache are in-memory only.
 * On process kill the stash is gone and already-printed labels may re-print
 * after cold start.
 */
public class PrintJobService {

    public interface StatusListener {
        /** Called when an image job's status changes. */
        void onStatus(String jobId, String url, String printerType, String batchId,
                      String template, String status, String error, int attempt);
    }

    public interface FailureListener {
        /** Called once when a job/batch exhausts all retries. */
        void onFailure(String printerType);
    }

    private final PrinterRegistry printerRegistry;
    private final PrinterConnectionManager connector;
    private final ImagePrinter imagePrinter;
    private final PrinterLogger logger;
    private final SessionRegistry sessionRegistry;

    // Reprint stash keyed by printerType. ArrayDeque so repeated failures on one
    // printer accumulate jobs instead of dropping the older ones. Always access
    // under `synchronized(this)`.
    private static final int MAX_STASH_PER_PRINTER = 20;
    /**
     * Each deque is non-empty while it is in the map. The methods that drain or invalidate remove
     * the key once the deque becomes empty.
     */
    private final Map<String, ArrayDeque<StashedJob>> stashes = new HashMap<>();

    // Print dedup — URL-based, per-image. If the same label URL was already printed
    // successfully in the last 3 min, skip re-sending. Map keyed by URL → expireMs.
    // Bounded to 200 entries (oldest by insertion order dropped first) so the map
    // doesn't grow forever from a steady stream of unique URLs.
    private final LinkedHashMap<String, Long> recentUrls = new LinkedHashMap<>();
    /**
     * This is a separate monitor from `this`, so dedup lookups on a print thread never wait behind
     * stash operations, and the reverse.
     */
    private final Object recentLock = new Object();
    private static final long RECENT_WINDOW_MS = 3 * 60 * 1000L;
    private static final int RECENT_MAX = 200;

    // A Bluetooth session idle longer than this is reconnected before the next print.
    private static final long BT_IDLE_STALE_MS = 90_000L;

    private final StatusListener statusListener;
    private FailureListener failureListener;

    public PrintJobService(PrinterRegistry printerRegistry, PrinterConnectionManager connector,
                          ImagePrinter imagePrinter, PrinterLogger logger,
                          StatusListener statusListener, SessionRegistry sessionRegistry) {
        this.printerRegistry = printerRegistry;
        this.connector = connector;
        this.imagePrinter = imagePrinter;
        this.logger = logger;
        this.statusListener = statusListener;
        this.sessionRegistry = sessionRegistry;
    }

    public void setFailureListener(FailureListener listener) {
        this.failureListener = listener;
    }

    /** A stashed job: the original images + enough context to auto-reprint after reconnect.
     *  device is a stable fingerprint of the target printer at stash time — drainStash
     *  compares it against the currently-registered device for the same printerType and
     *  drops the stash if hardware has changed. */
    private static final class StashedJob {
        /**
         * jobId is the batchId for batch stashes. invalidateStash and the drain logs match on it.
         */
        final String jobId;
        /**
         * This list is changed in place by invalidateStash, so it must be a list owned by this
         * stash entry.
         */
        final List<PrintItem> images;
        final long expiresAt;
        final String device;
        StashedJob(String jobId, List<PrintItem> images, long expiresAt, String device) {
            this.jobId = jobId; this.images = images; this.expiresAt = expiresAt; this.device = device;
        }
    }

    /** One image of a batch print, with the settings needed to dispatch it. */
    public static class PrintItem {
        public final String url;
        public final String printerType;
        public final LabelSize labelSize;
        public final boolean migrated;
        public final int labelWidthMm;
        public final int labelHeightMm;
        public final int billWidthMm;
        public final String template;

        public PrintItem(String url, String printerType, LabelSize labelSize, boolean migrated,
                         int labelWidthMm, int labelHeightMm, int billWidthMm, String template) {
            this.url = url;
            this.printerType = printerType;
            this.labelSize = labelSize;
            this.migrated = migrated;
            this.labelWidthMm = labelWidthMm;
            this.labelHeightMm = labelHeightMm;
            this.billWidthMm = billWidthMm;
            this.template = template;
        }
    }

    /**
     * Per-image dedup. Returns true if the URL was already printed
     * successfully in the last 3 min. In-memory only — process kill clears it.
     */
    private boolean isRecentlyPrinted(String url) {
        // Null or empty URLs are never deduplicated and are always sent to the printer.
        if (url == null || url.isEmpty()) return false;
        synchronized (recentLock) {
            Long exp = recentUrls.get(url);
            // The comparison is strict, so an entry whose expiry equals the current millisecond
            // already counts as expired.
            return exp != null && exp > System.currentTimeMillis();
        }
    }

    /** Record URL as printed + GC expired entries; bounded below RECENT_MAX. */
    private void markRecentUrl(String url) {
        if (url == null || url.isEmpty()) return;
        synchronized (recentLock) {
            long now = System.currentTimeMillis();
            recentUrls.put(url, now + RECENT_WINDOW_MS);
            // Eviction runs only when an insert pushes the map past RECENT_MAX. With 201 entries,
            // the first pass stops as soon as one expired entry is removed. If none has expired,
            // the second pass removes the oldest inserted URL, even if it is still inside its
            // window.
            if (recentUrls.size() > RECENT_MAX) {
                // Pass 1: drop expired first
                java.util.Iterator<Map.Entry<String, Long>> it = recentUrls.entrySet().iterator();
                while (it.hasNext() && recentUrls.size() > RECENT_MAX) {
                    Map.Entry<String, Long> e = it.next();
                    if (e.getValue() <= now) it.remove();
                }
                // Pass 2: still over cap → drop oldest by insertion order
                it = recentUrls.entrySet().iterator();
                while (it.hasNext() && recentUrls.size() > RECENT_MAX) {
                    it.next();
                    it.remove();
                }
            }
        }
    }

    /** Put a job that could not be drained back at the front of its printer's stash. */
    private synchronized void requeueFirst(String printerType, StashedJob job) {
        ArrayDeque<StashedJob> deque = stashes.get(printerType);
        if (deque == null) {
            deque = new ArrayDeque<>();
            stashes.put(printerType, deque);
        }
        // addFirst, so this job is the next one a drain picks up.
        deque.addFirst(job);
    }

    /** Append a failed job to the printer's stash queue. FIFO drain order:
     *  oldest failure retries first. Bounded to MAX_STASH_PER_PRINTER — on
     *  overflow the oldest entries are dropped and logged. */
    private synchronized void stashForReprint(String printerType, String jobId, List<PrintItem> images) {
        if (images == null || images.isEmpty()) return;
        ArrayDeque<StashedJob> deque = stashes.get(printerType);
        if (deque == null) {
            deque = new ArrayDeque<>();
            stashes.put(printerType, deque);
        }
        // The device fingerprint is captured at stash time so drainStash can detect a hardware
        // change for this printerType.
        PrinterDevice d = printerRegistry.findByType(printerType);
        String deviceFp = describeDevice(d);
        // TTL 120 000 ms is 2 minutes from the moment of stashing.
        deque.addLast(new StashedJob(jobId, images, System.currentTimeMillis() + 120_000L, deviceFp));
        // When the cap of 20 is exceeded, the oldest failures are dropped from the head, and each
        // drop is logged with its jobId.
        while (deque.size() > MAX_STASH_PER_PRINTER) {
            StashedJob dropped = deque.pollFirst();
            logger.logError("QUEUE", "reprint_overflow_drop",
                "printerType=" + printerType + " jobId=" + (dropped != null ? dropped.jobId : "?"));
        }
        logger.logInfo("QUEUE", "reprint_stash",
            "jobId=" + jobId + " printerType=" + printerType + " images=" + images.size() + " device=" + deviceFp + " pending=" + deque.size());
    }

    /** Stable fingerprint of a device's physical identity — used to decide whether
     *  a reconnect is to the SAME printer as when a stash was created, or a different one. */
    private static String describeDevice(PrinterDevice d) {
        // With no registered device, the fingerprint is an empty string.
        if (d == null) return "";
        switch (d.getConnectionType()) {
            // The fingerprint uses only the identity fields of each transport. For example, a
            // printer on host h and port p yields "eth:h:p".
            case USB: return "usb:" + d.getProductId();
            case ETHERNET: return "eth:" + d.getHost() + ":" + d.getPort();
            case BLUETOOTH: return "bt:" + d.getMacAddress();
            case SERIAL: return "ser:" + d.getSerialPort();
            default: return String.valueOf(d.getConnectionId());
        }
    }

    /** Print one image through the configured print transport. Throws PrintException when it failed after the image was sent, another IOException before. */
    private void dispatchPrint(String url, String printerType, boolean migrated, LabelSize labelSize,
                               int labelWidthMm, int labelHeightMm, int billWidthMm, boolean verify)
            throws java.io.IOException {
        if (migrated) {
            imagePrinter.printImageMigrated(url, printerType, labelWidthMm, labelHeightMm, billWidthMm, verify);
        } else {
            imagePrinter.printImage(url, printerType, labelSize, verify);
        }
    }

    /** Emit a status transition via the listener, if one is registered. */
    private void reportStatus(String jobId, String url, String printerType, String batchId,
                              String template, String status, String error, int retryCount) {
        // The listener is copied to a local before the null check and the call.
        StatusListener l = statusListener;
        if (l != null) l.onStatus(jobId, url, printerType, batchId, template, status, error, retryCount);
    }

    // -------------------------------------------------------------------------
    //  Public API
    // -------------------------------------------------------------------------

    /** Runs on the printer's session executor with its own reconnect + retry loop,
     *  per-image status events, dedup, and stash-on-final-fail. Calls `onDone` so the
     *  caller can finish the promise once every printer in the batch completes. Errors
     *  are recorded in `errors` per printerType (only for the images that actually
     *  failed, not the whole batch).
     *
     *  Each image's jobId is derived from `(batchId, printerType, index, total)`
     *  via `imageJobIdFor`. Single-image batches use `<batchId>-<printerType>`;
     *  multi-image batches append `-<n+1>`. */
    private void runBatchForPrinter(final String batchId, final String printerType,
                                    final ArrayList<PrintItem> group, final Map<String, String> errors,
                                    final Runnable onDone) {
        printBatch(batchId, printerType, group, (imagesPrinted, lastTotal, error) -> {
            if (error != null) {
                // One error per printer type (even if multiple images failed) — keeps the
                // reject message concise; per-image detail goes through status events.
                // `[imagesPrinted, lastTotal)` is the range that failed in this round.
                errors.put(printerType, "printed " + imagesPrinted + "/" + lastTotal + " — " + error);
                // Stash the failed images for auto-reprint after reconnect. jobId is the
                // batchId so the reprint maps back to the order. TTL 2 min — purged in
                // drainStash if the device reconnects after that window.
                stashForReprint(printerType, batchId, new ArrayList<>(group.subList(imagesPrinted, lastTotal)));
            } else {
                // The stash is drained only after a batch finishes cleanly. A successful batch
                // shows that the printer for this printerType can be reached again.
                drainStash(printerType);
            }
            // onDone runs on both paths, so the batch counter always reaches zero and the promise
            // is always settled once.
            onDone.run();
        });
    }

    /**
     * Printer-direct. Up to 4 attempts with backoff before rejecting so a
     * transient connection blip doesn't skip labels.
     */
    private void printDirectWithRetry(String printerType, Promise promise, String url, LabelSize labelSize) {
        // The device is looked up once. The retry loop then reuses the same object and sets its
        // connected flag on failure.
        PrinterDevice device = printerRegistry.findByType(printerType);
        if (device == null) {
            promise.reject("DEVICE_NOT_FOUND", "No device configured for type: " + printerType);
            return;
        }

        Throwable lastError = null;
        for (int attempt = 1; attempt <= 4; attempt++) {
            try {
                if (!isDeviceReady(device)) {
                    if (!connector.reconnectDevice(device, true)) {
                        throw new Exception("Could not reconnect to printer");
                    }
                }
                imagePrinter.printImage(url, printerType, labelSize, false);
                PrinterSession direct = sessionRegistry.get(printerType);
                if (direct != null) direct.markActive();
                promise.resolve(true);
                return;
            } catch (Exception e) {
                lastError = e;
                logger.logErrorWithThrowable("QUEUE", "direct_attempt_failed",
                    "printerType=" + printerType + " attempt=" + attempt + " error=" + lastError.getMessage(), lastError);
                // Clearing the flag forces a reconnect on the next attempt, even if the channel
                // still reports itself open.
                device.setConnected(false);
                PrinterSession dsess = sessionRegistry.get(printerType);
                if (dsess != null) dsess.setState(PrinterSession.ConnectionState.FAILED);
                if (attempt <= 3) {
                    // Backoff doubles per failed attempt and is capped at 8 s: attempt 1 waits
                    // 1000 ms, 2 waits 2000 ms, 3 waits 4000 ms, so the cap is never reached with
                    // four attempts. The fourth failure does not sleep and falls straight through
                    // to the reject.
                    long wait = Math.min(8000L, 1000L << (attempt - 1));
                    // An interrupt ends the retries. The promise is still rejected below with the
                    // last error.
                    try { Thread.sleep(wait); } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        promise.reject("PRINT_FAILED", lastError != null ? lastError.getMessage() : "Print failed after retries");
    }

    /** Submits a direct print of one image to the printer's session. */
    public void printDirect(String url, String printerType, LabelSize labelSize, Promise promise) {
        PrinterSession session = sessionRegistry.get(printerType);
        if (session == null) {
            promise.reject("SESSION_NOT_FOUND", "No session for printerType: " + printerType);
            return;
        }
        // The whole retry loop, including its sleeps, runs on this printer's session executor and
        // delays later jobs for the same printer only.
        session.submit(() -> printDirectWithRetry(printerType, promise, url, labelSize));
    }

    /** Drain the reprint stash for a printerType — called after reconnect. If the device
     *  has CHANGED fingerprint (different USB / different IP / different MAC) since
     *  those jobs were stashed, drop them all as wrong-printer reprints. Never auto-
     *  reprint to a different physical printer. */
    public void drainStash(String printerType) {
        List<StashedJob> batch = new ArrayList<>();
        String deviceNow;
        synchronized (this) {
            ArrayDeque<StashedJob> deque = stashes.get(printerType);
            if (deque == null || deque.isEmpty()) return;
            long now = System.currentTimeMillis();
            // Resolve current fingerprint once per drain — same value stamped on every valid entry.
            deviceNow = describeDevice(printerRegistry.findByType(printerType));

            // Partition the deque in place: keep valid entries and drop only
            // expired ones and ones stashed for a different device.
            java.util.Iterator<StashedJob> it = deque.iterator();
            while (it.hasNext()) {
                StashedJob job = it.next();
                // Jobs are stashed with a 120 000 ms TTL, so anything stashed more than 2 minutes
                // before this drain is discarded without printing.
                if (now > job.expiresAt) {
                    logger.logInfo("QUEUE", "reprint_expired_drop",
                        "jobId=" + job.jobId + " printerType=" + printerType + " images=" + job.images.size());
                    it.remove();
                    continue;
                }
                // A job stashed for another physical device, for example usb:<id> before and
                // eth:<host>:<port> now, is dropped, never sent to the new hardware.
                if (!job.device.equals(deviceNow)) {
                    logger.logError("QUEUE", "reprint_device_changed_drop",
                        "jobId=" + job.jobId + " printerType=" + printerType
                            + " stashedDevice=" + job.device + " currentDevice=" + deviceNow);
                    it.remove();
                }
            }
            // Removing an empty deque keeps the map from holding keys with nothing pending.
            if (deque.isEmpty()) {
                stashes.remove(printerType);
                return;
            }
            // If the session is gone from the registry we can't submit a reprint —
            // leave the deque parked for the next drain call.
            if (sessionRegistry.get(printerType) == null) {
                StringBuilder pending = new StringBuilder();
                for (StashedJob s : deque) {
                    if (pending.length() > 0) pending.append(",");
                    pending.append(s.jobId);
                }
                logger.logError("QUEUE", "reprint_no_session",
                    "printerType=" + printerType + " pending=" + deque.size()
                        + " orders=[" + pending + "] (kept for retry)");
                return;
            }
            // All surviving entries target the same device (we just confirmed).
            // Move everything into the local batch so we can process it outside the lock.
            batch.addAll(deque);
            deque.clear();
            stashes.remove(printerType);
        }

        // Replay each stashed job as a Runnable on the printer's session, in stash order.
        for (StashedJob job : batch) {
            logger.logInfo("QUEUE", "reprint_drain",
                "jobId=" + job.jobId + " printerType=" + printerType + " images=" + job.images.size());
            // Session may have been removed since the guard above. If so, re-park the job.
            PrinterSession s = sessionRegistry.get(printerType);
            if (s == null) {
                requeueFirst(printerType, job);
                continue;
            }
            // The reprint runs on the session executor and goes through printBatch, so it gets the
            // same retry and dedup as a fresh batch. Its failures are logged, not stashed again.
            s.submit(() -> reprintStashed(job, printerType));
        }
    }

    /** Emit a one-line result summary for a stashed reprint. */
    private void reportReprint(final StashedJob job, final String printerType,
                               int printed, int total, String error) {
        if (error != null) {
            logger.logError("QUEUE", "reprint_failed_again",
                "jobId=" + job.jobId + " printerType=" + printerType + " printed=" + printed + "/" + total + " error=" + error);
        } else {
            logger.logInfo("QUEUE", "reprint_success",
                "jobId=" + job.jobId + " printerType=" + printerType + " images=" + total);
        }
    }

    /** Replay a stashed order via the same printBatch pipeline used for fresh submits
     *  and log the result. Runs on the printer's session (caller submits this as a Runnable). */
    private void reprintStashed(StashedJob job, String printerType) {
        printBatch(job.jobId, printerType, job.images, (printed, total, error) -> reportReprint(job, printerType, printed, total, error));
    }

    /**
     * Drop stash entries for a job so a later reconnect does not auto-reprint
     * an old label.
     *
     * Matching rules:
     *   - jobId == null → no-op (caller didn't identify the job).
     *   - newUrl == null: drop every stash whose jobId matches.
     *   - newUrl != null: drop stash items whose url == newUrl; items with
     *     different urls are kept. A stash left without items is dropped.
     */
    public synchronized void invalidateStash(String printerType, String jobId, String newUrl) {
        if (jobId == null) return;
        ArrayDeque<StashedJob> deque = stashes.get(printerType);
        if (deque == null) return;

        boolean anyChanged = false;
        java.util.Iterator<StashedJob> it = deque.iterator();
        while (it.hasNext()) {
            StashedJob entry = it.next();
            // Only entries with the same jobId are touched. Batch stashes use the batchId as their
            // jobId.
            if (!jobId.equals(entry.jobId)) continue;
            if (newUrl != null) {
                // Only items whose URL equals newUrl are removed. The entry survives as long as it
                // still holds other images.
                anyChanged |= entry.images.removeIf(item -> matchesUrl(newUrl, item));
                if (entry.images.isEmpty()) it.remove();
            } else {
                it.remove();
                anyChanged = true;
            }
        }
        // Removing the key when the deque is empty matches the cleanup in drainStash.
        if (deque.isEmpty()) {
            stashes.remove(printerType);
        }
        if (anyChanged) {
            logger.logInfo("QUEUE", "reprint_invalidated",
                "jobId=" + jobId + " printerType=" + printerType
                + " url=" + newUrl + " reason=manual_retry");
        }
    }

    private static boolean matchesUrl(String newUrl, PrintItem item) {
        return newUrl.equals(item.url);
    }

    /** Adds a print job to the session of its printerType. */
    public void enqueue(String url, String printerType, LabelSize labelSize, boolean migrated,
                        int labelWidthMm, int labelHeightMm, int billWidthMm, String jobId, String template,
                        Promise promise) {
        // Generate a short id when the caller passes none.
        String id = (jobId != null && !jobId.isEmpty()) ? jobId : java.util.UUID.randomUUID().toString().substring(0, 8);
        logger.logInfo("QUEUE", "enqueue",
            "jobId=" + id + " printerType=" + printerType + " template=" + template
            + " migrated=" + migrated + " url=" + url);

        PrinterSession session = sessionRegistry.get(printerType);
        if (session == null) {
            String msg = "No session for printerType: " + printerType;
            logger.logError("QUEUE", "enqueue", "jobId=" + id + " " + msg);
            // The error status is reported before the reject, so UI listeners see the failure even
            // if the promise result is ignored.
            reportStatus(id, url, printerType, /*batchId*/ id, template, "error", msg, 0);
            promise.reject("SESSION_NOT_FOUND", msg);
            return;
        }
        session.submit(() -> runJob(id, url, printerType, labelSize, migrated, labelWidthMm, labelHeightMm, billWidthMm, template, promise));
    }

    /**
     * Batch print: items grouped by printerType and submitted to each printer's session.
     * Resolves ONCE when every printer finishes.
     */
    public void enqueueBatch(String jobId, List<PrintItem> items, Promise promise) {
        // Empty items are rejected only after the id is generated. No status event is emitted for
        // an empty batch.
        final String batchId = (jobId != null && !jobId.isEmpty()) ? jobId : java.util.UUID.randomUUID().toString().substring(0, 8);
        if (items == null || items.isEmpty()) {
            promise.reject("NO_ITEMS", "enqueueOrderBatch called with no items");
            return;
        }

        // Preserve the caller's original printerType order (used for reject-message ordering),
        // but collapse same-printerType items into one group.
        LinkedHashMap<String, ArrayList<PrintItem>> byPrinter = new LinkedHashMap<>();
        for (PrintItem it : items) {
            ArrayList<PrintItem> group = byPrinter.get(it.printerType);
            if (group == null) { group = new ArrayList<>(); byPrinter.put(it.printerType, group); }
            group.add(it);
        }

        logger.logInfo("QUEUE", "enqueue_batch",
            "jobId=" + batchId + " items=" + items.size() + " printers=" + byPrinter.keySet());

        // This holds one count per printerType group, not per image.
        AtomicInteger remaining = new AtomicInteger(byPrinter.size());
        // Map ordering matters for error-message formatting; LinkedHashMap preserves it.
        Map<String, String> errors = Collections.synchronizedMap(new LinkedHashMap<>());
        Runnable onDone = () -> finishBatch(remaining, errors, promise);

        for (Map.Entry<String, ArrayList<PrintItem>> entry : byPrinter.entrySet()) {
            final String printerType = entry.getKey();
            final ArrayList<PrintItem> group = entry.getValue();
            PrinterSession session = sessionRegistry.get(printerType);
            if (session == null) {
                String noSession = "No session for printerType: " + printerType;
                logger.logError("QUEUE", "enqueue_batch", "jobId=" + batchId + " " + noSession);
                // Report each image as errored individually, not just a lumped printerType message.
                for (int i = 0; i < group.size(); i++) {
                    // For example, batch "A" with three images for type "x" yields A-x-1, A-x-2
                    // and A-x-3. A single image yields A-x.
                    String iid = imageJobIdFor(batchId, printerType, i, group.size());
                    reportStatus(iid, group.get(i).url, printerType, batchId, group.get(i).template, "error", noSession, 0);
                }
                // A printer with no session is counted as finished right away, so the other
                // printers' results can still settle the promise.
                errors.put(printerType, noSession);
                onDone.run();
                continue;
            }
            // Each group runs on its own printer's session executor, so different printers print
            // in parallel while one printer's images stay in order.
            session.submit(() -> runBatchForPrinter(batchId, printerType, group, errors, onDone));
        }
    }

    // -------------------------------------------------------------------------
    //  Internals
    // -------------------------------------------------------------------------

    /** Counts down finished printers; once all are done, resolves or rejects the promise
     *  with the collected per-printer errors. */
    private static void finishBatch(AtomicInteger remaining, Map<String, String> errors, Promise promise) {
        // Only the caller that brings the counter to zero settles the promise. The counter starts
        // at the number of distinct printer types, and printers with no session also call onDone,
        // so every group counts exactly once.
        if (remaining.decrementAndGet() != 0) return;
        if (errors.isEmpty()) {
            promise.resolve(true);
        } else {
            StringBuilder sb = new StringBuilder();
            // Iterating a synchronizedMap requires holding its monitor. Without it, a put on
            // another thread could fail the iteration.
            synchronized (errors) {
                for (Map.Entry<String, String> e : errors.entrySet()) {
                    if (sb.length() > 0) sb.append("; ");
                    sb.append(e.getKey()).append(": ").append(e.getValue());
                }
            }
            promise.reject("PRINT_FAILED", sb.toString());
        }
    }

    /** Deterministic per-image key used for status events.
     *  Single-image batches omit the index suffix. */
    private static String imageJobIdFor(String batchId, String printerType, int idx, int total) {
        String base = batchId + "-" + printerType;
        // The index is 1-based in the id. A single-image group gets no suffix, so its id matches
        // the per-printer key.
        return total > 1 ? base + "-" + (idx + 1) : base;
    }

    /**
     * Print a sequence of images for ONE printer with reconnect + per-image retry
     * driven by (imagesPrinted, total) tracking. Because a retry resumes from the
     * first image that failed, already-printed labels are NEVER re-printed. Each
     * per-image iteration emits one of `printing` / `success` / `retrying` / `error`
     * status events via reportStatus().
     *
     *  - Loop `attempt = 1..4`. Iteration start: reconnect if device not ready, then
     *    print each image from imagesPrinted onward. Only increment imagesPrinted on
     *    success. First failure throws out of the pass, attempt++ retries from new
     *    imagesPrinted.
     *  - Device not present in registry -> all images error, fail fast.
     *  - If any image still failed after attempt 4, report the error with a summary.
     */
    private void printBatch(String batchId, String printerType, List<PrintItem> images, BatchCallback callback) {
        long start = System.currentTimeMillis();
        int total = images.size();

        PrinterDevice device = printerRegistry.findByType(printerType);
        // A missing device fails every image immediately with retry count 0, without reconnect
        // attempts.
        if (device == null) {
            String msg = "No device configured for type: " + printerType;
            logger.logError("QUEUE", "batch_error", "jobId=" + batchId + " DEVICE_NOT_FOUND printerType=" + printerType);
            for (int i = 0; i < total; i++) {
                reportStatus(imageJobIdFor(batchId, printerType, i, total), images.get(i).url, printerType, batchId, images.get(i).template, "error", msg, 0);
            }
            callback.onBatchDone(0, total, msg);
            return;
        }

        int imagesPrinted = 0;
        int skipped = 0; // duplicates skipped via isRecentlyPrinted; counted as success
        Throwable lastError = null;
        // The loop ends early once imagesPrinted reaches total, so a pass that finishes the batch
        // never starts another attempt. Each new attempt resumes at images.get(imagesPrinted), not
        // at index 0.
        for (int attempt = 1; attempt <= 4 && imagesPrinted < total; attempt++) {
            try {
                if (!isDeviceReady(device)) {
                    logger.logInfo("QUEUE", "batch_reconnect", "jobId=" + batchId + " printerType=" + printerType +
                        " attempt=" + attempt + " fromImage=" + (imagesPrinted + 1) + "/" + total);
                    if (!connector.reconnectDevice(device, true)) {
                        throw new Exception("Could not reconnect to printer");
                    }
                }
                // Any exception thrown in here, other than PrintException from dispatchPrint,
                // leaves imagesPrinted pointing at the failing image, and the next attempt starts
                // from that image.
                while (imagesPrinted < total) {
                    PrintItem it = images.get(imagesPrinted);
                    String imageJobId = imageJobIdFor(batchId, printerType, imagesPrinted, total);
                    // Per-image dedup. If this URL was already printed successfully
                    // in the last 3 min, treat as success without re-sending to the
                    // printer, still emitting the per-image status event.
                    if (isRecentlyPrinted(it.url)) {
                        logger.logInfo("QUEUE", "duplicate_skip",
                            "jobId=" + imageJobId + " printerType=" + printerType + " url=" + it.url);
                        // The retry count reported is attempt-1, so first-attempt events show 0.
                        reportStatus(imageJobId, it.url, printerType, batchId, it.template, "success", null, attempt - 1);
                        imagesPrinted++;
                        // Skipped duplicates count as printed and also increase `skipped`, which
                        // triggers the batch_skipped_labels log on success.
                        skipped++;
                        continue;
                    }
                    reportStatus(imageJobId, it.url, printerType, batchId, it.template, "printing", null, attempt - 1);
                    try {
                        dispatchPrint(it.url, printerType, it.migrated, it.labelSize, it.labelWidthMm, it.labelHeightMm, it.billWidthMm, true);
                    } catch (LabelPrinter.PrintException pe) {
                        // A print error raised after sending is logged, and the label is
                        // counted as printed so it is not sent twice.
                        logger.logError("QUEUE", "verify_after_send_printed",
                            "jobId=" + imageJobId + " printerType=" + printerType + " error=" + pe.getMessage());
                        // Recording the URL here means a later manual retry of the same order
                        // skips this label through isRecentlyPrinted.
                        markRecentUrl(it.url);
                        reportStatus(imageJobId, it.url, printerType, batchId, it.template, "success", null, attempt - 1);
                        imagesPrinted++;
                        continue;
                    }
                    markRecentUrl(it.url);
                    PrinterSession session = sessionRegistry.get(printerType);
                    if (session != null) session.markActive();
                    reportStatus(imageJobId, it.url, printerType, batchId, it.template, "success", null, attempt - 1);
                    imagesPrinted++;
                }
            } catch (Exception e) {
                lastError = e;
                logger.logErrorWithThrowable("QUEUE", "batch_attempt_failed", "jobId=" + batchId + " printerType=" + printerType +
                    " attempt=" + attempt + " atImage=" + (imagesPrinted + 1) + "/" + total + " error=" + e.getMessage(), e);
                // Marking the device disconnected makes isDeviceReady return false, which forces a
                // reconnect at the start of the next attempt.
                device.setConnected(false);
                PrinterSession s = sessionRegistry.get(printerType);
                if (s != null) s.setState(PrinterSession.ConnectionState.FAILED);
                // No "retrying" event and no wait follow the fourth failure. The error report
                // below covers that case.
                if (attempt <= 3 && imagesPrinted < total) {
                    // Emit "retrying" for the next image we're about to try, so the UI
                    // surfaces which index is about to be re-fired.
                    reportStatus(imageJobIdFor(batchId, printerType, imagesPrinted, total), images.get(imagesPrinted).url, printerType, batchId, images.get(imagesPrinted).template, "retrying", e.getMessage(), attempt);
                    // Same schedule as the direct path: 1000, 2000 and 4000 ms after attempts 1 to
                    // 3. The condition also skips the wait when every image already counts as
                    // printed.
                    long wait = Math.min(8000L, 1000L << (attempt - 1));
                    logger.logInfo("QUEUE", "batch_retry_backoff", "jobId=" + batchId + " nextAttempt=" + (attempt + 1) + " waitMs=" + wait);
                    // The interrupt flag is restored, and the loop exits early to the failure
                    // report, with the remaining images reported as errors.
                    try { Thread.sleep(wait); } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }

        long durationMs = System.currentTimeMillis() - start;
        // Success requires every image counted, either sent, skipped as a duplicate or recovered
        // from a PrintException.
        if (imagesPrinted >= total) {
            logger.logInfo("QUEUE", "batch_success",
                "jobId=" + batchId + " printerType=" + printerType + " images=" + total +
                " skipped=" + skipped + " duration=" + durationMs + "ms");
            if (skipped > 0) {
                logger.logError("QUEUE", "batch_skipped_labels",
                    "jobId=" + batchId + " printerType=" + printerType +
                    " skipped=" + skipped + "/" + total + " (duplicate url in batch — possible thieu tem)");
            }
            callback.onBatchDone(total, total, null);
            return;
        }
        String finalErr = lastError != null ? lastError.getMessage() : "Print failed after retries";
        logger.logError("QUEUE", "batch_error", "jobId=" + batchId + " printerType=" + printerType +
            " printed=" + imagesPrinted + "/" + total + " duration=" + durationMs + "ms error=" + finalErr);
        // Report any images that never printed as errored.
        for (int i = imagesPrinted; i < total; i++) {
            // Unprinted images are reported with retry count 3, the number of retries the loop
            // allows.
            reportStatus(imageJobIdFor(batchId, printerType, i, total), images.get(i).url, printerType, batchId, images.get(i).template, "error", finalErr, 3);
        }
        callback.onBatchDone(imagesPrinted, total, finalErr);
        // The listener is read once into a local variable because the field can be replaced at any
        // time through setFailureListener.
        FailureListener fl = failureListener;
        if (fl != null) fl.onFailure(printerType);
    }

    /** Called back when a printBatch pass finishes (success or exhausted retries).
     *  errorMessage is null on success. imagesPrinted/total let callers describe
     *  partial progress in their message. */
    private interface BatchCallback {
        void onBatchDone(int imagesPrinted, int total, String errorMessage);
    }

    /**
     * Single-job retry loop.
     */
    private void runJob(String jobId, String url, String printerType, LabelSize labelSize,
                        boolean migrated, int labelWidthMm, int labelHeightMm, int billWidthMm, String template,
                        Promise promise) {
        long startTime = System.currentTimeMillis();
        // Emit "queued" first so the UI has a state before the worker starts printing.
        reportStatus(jobId, url, printerType, jobId, template, "queued", null, 0);
        logger.logInfo("QUEUE", "job_start", "jobId=" + jobId + " printerType=" + printerType);

        // Find device once at the beginning, not in the loop
        PrinterDevice device = printerRegistry.findByType(printerType);
        if (device == null) {
            String msg = "No device configured for type: " + printerType;
            logger.logError("QUEUE", "job_error", "jobId=" + jobId + " DEVICE_NOT_FOUND printerType=" + printerType);
            reportStatus(jobId, url, printerType, jobId, template, "error", msg, 0);
            promise.reject("DEVICE_NOT_FOUND", msg);
            return;
        }

        Throwable lastError = null;
        for (int attempt = 1; attempt <= 4; attempt++) {
            try {
                // Check if connection is valid (proactive health check)
                if (!isDeviceReady(device)) {
                    logger.logInfo("QUEUE", "job_reconnect", "jobId=" + jobId + " attempt=" + attempt +
                        " connection invalid, attempting reconnect");
                    if (!connector.reconnectDevice(device, true)) {
                        throw new Exception("Could not reconnect to printer");
                    }
                    logger.logInfo("QUEUE", "job_reconnect_success", "jobId=" + jobId);
                }

                // Per-image dedup — same pattern printBatch uses. Treat recently-
                // printed URLs as immediate success so retries don't re-send them.
                if (isRecentlyPrinted(url)) {
                    logger.logInfo("QUEUE", "duplicate_skip",
                        "jobId=" + jobId + " printerType=" + printerType + " url=" + url);
                    // Clearing the stash entry for this URL stops a later drain from reprinting a
                    // label the cache already shows as printed.
                    invalidateStash(printerType, jobId, url);
                    reportStatus(jobId, url, printerType, jobId, template, "success", null, attempt - 1);
                    promise.resolve(true);
                    return;
                }

                // Report "printing" state before dispatching so UI shows progress.
                reportStatus(jobId, url, printerType, jobId, template, "printing", null, attempt - 1);
                try {
                    dispatchPrint(url, printerType, migrated, labelSize, labelWidthMm, labelHeightMm, billWidthMm, true);
                } catch (LabelPrinter.PrintException pe) {
                    // Same as printBatch: a print error raised after sending is logged,
                    // and the label is counted as printed.
                    logger.logError("QUEUE", "verify_after_send_printed",
                        "jobId=" + jobId + " printerType=" + printerType + " error=" + pe.getMessage());
                    markRecentUrl(url);
                    // A PrintException counts as a sent label here too, so the stash entry is
                    // cleared and the promise resolves.
                    invalidateStash(printerType, jobId, url);
                    reportStatus(jobId, url, printerType, jobId, template, "success", null, attempt - 1);
                    promise.resolve(true);
                    return;
                }

                // Success. markRecentUrl so a follow-up enqueue hitting the same URL
                // within RECENT_WINDOW_MS is skipped as a duplicate.
                markRecentUrl(url);
                PrinterSession successSess = sessionRegistry.get(printerType);
                if (successSess != null) successSess.markActive();
                long duration = System.currentTimeMillis() - startTime;
                logger.logInfo("QUEUE", "job_success", "jobId=" + jobId +
                    " attempt=" + attempt + " duration=" + duration + "ms");
                reportStatus(jobId, url, printerType, jobId, template, "success", null, attempt - 1);
                // Purge any prior stash entry for this jobId so a later reconnect
                // doesn't re-print the label we just succeeded on.
                invalidateStash(printerType, jobId, url);
                promise.resolve(true);
                return;

            } catch (Exception e) {
                lastError = e;
                logger.logErrorWithThrowable("QUEUE", "job_attempt_failed", "jobId=" + jobId +
                    " attempt=" + attempt + " error=" + lastError.getMessage(), lastError);

                // Mark connection as broken
                device.setConnected(false);
                PrinterSession sess = sessionRegistry.get(printerType);
                if (sess != null) sess.setState(PrinterSession.ConnectionState.FAILED);

                // Attempts 1 to 3 report "retrying" and wait. The fourth failure goes straight to
                // the final error.
                if (attempt <= 3) {
                    // Emit "retrying" before sleeping so UI shows it up-front instead of
                    // waiting silently through the backoff.
                    reportStatus(jobId, url, printerType, jobId, template, "retrying", lastError.getMessage(), attempt);

                    // Retry 1..3 => backoff 1s, 2s, 4s capped at 8s
                    long backoff = Math.min(8000L, 1000L << (attempt - 1));
                    logger.logInfo("QUEUE", "job_retry_backoff", "jobId=" + jobId +
                        " nextAttempt=" + (attempt + 1) + " waitMs=" + backoff);

                    try {
                        Thread.sleep(backoff);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }

        // All retries failed.
        long duration = System.currentTimeMillis() - startTime;
        String errorMsg = lastError != null ? lastError.getMessage() : "Print failed after retries";
        logger.logError("QUEUE", "job_error", "jobId=" + jobId + " duration=" + duration + "ms allRetryFailed error=" + errorMsg);
        // The final error is reported with retry count 3, the number of retries the loop allows.
        reportStatus(jobId, url, printerType, jobId, template, "error", errorMsg, 3);
        promise.reject("PRINT_FAILED", errorMsg);
        FailureListener fl = failureListener;
        if (fl != null) fl.onFailure(printerType);
    }

    private boolean isDeviceReady(PrinterDevice device) {
        // Check if device is marked as connected
        if (!device.isConnected()) {
            return false;
        }

        // Check if connection exists and is open
        SessionChannel channel = device.getConnection();
        // A device can be flagged connected without a channel. Both the missing channel and a
        // closed one count as not ready.
        if (channel == null) {
            return false;
        }

        if (!channel.isConnected()) {
            return false;
        }

        // A Bluetooth link can go half-open while isConnected() stays true. If this BT
        // session has been idle longer than BT_IDLE_STALE_MS, force a fresh reconnect
        // before trusting it for the next print.
        // Only Bluetooth sessions get the idle check. USB, Ethernet and serial devices are treated
        // as ready as long as the channel is open.
        if (device.getConnectionType() == PrinterDevice.ConnectionType.BLUETOOTH) {
            PrinterSession sess = sessionRegistry.get(device.getType());
            if (sess != null) {
                long lastAct = sess.getLastActivity();
                // A last-activity value of 0 is not treated as stale. Only a session that has been
                // active at least once, and has then been idle for more than 90 s, forces a
                // reconnect.
                if (lastAct > 0 && System.currentTimeMillis() - lastAct > BT_IDLE_STALE_MS) {
                    logger.logInfo("QUEUE", "bt_idle_stale",
                        "printerType=" + device.getType() + " idleMs=" + (System.currentTimeMillis() - lastAct)
                        + " -> force fresh reconnect");
                    return false;
                }
            }
        }
        return true;
    }
}
