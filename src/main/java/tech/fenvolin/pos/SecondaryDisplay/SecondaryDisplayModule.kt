/*
 * Exposes a React Native module that finds a non-default Android display, shows one
 * SecondaryPresentation on it, and sends JS events when displays are added or removed. start
 * registers a DisplayListener and opens the presentation; stop and invalidate unregister it and
 * dismiss the presentation. The presentation and listener fields are shared state, and every
 * method reads or writes them only inside blocks run on the main looper. The rest of the class is
 * a read-only diagnostics pass that gathers device, display, battery, configuration and
 * system-feature data into one map and also writes it to logcat.
 */
package tech.fenvolin.pos.SecondaryDisplay

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.FeatureInfo
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.Display
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import presentation.SecondaryPresentation

/**
 * Native bridge to the secondary display.
 *
 * Native detection + a Presentation on the secondary screen + RN events for hot-plug.
 *
 * All Display work must happen on the main thread; every method posts to mainHandler.
 */
class SecondaryDisplayModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Bound to the main looper. Every access to presentation and listener happens in a block
     * posted here or in a listener callback delivered here, so the two fields are only touched
     * from one thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null while a presentation exists. openPresentation refuses to make a second one, so at
     * most one is held at a time, and dismissPresentation resets it to null.
     */
    private var presentation: SecondaryPresentation? = null
    /**
     * Non-null exactly while a listener is registered with DisplayManager.
     * registerListenerIfNeeded checks it to avoid a second registration, and stop and invalidate
     * clear it after unregistering.
     */
    private var listener: DisplayManager.DisplayListener? = null

    override fun getName(): String = NAME

    /**
     * Sends a payload of the form { displayId } to JS. When no React instance is active, for
     * example during teardown, the event is dropped without error.
     */
    private fun emit(eventName: String, displayId: Int) {
        val params = Arguments.createMap().apply { putInt("displayId", displayId) }
        if (reactContext.hasActiveReactInstance()) {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
        }
    }

    /** The first attached non-default display (the secondary screen), or null. */
    private fun firstExternalDisplay(dm: DisplayManager): Display? =
        dm.displays.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }

    /**
     * Does nothing if a presentation already exists, so a display added later does not replace the
     * current one. The field is set only after show() returns, so if show throws, the field stays
     * null and the exception reaches the caller's catch.
     */
    private fun openPresentation(display: Display) {
        if (presentation != null) return
        val p = SecondaryPresentation(reactContext, display)
        p.show()
        presentation = p
    }

    /**
     * Can be repeated: with no presentation it only writes null again.
     */
    private fun dismissPresentation() {
        presentation?.dismiss()
        presentation = null
    }

    /**
     * Called on each start. The guard makes repeated start calls reuse the existing listener
     * instead of stacking callbacks.
     */
    private fun registerListenerIfNeeded(dm: DisplayManager) {
        if (listener != null) return
        val l = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {
                // The listener is registered with mainHandler, so this callback already runs on
                // the main looper. Posting again runs the work as a later message on that same
                // thread.
                mainHandler.post {
                    // By the time the posted block runs, the display may be gone and getDisplay
                    // returns null; in that case nothing is opened or emitted.
                    val d = dm.getDisplay(displayId) ?: return@post
                    if (d.displayId == Display.DEFAULT_DISPLAY) return@post
                    // Only the first external display to arrive gets the presentation. A second
                    // one added while it is shown still produces an attached event, but nothing is
                    // opened on it.
                    if (presentation == null) openPresentation(d)
                    emit(EVT_ATTACHED, displayId)
                }
            }

            override fun onDisplayRemoved(displayId: Int) {
                mainHandler.post {
                    // Only removing the display the presentation is shown on closes it; every
                    // removal emits the detached event with its id.
                    if (presentation?.display?.displayId == displayId) dismissPresentation()
                    emit(EVT_DETACHED, displayId)
                }
            }

            // Changes to a display, such as resolution or state, are ignored; the presentation is
            // neither reopened nor resized here.
            override fun onDisplayChanged(displayId: Int) {}
        }
        dm.registerDisplayListener(l, mainHandler)
        listener = l
    }

    /**
     * Start watching for the attached secondary screen and show the presentation
     * on it. Resolves with { attached, displayId }.
     */
    @ReactMethod
    fun start(promise: Promise) {
        // The promise is settled inside the posted block, so JS waits until the main thread has
        // done the lookup and opened the presentation.
        mainHandler.post {
            try {
                val dm = reactContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                val display = firstExternalDisplay(dm)
                // Registration happens whether or not a display was found, so a screen plugged in
                // later still triggers openPresentation through onDisplayAdded.
                registerListenerIfNeeded(dm)

                if (display != null) {
                    // If a presentation is already open, this is a no-op. The result then reports
                    // the display found by firstExternalDisplay, not necessarily the one the
                    // presentation is on.
                    openPresentation(display)
                    val result = Arguments.createMap().apply {
                        putBoolean("attached", true)
                        putInt("displayId", display.displayId)
                    }
                    promise.resolve(result)
                } else {
                    val result = Arguments.createMap().apply {
                        putBoolean("attached", false)
                        // putNull keeps the key present, so JS reads displayId as null rather than
                        // undefined.
                        putNull("displayId")
                    }
                    promise.resolve(result)
                }
            } catch (e: Exception) {
                // When the exception has no message, the exception's simple class name is used as
                // the reject message.
                promise.reject("E_SECONDARY_START", e.message ?: e.javaClass.simpleName, e)
            }
        }
    }

    /** Stop listening and dismiss the presentation. */
    @ReactMethod
    fun stop(promise: Promise) {
        // Can be called without a prior start: with no listener and no presentation, it just
        // resolves null.
        mainHandler.post {
            try {
                listener?.let {
                    val dm = reactContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                    dm.unregisterDisplayListener(it)
                    // Cleared only after a successful unregister, so a later start registers a
                    // fresh listener.
                    listener = null
                }
                dismissPresentation()
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("E_SECONDARY_STOP", e.message ?: e.javaClass.simpleName, e)
            }
        }
    }

    /** The React instance is going away: stop listening and dismiss the presentation, as stop does. */
    override fun invalidate() {
        // The teardown below is posted, so it runs after invalidate returns. It does the same
        // unregister and dismiss as stop, but with no promise to settle.
        super.invalidate()
        mainHandler.post {
            listener?.let {
                val dm = reactContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                dm.unregisterDisplayListener(it)
                listener = null
            }
            dismissPresentation()
        }
    }

    /** Whether the secondary presentation is currently shown. Resolves Boolean. */
    @ReactMethod
    fun isAttached(promise: Promise) {
        mainHandler.post {
            // Checks isShowing rather than only non-null: no presentation gives false, and a held
            // but hidden one also gives false.
            promise.resolve(presentation?.isShowing == true)
        }
    }

    /**
     * Discovery info about the attached secondary display. Resolves
     * { attached, displayId, widthPx, heightPx, densityDpi, name }.
     *
     * Read-only: reports what DisplayManager sees.
     */
    @ReactMethod
    fun getDisplayInfo(promise: Promise) {
        // Looks up the display independently of the presentation field, using the same
        // first-non-default rule as start. It does not open or close anything.
        mainHandler.post {
            try {
                val dm = reactContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                val display = firstExternalDisplay(dm)
                val result = Arguments.createMap()
                if (display != null) {
                    val metrics = android.util.DisplayMetrics()
                    @Suppress("DEPRECATION")
                    display.getRealMetrics(metrics)
                    result.putBoolean("attached", true)
                    result.putInt("displayId", display.displayId)
                    result.putInt("widthPx", metrics.widthPixels)
                    result.putInt("heightPx", metrics.heightPixels)
                    result.putInt("densityDpi", metrics.densityDpi)
                    result.putString("name", display.name)
                } else {
                    // Every key is written even when nothing is attached, as null, so JS sees the
                    // same object shape in both cases.
                    result.putBoolean("attached", false)
                    result.putNull("displayId")
                    result.putNull("widthPx")
                    result.putNull("heightPx")
                    result.putNull("densityDpi")
                    result.putNull("name")
                }
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("E_SECONDARY_INFO", e.message ?: e.javaClass.simpleName, e)
            }
        }
    }

    // ---------------------------------------------------------------------
    // Diagnostics. All read-only; tagged for logcat filtering "SecondaryDisplayDiag".
    // ---------------------------------------------------------------------

    /**
     * Full signal run, resolves one map with sections: device / detection /
     * displays / battery / modes / matched system features.
     */
    @ReactMethod
    fun getDiagnostics(promise: Promise) {
        mainHandler.post {
            try {
                // collectDiagnostics runs synchronously on the main thread. Any exception it does
                // not handle itself is logged under DIAG_TAG and turned into a rejection.
                promise.resolve(collectDiagnostics())
            } catch (e: Exception) {
                Log.e(DIAG_TAG, "getDiagnostics failed", e)
                promise.reject("E_SECONDARY_DIAG", e.message ?: e.javaClass.simpleName, e)
            }
        }
    }

    /**
     * Reads both display lists once and uses those same arrays for the map and for logDiagnostics,
     * so the logcat output matches what JS receives. The battery, modes and feature sections catch
     * their own errors, so one failing section does not reject the whole call.
     */
    private fun collectDiagnostics(): WritableMap {
        val dm = reactContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val all = dm.displays
        // This category filter returns only the displays the system marks as suitable for
        // presentations. It can therefore differ from the unfiltered list in all.
        val pres = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)

        // (a) the CURRENT detection logic, identical to firstExternalDisplay():
        //     first display whose id != DEFAULT_DISPLAY.
        val strict = all.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
        // (b) first non-default display of the PRESENTATION category.
        val proposed = pres.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }

        val result = Arguments.createMap()

        // --- device ---
        result.putMap("device", deviceInfo())

        // --- detection ---
        val detection = Arguments.createMap().apply {
            putInt("displayCountAll", all.size)
            putInt("displayCountPresentation", pres.size)
            // The two booleans compare the two selection rules. For example, if only the category
            // query finds a non-default display, the first is false and the second is true.
            putBoolean("supportedByCurrentLogic", strict != null)
            putBoolean("supportedViaPresentationCategory", proposed != null)
            // Only the unfiltered rule's choice is reported as the selection, because that is the
            // rule start and getDisplayInfo use.
            if (strict != null) putInt("selectedDisplayId", strict.displayId) else putNull("selectedDisplayId")
            putBoolean("presentationShowing", presentation?.isShowing == true)
        }
        result.putMap("detection", detection)

        // --- displays ---
        result.putArray("displaysAll", displaysToArray(all))
        // A display that appears in both lists is serialized twice, once in each array.
        result.putArray("displaysPresentation", displaysToArray(pres))

        // --- battery ---
        result.putMap("battery", batteryInfo())

        // --- modes ---
        result.putMap("modes", modesInfo())

        // --- sunmi-related system features ---
        result.putArray("systemFeaturesMatched", matchedSystemFeatures())

        // Logging happens after the map is fully built, so it runs only when no section threw.
        logDiagnostics(all, pres, strict, proposed)
        return result
    }

    /**
     * Copies static Build fields; these do not change while the process runs.
     */
    private fun deviceInfo(): WritableMap = Arguments.createMap().apply {
        putString("manufacturer", Build.MANUFACTURER)
        putString("brand", Build.BRAND)
        putString("model", Build.MODEL)
        putString("device", Build.DEVICE)
        putString("product", Build.PRODUCT)
        putString("hardware", Build.HARDWARE)
        putString("buildDisplay", Build.DISPLAY)
        putString("fingerprint", Build.FINGERPRINT)
        putInt("sdkInt", Build.VERSION.SDK_INT)
        putString("release", Build.VERSION.RELEASE)
    }

    private fun displaysToArray(displays: Array<Display>): WritableArray {
        val arr = Arguments.createArray()
        // Keeps the order in which DisplayManager returned the displays.
        for (d in displays) arr.pushMap(displayToMap(d))
        return arr
    }

    /**
     * Collects one display's identity, state, flags, reflected type and owner, real metrics,
     * current mode and every supported mode. The state and flags are stored both as raw ints and
     * as readable text.
     */
    private fun displayToMap(d: Display): WritableMap {
        val m = Arguments.createMap()
        m.putInt("displayId", d.displayId)
        m.putString("name", d.name)
        m.putBoolean("isDefault", d.displayId == Display.DEFAULT_DISPLAY)
        m.putBoolean("isValid", d.isValid)
        m.putInt("state", d.state)
        m.putString("stateText", displayStateText(d.state))
        m.putInt("rotation", d.rotation)
        m.putInt("flags", d.flags)
        m.putString("flagsText", displayFlagsText(d.flags))
        m.putString("type", displayTypeText(d))
        // Can be null when reflection fails or the method returns a non-String; putString then
        // stores a JS null.
        m.putString("ownerPackage", displayOwnerPackage(d))

        val metrics = android.util.DisplayMetrics()
        @Suppress("DEPRECATION")
        d.getRealMetrics(metrics)
        m.putInt("widthPx", metrics.widthPixels)
        m.putInt("heightPx", metrics.heightPixels)
        m.putInt("densityDpi", metrics.densityDpi)

        // current mode + all supported modes
        @Suppress("DEPRECATION")
        d.mode?.let { mode ->
            val cur = Arguments.createMap()
            cur.putInt("modeId", mode.modeId)
            cur.putInt("physicalWidth", mode.physicalWidth)
            cur.putInt("physicalHeight", mode.physicalHeight)
            // Mode refresh rates are floats; they are widened to double because WritableMap has no
            // float setter.
            cur.putDouble("refreshRate", mode.refreshRate.toDouble())
            m.putMap("currentMode", cur)
        }
        val modes = Arguments.createArray()
        @Suppress("DEPRECATION")
        for (mode in d.supportedModes) {
            val mm = Arguments.createMap()
            mm.putInt("modeId", mode.modeId)
            mm.putInt("physicalWidth", mode.physicalWidth)
            mm.putInt("physicalHeight", mode.physicalHeight)
            mm.putDouble("refreshRate", mode.refreshRate.toDouble())
            modes.pushMap(mm)
        }
        m.putArray("supportedModes", modes)
        return m
    }

    /**
     * An unlisted state value keeps its number in the text. For example, 42 gives "UNKNOWN(42)".
     */
    private fun displayStateText(state: Int): String = when (state) {
        Display.STATE_OFF -> "OFF"
        Display.STATE_ON -> "ON"
        Display.STATE_DOZE -> "DOZE"
        Display.STATE_DOZE_SUSPEND -> "DOZE_SUSPEND"
        @Suppress("DEPRECATION")
        Display.STATE_VR -> "VR"
        Display.STATE_ON_SUSPEND -> "ON_SUSPEND"
        else -> "UNKNOWN($state)"
    }

    private fun displayFlagsText(flags: Int): String {
        val parts = ArrayList<String>()
        // Tests each bit separately in a fixed order, so the text order does not depend on bit
        // positions. Bits not listed here are left out of the text, but they stay in the raw flags
        // value.
        if (flags and Display.FLAG_PRESENTATION != 0) parts.add("PRESENTATION")
        if (flags and Display.FLAG_PRIVATE != 0) parts.add("PRIVATE")
        if (flags and Display.FLAG_SECURE != 0) parts.add("SECURE")
        if (flags and Display.FLAG_SUPPORTS_PROTECTED_BUFFERS != 0) parts.add("PROTECTED_BUFFERS")
        if (flags and Display.FLAG_ROUND != 0) parts.add("ROUND")
        // Example: flags 0x18 (PRESENTATION and ROUND bits as tested above) gives
        // "PRESENTATION|ROUND"; no matched bits gives "none".
        return if (parts.isEmpty()) "none" else parts.joinToString("|")
    }

    /** Display.getType() is not public API; read it via reflection. */
    private fun displayTypeText(d: Display): String = try {
        // A failed lookup, a failed invoke or a failed Int cast is caught as Throwable and becomes
        // reflect_failed with the exception class name. An unlisted code such as 7 gives "TYPE_7".
        val m = Display::class.java.getMethod("getType")
        when (val t = m.invoke(d) as Int) {
            0 -> "UNKNOWN"
            1 -> "INTERNAL"
            2 -> "EXTERNAL/HDMI"
            3 -> "WIFI"
            4 -> "OVERLAY"
            5 -> "VIRTUAL"
            else -> "TYPE_$t"
        }
    } catch (e: Throwable) {
        "reflect_failed(${e.javaClass.simpleName})"
    }

    /** Display.getOwnerPackageName() via reflection, null if unavailable. */
    private fun displayOwnerPackage(d: Display): String? = try {
        val m = Display::class.java.getMethod("getOwnerPackageName")
        // The safe cast turns a null or non-String result into null instead of throwing.
        m.invoke(d) as? String
    } catch (e: Throwable) {
        null
    }

    /**
     * Builds the battery section. When a step throws, the map still keeps every field already
     * written, plus an error key.
     */
    private fun batteryInfo(): WritableMap {
        val m = Arguments.createMap()
        try {
            val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // With a null receiver, registerReceiver registers nothing and just returns the last
            // sticky battery broadcast. That broadcast can be null, which yields a map holding
            // only the error key.
            val intent = reactContext.registerReceiver(null, filter)
                ?: return m.apply { putString("error", "no_battery_sticky_intent") }

            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Integer percent with truncation. For example, level 45 and scale 100 give 45, level
            // 150 and scale 200 give 75, and level 2 and scale 3 give 66. A missing level or a
            // non-positive scale gives -1.
            val levelPct = if (level >= 0 && scale > 0) (level * 100) / scale else -1
            m.putInt("levelPercent", levelPct)
            m.putInt("levelRaw", level)
            m.putInt("scale", scale)

            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            m.putString("status", batteryStatusText(status))
            // Full counts as charging, so a device on the charger at 100% reports true.
            m.putBoolean(
                "isCharging",
                status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL
            )

            val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            m.putString("plugged", batteryPluggedText(plugged))

            val health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)
            m.putString("health", batteryHealthText(health))

            m.putBoolean("present", intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false))
            m.putString("technology", intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY))

            // Int.MIN_VALUE stands for a missing extra. temperatureTenthC is always written,
            // holding that sentinel when absent, while temperatureC is written only when a reading
            // exists. For example, 315 gives 31.5.
            val tempRaw = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            m.putInt("temperatureTenthC", tempRaw) // tenths of a degree C
            if (tempRaw != Int.MIN_VALUE) m.putDouble("temperatureC", tempRaw / 10.0)

            m.putInt("voltageMv", intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1))

            // Capacity via the BatteryManager property, if the service is available
            val bm = reactContext.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            bm?.let {
                m.putInt("capacityProperty", it.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
            }
        } catch (e: Exception) {
            m.putString("error", e.message ?: e.javaClass.simpleName)
        }
        return m
    }

    private fun batteryStatusText(status: Int): String = when (status) {
        BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
        BatteryManager.BATTERY_STATUS_DISCHARGING -> "discharging"
        BatteryManager.BATTERY_STATUS_FULL -> "full"
        BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "not_charging"
        else -> "unknown"
    }

    /**
     * A missing extra arrives as -1 and falls through to "plugged(-1)". A combined or unlisted
     * value keeps its number in the same way.
     */
    private fun batteryPluggedText(plugged: Int): String = when (plugged) {
        BatteryManager.BATTERY_PLUGGED_AC -> "AC"
        BatteryManager.BATTERY_PLUGGED_USB -> "USB"
        BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
        0 -> "unplugged"
        else -> "plugged($plugged)"
    }

    private fun batteryHealthText(health: Int): String = when (health) {
        BatteryManager.BATTERY_HEALTH_GOOD -> "good"
        BatteryManager.BATTERY_HEALTH_OVERHEAT -> "overheat"
        BatteryManager.BATTERY_HEALTH_DEAD -> "dead"
        BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "over_voltage"
        BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "failure"
        BatteryManager.BATTERY_HEALTH_COLD -> "cold"
        else -> "unknown"
    }

    /**
     * Builds the modes section from the app resources' Configuration plus PowerManager state.
     */
    private fun modesInfo(): WritableMap {
        val m = Arguments.createMap()
        val cfg = reactContext.resources.configuration

        // UI mode type + night mode
        val uiType = cfg.uiMode and Configuration.UI_MODE_TYPE_MASK
        m.putString("uiModeType", uiModeTypeText(uiType))
        val night = cfg.uiMode and Configuration.UI_MODE_NIGHT_MASK
        m.putString(
            "nightMode",
            when (night) {
                Configuration.UI_MODE_NIGHT_YES -> "night"
                Configuration.UI_MODE_NIGHT_NO -> "day"
                else -> "undefined"
            }
        )

        m.putString(
            "orientation",
            when (cfg.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> "landscape"
                Configuration.ORIENTATION_PORTRAIT -> "portrait"
                else -> "undefined"
            }
        )
        m.putInt("densityDpi", cfg.densityDpi)
        // The scale is stored as an int percent, truncated toward zero. For example, 1.0 gives 100
        // and 1.5 gives 150.
        m.putInt("fontScaleX100", (cfg.fontScale * 100).toInt())

        // Power / interaction modes
        try {
            val pm = reactContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            m.putBoolean("powerSaveMode", pm.isPowerSaveMode)
            m.putBoolean("interactive", pm.isInteractive)
            m.putBoolean("ignoringBatteryOptimizations", pm.isIgnoringBatteryOptimizations(reactContext.packageName))
        } catch (e: Exception) {
            m.putString("powerError", e.message ?: e.javaClass.simpleName)
        }

        return m
    }

    private fun uiModeTypeText(uiType: Int): String = when (uiType) {
        Configuration.UI_MODE_TYPE_NORMAL -> "normal"
        Configuration.UI_MODE_TYPE_DESK -> "desk"
        Configuration.UI_MODE_TYPE_CAR -> "car"
        Configuration.UI_MODE_TYPE_TELEVISION -> "television"
        Configuration.UI_MODE_TYPE_APPLIANCE -> "appliance"
        Configuration.UI_MODE_TYPE_WATCH -> "watch"
        Configuration.UI_MODE_TYPE_VR_HEADSET -> "vr_headset"
        else -> "undefined($uiType)"
    }

    /** Sunmi / dual-screen / display-related PackageManager system features. */
    private fun matchedSystemFeatures(): WritableArray {
        val arr = Arguments.createArray()
        try {
            val needles = listOf("sunmi", "display", "dual", "second", "present", "hdmi", "lcd", "screen")
            val pm = reactContext.packageManager
            val features: Array<FeatureInfo> = pm.systemAvailableFeatures
            for (f in features) {
                // Features with no name are skipped.
                val name = f.name ?: continue
                val lower = name.lowercase()
                if (needles.any { lower.contains(it) }) arr.pushString(name)
            }
        } catch (e: Exception) {
            arr.pushString("error:${e.message ?: e.javaClass.simpleName}")
        }
        return arr
    }

    /**
     * Mirrors the diagnostics map in logcat: a header, the device line, one line per display in
     * each list, the detection summary, then battery and modes.
     */
    private fun logDiagnostics(
        all: Array<Display>,
        pres: Array<Display>,
        strict: Display?,
        proposed: Display?
    ) {
        Log.i(DIAG_TAG, "==== SECONDARY DISPLAY DIAGNOSTICS ====")
        Log.i(
            DIAG_TAG,
            "device: ${Build.MANUFACTURER} ${Build.MODEL} (device=${Build.DEVICE}, hw=${Build.HARDWARE}) " +
                "sdk=${Build.VERSION.SDK_INT} rel=${Build.VERSION.RELEASE}"
        )
        Log.i(DIAG_TAG, "getDisplays() count=${all.size} | DISPLAY_CATEGORY_PRESENTATION count=${pres.size}")
        for (d in all) Log.i(DIAG_TAG, "  [all]  ${displayLogLine(d)}")
        for (d in pres) Log.i(DIAG_TAG, "  [pres] ${displayLogLine(d)}")

        Log.i(
            DIAG_TAG,
            "detection: " +
                "supportedByCurrentLogic=${strict != null} (id=${strict?.displayId}) " +
                "supportedViaPresentation=${proposed != null} (id=${proposed?.displayId}) " +
                "presentationShowing=${presentation?.isShowing == true}"
        )
        // Warns only when the category query finds a non-default display and the unfiltered query
        // finds none.
        if (strict == null && proposed != null) {
            Log.w(DIAG_TAG, "MISMATCH: secondary screen visible ONLY via DISPLAY_CATEGORY_PRESENTATION — current getDisplays() detection misses it.")
        }

        logBattery()
        logModes()
        Log.i(DIAG_TAG, "==== END DIAGNOSTICS ====")
    }

    /**
     * Produces a single-line summary of one display, reusing the same text helpers as
     * displayToMap.
     */
    private fun displayLogLine(d: Display): String {
        val metrics = android.util.DisplayMetrics()
        @Suppress("DEPRECATION")
        d.getRealMetrics(metrics)
        return "id=${d.displayId} name='${d.name}' default=${d.displayId == Display.DEFAULT_DISPLAY} " +
            "valid=${d.isValid} state=${displayStateText(d.state)} " +
            "type=${displayTypeText(d)} flags=[${displayFlagsText(d.flags)}] owner=${displayOwnerPackage(d)} " +
            "${metrics.widthPixels}x${metrics.heightPixels}@${metrics.densityDpi}dpi"
    }

    /**
     * Reads the sticky battery intent again instead of reusing batteryInfo's map. When it is null,
     * nothing is logged, and an exception is logged as a warning.
     */
    private fun logBattery() {
        try {
            val intent = reactContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val pct = if (level >= 0 && scale > 0) (level * 100) / scale else -1
            val status = batteryStatusText(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1))
            val plugged = batteryPluggedText(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1))
            val tempRaw = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            // An absent temperature is logged as "?", and a present one in degrees, for example
            // 315 as 31.5.
            val temp = if (tempRaw != Int.MIN_VALUE) "${tempRaw / 10.0}" else "?"
            val volt = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
            Log.i(DIAG_TAG, "battery(PIN): level=$pct% status=$status plugged=$plugged temp=${temp}C voltage=${volt}mV")
        } catch (e: Exception) {
            Log.w(DIAG_TAG, "battery read failed: ${e.message}")
        }
    }

    private fun logModes() {
        val cfg = reactContext.resources.configuration
        val uiType = uiModeTypeText(cfg.uiMode and Configuration.UI_MODE_TYPE_MASK)
        val night = when (cfg.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> "night"
            Configuration.UI_MODE_NIGHT_NO -> "day"
            else -> "undefined"
        }
        // Stays "?" when the PowerManager lookup throws, because that exception is swallowed.
        var powerSave = "?"
        try {
            val pm = reactContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            powerSave = pm.isPowerSaveMode.toString()
        } catch (_: Exception) {}
        Log.i(
            DIAG_TAG,
            "modes: uiModeType=$uiType night=$night orientation=${cfg.orientation} " +
                "densityDpi=${cfg.densityDpi} fontScale=${cfg.fontScale} powerSave=$powerSave"
        )
    }

    /**
     * NAME is the module name JS uses to look up this module. The event names must match the
     * strings JS subscribes to, and DIAG_TAG is the logcat tag for filtering diagnostics.
     */
    companion object {
        const val NAME = "SecondaryDisplay"
        private const val EVT_ATTACHED = "SecondaryDisplayAttached"
        private const val EVT_DETACHED = "SecondaryDisplayDetached"
        private const val DIAG_TAG = "SecondaryDisplayDiag"
    }
}
