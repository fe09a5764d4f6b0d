/*
 * Keeps one OkHttp WebSocket to a print hub, authenticates on open with the token and bill topic,
 * sends heartbeats, and reconnects after a close or failure. Each incoming frame is parsed,
 * deduplicated by message id, gated on the configured hub codes and template map, and turned into
 * print items that go to the BatchDispatcher, and the hub is acknowledged once the batch
 * completes. Connection state is static and is changed only by tasks on one single-thread
 * executor. Every OkHttp and batch callback is posted back to that executor, and a generation
 * counter makes callbacks from a replaced socket do nothing. Without initialize, config is not
 * persisted, nothing is logged or reported, and nothing is dispatched.
 */
package app.printing;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a single WebSocket connection to the print hub, filters incoming print messages by
 * hub code and template, hands them to a {@link BatchDispatcher} and acknowledges them.
 *
 * Config is pushed in via {@link #updateConfig} and persisted through {@link PrinterSettings};
 * URL / token changes force a reconnect (re-auth required).
 */
public final class PrintSocketManager {

    /**
     * Sent as the topic in the auth frame, and an inbound frame is handled only when its
     * data.topic equals it.
     */
    private static final String BILL_TOPIC = "saas_print_bill";
    /**
     * Serves as both the initial delay and the fixed delay of the heartbeat, so the first ping
     * goes out 25 s after the socket opens.
     */
    private static final long PING_INTERVAL = 25000L;
    /**
     * If no frame of any kind has arrived for longer than this, the heartbeat cancels the socket
     * instead of pinging.
     */
    private static final long ZOMBIE_TIMEOUT_MILLIS = 60000L;
    /**
     * Reconnect delay; it is the same after every close or failure, with no growth between
     * attempts.
     */
    private static final long INITIAL_RECONNECT_DELAY = 1500L;
    /**
     * Longest message logChunked writes as a single logcat line; longer messages are split into
     * numbered pieces.
     */
    private static final int MAX_LOG_CHARS = 3500;

    // ---- config ----
    public static final class TemplateTarget {
        /**
         * Printer type and paper size that a template name maps to; the paper size is turned into
         * a LabelSize only when items are built.
         */
        private final String printerType;
        private final String paperSize;
        public TemplateTarget(String printerType, String paperSize) {
            this.printerType = printerType;
            this.paperSize = paperSize;
        }
        public String getPrinterType() { return printerType; }
        public String getPaperSize() { return paperSize; }

        /**
         * Value equality, so two template maps with equal targets compare equal inside
         * ConnectionConfig.equals.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TemplateTarget)) return false;
            TemplateTarget other = (TemplateTarget) o;
            return Objects.equals(printerType, other.printerType) && Objects.equals(paperSize, other.paperSize);
        }

        @Override
        public int hashCode() {
            return printerType.hashCode() * 31 + paperSize.hashCode();
        }

        @Override
        public String toString() {
            return "TemplateTarget(printerType=" + printerType + ", paperSize=" + paperSize + ")";
        }
    }

    /**
     * Holds the hub code set and template map by reference, so dispatchMessage sees whatever these
     * collections contain when each message arrives.
     */
    public static final class ConnectionConfig {
        private final String url;
        private final String token;
        private final Set<String> hubCodes;
        private final Map<String, TemplateTarget> templateMap;

        public ConnectionConfig(@NonNull String url,
                                @NonNull String token,
                                @NonNull Set<String> hubCodes,
                                @NonNull Map<String, TemplateTarget> templateMap) {
            this.url = url;
            this.token = token;
            this.hubCodes = hubCodes;
            this.templateMap = templateMap;
        }

        public String getUrl() { return url; }
        public String getToken() { return token; }
        public Set<String> getHubCodes() { return hubCodes; }
        public Map<String, TemplateTarget> getTemplateMap() { return templateMap; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ConnectionConfig)) return false;
            ConnectionConfig other = (ConnectionConfig) o;
            return Objects.equals(url, other.url)
                    && Objects.equals(token, other.token)
                    && Objects.equals(hubCodes, other.hubCodes)
                    && Objects.equals(templateMap, other.templateMap);
        }

        @Override
        public int hashCode() {
            return ((url.hashCode() * 31 + token.hashCode()) * 31 + hubCodes.hashCode()) * 31 + templateMap.hashCode();
        }

        @Override
        public String toString() {
            return "Config(url=" + url + ", token=" + token + ", hubCodes=" + hubCodes + ", templateMap=" + templateMap + ")";
        }
    }

    // ---- callbacks ----
    public interface BatchCallback {
        /**
         * May be called on any thread; the manager posts the result back to its executor before
         * acting on it.
         */
        void onComplete(boolean success, String error);
    }

    public interface BatchDispatcher {
        /**
         * orderId is the message's order_id, or its message id, or "unknown" when neither is
         * present.
         */
        void dispatch(String orderId, List<PrintJobService.PrintItem> items, BatchCallback callback);
    }

    public interface StatusListener {
        /**
         * States sent by this class are reconnecting, open, auth_sent, close and error; code is
         * set only for close, and reason for close and error.
         */
        void onStatus(String state, Integer code, String reason);
        /**
         * status is skip, approved, printed or failed; the counts are non-zero only on approved
         * and on the final printed or failed report.
         */
        void onItemResult(String orderId, String messageId, String status, String templateName, String reason,
                          int billCount, int labelCount);
    }

    // ---- singleton state ----
    public static final PrintSocketManager instance = new PrintSocketManager();

    /**
     * One thread runs every state change, socket callback, heartbeat and reconnect in turn, so the
     * static fields below need no locking; it is a daemon thread.
     */
    private static final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(PrintSocketManager::newThread);

    private static Context appContext;
    private static ConnectionConfig config;
    private static BatchDispatcher dispatcher;
    private static PrinterLogger logger;
    private static StatusListener listener;

    private static WebSocket webSocket;
    private static final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Incremented by both connect and disconnect; a socket callback acts only if the id captured
     * at its connect still equals this.
     */
    private static int generation = 0;
    private static ScheduledFuture<?> pingTask;
    private static ScheduledFuture<?> reconnectTask;
    /**
     * Insertion-ordered message ids already handled, capped at 500; it is cleared only by a
     * disconnect while no config is set.
     */
    private static final LinkedHashSet<String> seenMessageIds = new LinkedHashSet<>();
    /**
     * Time of the last inbound frame or connect/open event, read by the heartbeat's staleness
     * check.
     */
    private static long lastInboundMillis = 0L;
    /**
     * Last state passed to setStatus, re-sent to the listener when only hubs or templates change.
     */
    private static String lastStatus = "close";

    private PrintSocketManager() {}

    // ---- lifecycle ----

    /** Wires up the dispatcher, logger and status listener. */
    public static void initialize(@NonNull Context context,
                                  @NonNull BatchDispatcher batchDispatcher,
                                  @NonNull PrinterLogger printerLogger,
                                  @NonNull StatusListener statusListener) {
        // The application context is kept so the stored reference outlives any Activity passed in.
        appContext = context.getApplicationContext();
        dispatcher = batchDispatcher;
        logger = printerLogger;
        listener = statusListener;
    }

    /** Pushes a new config. A URL or token change reconnects; null disconnects. */
    public static void updateConfig(@Nullable ConnectionConfig newConfig) {
        // Posted to the executor so the config swap never interleaves with socket callbacks or a
        // message being dispatched.
        executor.execute(() -> applyConfig(newConfig));
    }

    private static void applyConfig(@Nullable ConnectionConfig newConfig) {
        // Config is swapped and persisted before the reconnect decision; persistence is skipped if
        // initialize has not yet supplied a context.
        ConnectionConfig old = config;
        config = newConfig;
        if (appContext != null) {
            if (newConfig == null) PrinterSettings.clearSocket(appContext);
            else PrinterSettings.saveSocket(appContext, newConfig);
        }

        if (newConfig == null) {
            instance.logInfo("configure", "null -> disconnect");
            instance.disconnect("logout");
            return;
        }

        // A first config (old is null) or any change of URL or token needs a new socket, because
        // the token is only sent in the auth frame on open.
        if (old == null || !Objects.equals(old.url, newConfig.url) || !Objects.equals(old.token, newConfig.token)) {
            instance.logInfo("configure", "credentials changed -> reconnect hubs=" + newConfig.hubCodes);
            instance.disconnect("reconfigure");
            instance.connect();
            return;
        }
        // Hub or template-map update only: re-emit the current status, no reconnect.
        instance.logInfo("configure", "swap hubs=" + newConfig.hubCodes + " templates=" + newConfig.templateMap.keySet());
        // The socket stays up; the new hub codes and templates apply to the next message, since
        // dispatchMessage reads config each time.
        instance.setStatus(lastStatus, null, null);
    }

    /** Public entry to force a reconnect cycle. */
    public static void requestReconnect() {
        // Always tears down and reconnects, even when connected; with no config, connect returns
        // at once and the socket stays down.
        executor.execute(() -> {
            instance.logInfo("reconnectNow", "manual");
            instance.disconnect("manual");
            instance.connect();
        });
    }

    // ---- connection ----

    private boolean isAppInBackground() {
        // getMyMemoryState fills in this process's importance; anything but foreground, including
        // visible or service, counts as background.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    private void connect() {
        ConnectionConfig cfg = config;
        if (cfg == null) return;
        // Callbacks carrying an older id belong to a superseded connection and are ignored.
        final int connectionId = ++generation;
        // Resets the staleness clock so the heartbeat does not judge the new socket by the old
        // socket's silence.
        lastInboundMillis = System.currentTimeMillis();
        logInfo("connect", "url=" + cfg.url);
        setStatus("reconnecting", null, null);

        Request request = new Request.Builder().url(cfg.url).build();
        // newWebSocket returns at once; the handshake finishes later and reports through the
        // listener.
        webSocket = httpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(@NonNull WebSocket ws, @NonNull Response response) {
                executor.execute(() -> {
                    // A socket that opens after being replaced is closed straight away rather than
                    // authenticated.
                    if (connectionId != generation) { try { ws.close(1000, "stale"); } catch (Throwable ignored) {} return; }
                    lastInboundMillis = System.currentTimeMillis();
                    logInfo("open", null);
                    setStatus("open", null, null);
                    // Reads config when the socket opens, so the token sent is the latest one even
                    // if it changed during the handshake.
                    ConnectionConfig current = config;
                    if (current == null) return;
                    String auth;
                    try {
                        auth = new JSONObject()
                                .put("access_token", current.token)
                                .put("topic", BILL_TOPIC)
                                .toString();
                    } catch (JSONException error) {
                        throw new RuntimeException(error);
                    }
                    ws.send(auth);
                    logInfo("auth_sent", null);
                    setStatus("auth_sent", null, null);
                    // The heartbeat starts only after auth is sent, so pings never go out before
                    // the auth frame.
                    startHeartbeat();
                });
            }
            @Override
            public void onMessage(@NonNull WebSocket ws, @NonNull String text) {
                executor.execute(() -> {
                    if (connectionId != generation) return;
                    handleFrame(text);
                });
            }
            @Override
            public void onClosing(@NonNull WebSocket ws, int code, @NonNull String reason) {
                executor.execute(() -> {
                    // disconnect bumps generation before closing, so a close this class asks for
                    // itself is ignored here and does not schedule a reconnect.
                    if (connectionId != generation) return;
                    logWarning("close", "code=" + code + " reason=" + reason);
                    setStatus("close", code, reason);
                    scheduleReconnect();
                });
            }
            @Override
            public void onFailure(@NonNull WebSocket ws, @NonNull Throwable t, @Nullable Response r) {
                executor.execute(() -> {
                    if (connectionId != generation) return;
                    logWarning("error", t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
                    setStatus("error", null, t.getMessage());
                    scheduleReconnect();
                });
            }
        });
    }

    private void disconnect(String reason) {
        // Stops the heartbeat and any pending reconnect so neither acts on the socket being torn
        // down.
        if (pingTask != null) { pingTask.cancel(false); pingTask = null; }
        if (reconnectTask != null) { reconnectTask.cancel(false); reconnectTask = null; }
        // Bumping the generation makes every later callback from the old socket do nothing.
        generation++;
        WebSocket ws = webSocket;
        if (ws != null) {
            // A clean 1000 close is tried first; if close throws, cancel drops the connection at
            // once.
            try { ws.close(1000, reason); }
            catch (Throwable ignored) { try { ws.cancel(); } catch (Throwable ignored2) {} }
        }
        webSocket = null;
        // Ids stay across reconnects so a message the hub resends after a reconnect is not printed
        // twice; they are dropped only when no config is set.
        if (config == null) seenMessageIds.clear();
    }

    private void scheduleReconnect() {
        if (pingTask != null) { pingTask.cancel(false); pingTask = null; }
        // Clearing the socket lets the scheduled task's webSocket check pass and makes later acks
        // and pings no-ops until reconnected.
        webSocket = null;
        if (config == null) return;
        // Only one reconnect is ever pending; a newer close or failure replaces the older timer.
        if (reconnectTask != null) reconnectTask.cancel(false);
        reconnectTask = executor.schedule(() -> {
            // The config may have been removed, or a connect may have run, during the 1.5 s wait;
            // both cases skip this attempt.
            if (config == null) return;
            if (webSocket != null) return;
            connect();
        }, INITIAL_RECONNECT_DELAY, TimeUnit.MILLISECONDS);
    }

    private void startHeartbeat() {
        if (pingTask != null) pingTask.cancel(false);
        // Example: with the last frame at t=0 and pings at 25 s and 50 s getting no reply, the
        // check at 75 s sees 75000 > 60000 and cancels.
        pingTask = executor.scheduleWithFixedDelay(() -> {
            try {
                WebSocket ws = webSocket;
                if (ws == null) return;
                // Any inbound frame, pongs included, resets lastInboundMillis in handleFrame, so a
                // live hub that answers pings never trips this.
                if (System.currentTimeMillis() - lastInboundMillis > ZOMBIE_TIMEOUT_MILLIS) {
                    logInfo("zombie", "no inbound >" + ZOMBIE_TIMEOUT_MILLIS + "ms - force close");
                    ws.cancel();
                    return;
                }
                ws.send("{\"type\":\"ping\"}");
            } catch (Throwable error) {
                logWarning("ping_failed", error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName());
            }
        }, PING_INTERVAL, PING_INTERVAL, TimeUnit.MILLISECONDS);
    }

    // ---- payload parsing ----

    private void handleFrame(String raw) {
        // Even a frame that is not JSON counts as proof the connection is alive.
        lastInboundMillis = System.currentTimeMillis();
        JSONObject frame;
        try { frame = new JSONObject(raw); } catch (Throwable error) { frame = null; }
        if (frame == null) { logChunked("frame_not_json", raw); return; }
        // Pong replies only refresh the staleness clock and are not logged.
        if ("pong".equals(frame.optString("type"))) return;

        logChunked("frame_raw", raw);

        // Every handled frame must carry a data object; frames without one are only logged with
        // their top-level keys.
        JSONObject data = frame.optJSONObject("data");
        if (data == null) {
            logChunked("frame_no_data", "keys=" + joinKeys(frame.keys()));
            return;
        }
        String topic = data.optString("topic");
        if (!BILL_TOPIC.equals(topic)) {
            logChunked("frame_topic_skip", "topic=" + topic + " expected=" + BILL_TOPIC + " order=" + data.optString("order_id"));
            return;
        }

        // The batched form carries a messages array, each element dispatched on its own; a missing
        // element id falls back to the envelope's message_id.
        JSONArray messages = data.optJSONArray("messages");
        if (messages != null) {
            int total = messages.length();
            for (int i = 0; i < total; i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message == null) continue;
                String messageId = optNonEmptyString(message, "message_id");
                if (messageId == null) messageId = optNonEmptyString(data, "message_id");
                if (messageId == null) messageId = "";
                // Each message has its own try, so one failure neither stops the rest nor affects
                // acks already sent; the error ack is sent only when an id exists.
                try { dispatchMessage(message, messageId); }
                catch (Throwable error) {
                    String orderId = message.optString("order_id");
                    logWarning("message_failed",
                            "order=" + orderId + " ack=" + messageId + " error="
                                    + (error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName()));
                    sendAck(messageId.isEmpty() ? null : messageId, "error");
                }
            }
        } else {
            // Without a messages array, the data object itself is treated as one message.
            String messageId = optNonEmptyString(data, "message_id");
            if (messageId == null) messageId = "";
            try { dispatchMessage(data, messageId); }
            catch (Throwable error) {
                String orderId = data.optString("order_id");
                logWarning("message_failed",
                        "order=" + orderId + " ack=" + messageId + " error="
                                + (error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName()));
                sendAck(messageId.isEmpty() ? null : messageId, "error");
            }
        }
    }

    /**
     * Returns null for a missing key, a JSON null, or an empty string; optString turns non-string
     * values into text, so 42 becomes "42".
     */
    private String optNonEmptyString(JSONObject object, String key) {
        if (!object.has(key) || object.isNull(key)) return null;
        String value = object.optString(key);
        return value.isEmpty() ? null : value;
    }

    /**
     * Consumes the iterator, so it is given a fresh keys() call each time.
     */
    private static String joinKeys(Iterator<String> keys) {
        List<String> names = new ArrayList<>();
        while (keys.hasNext()) names.add(keys.next());
        return TextUtils.join(",", names);
    }

    private void dispatchMessage(JSONObject msg, String rawMessageId) {
        ConnectionConfig cfg = config;
        if (cfg == null) return;
        // An empty id becomes null, which skips dedup and turns every sendAck for this message
        // into a no-op.
        String messageId = rawMessageId.isEmpty() ? null : rawMessageId;

        String orderId = optNonEmptyString(msg, "order_id");
        String hubCode = optNonEmptyString(msg, "hub_code");
        String billTemplate = optNonEmptyString(msg, "bill_template");
        String labelTemplate = optNonEmptyString(msg, "label_template");
        // Only the exact value "migrated" sets these flags; any other or missing value leaves them
        // false.
        boolean billMigrated = "migrated".equals(optNonEmptyString(msg, "bill_migration_state"));
        boolean labelMigrated = "migrated".equals(optNonEmptyString(msg, "label_migration_state"));
        // A width or height that is missing or not a number is passed on as 0.
        int billWidthMm = msg.optInt("bill_width_mm", 0);
        int labelWidthMm = msg.optInt("label_width_mm", 0);
        int labelHeightMm = msg.optInt("label_height_mm", 0);

        JSONArray urlsArr = msg.optJSONArray("urls");
        // Logged as -1 when the array is absent and 0 when it is present but empty.
        int urlsCount = urlsArr != null ? urlsArr.length() : -1;
        boolean hasBillUrl = optNonEmptyString(msg, "bill_url") != null;
        JSONArray labelUrlsArr = msg.optJSONArray("label_urls");
        int labelUrlsCount = labelUrlsArr != null ? labelUrlsArr.length() : -1;
        logInfo("msg_fields",
                "order=" + orderId + " ack=" + messageId
                        + " hub=" + hubCode
                        + " bill_template=" + billTemplate
                        + " label_template=" + labelTemplate
                        + " urls=" + urlsCount
                        + " bill_url=" + hasBillUrl
                        + " label_urls=" + labelUrlsCount
                        + " billMigrated=" + billMigrated
                        + " labelMigrated=" + labelMigrated
                        + " billWidthMm=" + billWidthMm
                        + " labelWidthMm=" + labelWidthMm
                        + " labelHeightMm=" + labelHeightMm
                        + " keys=" + joinKeys(msg.keys()));

        // Remember handled ids; past 500 the oldest one is dropped.
        if (messageId != null) {
            // The id is recorded before the hub gate, so a message skipped for its hub is also
            // treated as handled if it arrives again.
            if (!seenMessageIds.add(messageId)) {
                logInfo("dedup", "message_id=" + messageId + " already handled");
                return;
            }
            // Example: the 501st distinct id pushes the size to 501, and the oldest id in
            // insertion order is removed, leaving 500.
            if (seenMessageIds.size() > 500) {
                Iterator<String> iter = seenMessageIds.iterator();
                iter.next(); iter.remove();
            }
        }

        // A message for another hub is acked as processed, not error, and reported to the listener
        // as a skip with hub_mismatch.
        if (hubCode == null || !cfg.hubCodes.contains(hubCode)) {
            logInfo("gate_skip", "order=" + orderId + " hub=" + hubCode + " allowed=" + cfg.hubCodes);
            if (listener != null) listener.onItemResult(orderId, messageId, "skip", billTemplate != null ? billTemplate : labelTemplate, "hub_mismatch", 0, 0);
            sendAck(messageId, "processed");
            return;
        }

        List<PrintJobService.PrintItem> items = new ArrayList<>();
        // One-element arrays let these counts be filled in below and still be captured by the
        // completion callback.
        final int[] billPrintableCount = new int[1];
        final int[] labelPrintableCount = new int[1];

        List<String> allUrls = new ArrayList<>();
        // When a urls array is present, bill_url is ignored, even if the array is empty or holds
        // only nulls and empty strings.
        if (urlsArr != null) {
            for (int i = 0; i < urlsArr.length(); i++) {
                if (urlsArr.isNull(i)) continue;
                String item = urlsArr.optString(i);
                if (item != null && !item.isEmpty()) allUrls.add(item);
            }
        } else {
            String billUrl = optNonEmptyString(msg, "bill_url");
            if (billUrl != null) allUrls.add(billUrl);
        }
        // Bill URLs without a bill template are logged and dropped; label URLs may still print.
        if (!allUrls.isEmpty() && billTemplate == null) {
            logWarning("bill_urls_no_template", "order=" + orderId + " count=" + allUrls.size() + " urls=" + TextUtils.join(",", allUrls));
        }
        if (!allUrls.isEmpty() && billTemplate != null) {
            TemplateTarget target = cfg.templateMap.get(billTemplate);
            // An unmapped bill template is reported as a skip, but processing goes on, so labels
            // with a mapped template still print.
            if (target == null) {
                logWarning("template_unmapped", "order=" + orderId + " template=" + billTemplate + " configured=" + cfg.templateMap.keySet());
                if (listener != null) listener.onItemResult(orderId, messageId, "skip", billTemplate, "not_configured", 0, 0);
            } else {
                for (String url : allUrls) {
                    items.add(new PrintJobService.PrintItem(
                            url, target.getPrinterType(), LabelSize.fromName(target.getPaperSize()),
                            billMigrated, 0, 0, billWidthMm, billTemplate));
                }
                // Every collected bill URL became an item, so the bill count equals the URL count.
                billPrintableCount[0] = allUrls.size();
            }
        }

        if (labelUrlsArr != null && labelUrlsArr.length() > 0 && labelTemplate == null) {
            logWarning("label_urls_no_template", "order=" + orderId + " count=" + labelUrlsArr.length());
        }
        if (labelUrlsArr != null && labelUrlsArr.length() > 0 && labelTemplate != null) {
            TemplateTarget target = cfg.templateMap.get(labelTemplate);
            if (target == null) {
                logWarning("template_unmapped", "order=" + orderId + " template=" + labelTemplate + " configured=" + cfg.templateMap.keySet());
                if (listener != null) listener.onItemResult(orderId, messageId, "skip", labelTemplate, "not_configured", 0, 0);
            } else {
                // Items before this point are bill items; the difference below counts only the
                // label items added.
                int before = items.size();
                for (int i = 0; i < labelUrlsArr.length(); i++) {
                    if (labelUrlsArr.isNull(i)) continue;
                    String url = labelUrlsArr.optString(i);
                    if (url != null && !url.isEmpty()) {
                        items.add(new PrintJobService.PrintItem(
                                url, target.getPrinterType(), LabelSize.fromName(target.getPaperSize()),
                                labelMigrated, labelWidthMm, labelHeightMm, 0, labelTemplate));
                    }
                }
                int added = items.size() - before;
                labelPrintableCount[0] = added;
                // Example: three label_urls with one null and one empty string add one item, so
                // added is 1 and the mismatch is logged.
                if (added < labelUrlsArr.length()) {
                    logWarning("label_count_mismatch", "order=" + orderId + " label_urls=" + labelUrlsArr.length() + " printable=" + added);
                }
            }
        }

        // No printable items gets an error ack; empty_message is reported only when both templates
        // are missing, since an unmapped template was already reported as a skip above.
        if (items.isEmpty()) {
            logWarning("no_items", "order=" + orderId + " bill=" + billTemplate + " label=" + labelTemplate);
            if (billTemplate == null && labelTemplate == null && listener != null) {
                listener.onItemResult(orderId, messageId, "skip", null, "empty_message", 0, 0);
            }
            sendAck(messageId, "error");
            return;
        }

        logInfo("dispatch", "order=" + orderId + " items=" + items.size() + " templates=[" + (billTemplate != null ? billTemplate : "") + "," + (labelTemplate != null ? labelTemplate : "") + "]");
        if (listener != null) {
            // Approved is reported before printing starts, with the bill and label item counts
            // worked out above.
            listener.onItemResult(orderId, messageId, "approved", billTemplate != null ? billTemplate : labelTemplate, null, billPrintableCount[0], labelPrintableCount[0]);
        }
        if (dispatcher == null) return;
        // The batch is keyed by order id, then by message id, then by the literal "unknown".
        dispatcher.dispatch(orderId != null ? orderId : (messageId != null ? messageId : "unknown"), items, new BatchCallback() {
            @Override
            public void onComplete(boolean success, String error) {
                // The callback may arrive on any thread; posting to the executor keeps the
                // listener call and ack in step with socket state changes.
                executor.execute(() -> {
                    if (success) logInfo("batch_done", "order=" + orderId + " success=true");
                    else logWarning("batch_done", "order=" + orderId + " success=false" + (error != null ? " error=" + error : ""));
                    if (listener != null) {
                        listener.onItemResult(orderId, messageId, success ? "printed" : "failed",
                                billTemplate != null ? billTemplate : labelTemplate, error,
                                billPrintableCount[0], labelPrintableCount[0]);
                    }
                    // The ack goes over whichever socket is current at completion; if it is down,
                    // sendAck only logs with enqueued=null.
                    sendAck(messageId, success ? "processed" : "error");
                    // A failure shows a notification only when the app is not in the foreground,
                    // using a fixed fallback text when no error is given.
                    if (!success && isAppInBackground() && appContext != null) {
                        PrintFailureNotifier.show(appContext, orderId != null ? orderId : "?", error != null ? error : "In th\u1ea5t b\u1ea1i");
                    }
                });
            }
        });
    }

    // ---- ack + status emit ----

    private void sendAck(String messageId, String status) {
        // Messages without an id are never acknowledged.
        if (messageId == null) return;
        // Timestamp is ISO-8601 UTC with milliseconds; the format is built per call because
        // SimpleDateFormat is not thread-safe.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = format.format(new Date());
        WebSocket ws = webSocket;
        Boolean sent;
        try {
            // sent is null when no socket exists and false when OkHttp will not queue the frame,
            // for example while the socket is closing.
            sent = (ws != null)
                    ? ws.send(new JSONObject()
                    .put("message_id", messageId)
                    .put("status", status)
                    .put("timestamp", timestamp)
                    .toString())
                    : null;
        } catch (JSONException error) {
            throw new RuntimeException(error);
        }
        logChunked("ack_sent", "message_id=" + messageId + " status=" + status + " enqueued=" + sent);
    }

    private void setStatus(String state, Integer code, String reason) {
        // Recorded before notifying, so applyConfig can re-send the latest state later.
        lastStatus = state;
        if (listener != null) listener.onStatus(state, code, reason);
    }

    // ---- logging ----

    private void logInfo(String event, String message) {
        if (logger != null) logger.logInfo("SOCKET", event, message);
    }

    private void logWarning(String event, String message) {
        // Warnings go to the logger's error channel under the same SOCKET tag.
        if (logger != null) logger.logError("SOCKET", event, message);
    }

    /**
     * Writes straight to logcat, bypassing PrinterLogger, and splits long text because logcat cuts
     * off very long lines.
     */
    private void logChunked(String event, String message) {
        if (message.length() <= MAX_LOG_CHARS) { Log.i("NexPOSWS", event + " \u00b7 " + message); return; }
        // Ceiling division; example: 8000 chars gives (8000 + 3499) / 3500 = 3 pieces of 3500,
        // 3500 and 1000.
        int totalChunks = (message.length() + MAX_LOG_CHARS - 1) / MAX_LOG_CHARS;
        int index = 0;
        for (int start = 0; start < message.length(); start += MAX_LOG_CHARS) {
            int end = Math.min(start + MAX_LOG_CHARS, message.length());
            String chunk = message.substring(start, end);
            index++;
            Log.i("NexPOSWS", event + " [" + index + "/" + totalChunks + "] \u00b7 " + chunk);
        }
    }

    private static Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "PrintSocket");
        // Daemon, so the executor thread never keeps the process alive on its own.
        thread.setDaemon(true);
        return thread;
    }
}
