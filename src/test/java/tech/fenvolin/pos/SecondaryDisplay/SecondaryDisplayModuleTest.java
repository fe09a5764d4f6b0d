/*
 * Tests SecondaryDisplayModule, taken from AppPackage, on Robolectric: displays are added and
 * removed through ShadowDisplayManager, and module methods are called through Calls.call, which
 * waits for their promise. Each test gets a fresh context and module from setUp, and emitted
 * events are kept as "name displayId" strings so whole event sequences can be compared. The tests
 * cover start with and without a second display, detaching, stop and invalidate ending the
 * listening, stop before start, and the diagnostics map.
 */
package tech.fenvolin.pos.SecondaryDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.util.ArrayList;
import java.util.List;

import tech.fenvolin.pos.AppPackage;
import tech.fenvolin.pos.Calls;

@RunWith(RobolectricTestRunner.class)
public class SecondaryDisplayModuleTest {
    /**
     * Filled by the context's emitter; the emitter reads displayId as an int, so an event without
     * one would throw there.
     */
    private final List<String> events = new ArrayList<>();
    private SecondaryDisplayModule module;

    @Before
    public void setUp() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.setEventEmitter((name, data) -> events.add(name + " " + ((ReadableMap) data).getInt("displayId")));
        // The module is fetched by name from the package, the way the host example builds its
        // modules.
        module = (SecondaryDisplayModule) new AppPackage().getModule("SecondaryDisplay", context);
    }

    @Test
    public void startWithDisplayShowsPresentationAndRemovalDetaches() {
        // The assertions below expect widthPx and heightPx equal to the dp numbers in this
        // qualifier.
        int id = ShadowDisplayManager.addDisplay("w1280dp-h800dp");
        ReadableMap started = (ReadableMap) Calls.call(module::start);
        assertTrue(started.getBoolean("attached"));
        assertEquals(id, started.getInt("displayId"));
        assertEquals(true, Calls.call(module::isAttached));

        ReadableMap info = (ReadableMap) Calls.call(module::getDisplayInfo);
        assertEquals(1280, info.getInt("widthPx"));
        assertEquals(800, info.getInt("heightPx"));

        // Another screen going away leaves the customer screen showing.
        int other = ShadowDisplayManager.addDisplay("w800dp-h480dp");
        // Idling after each add and remove runs the display callbacks before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDisplayManager.removeDisplay(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, Calls.call(module::isAttached));

        ShadowDisplayManager.removeDisplay(id);
        shadowOf(Looper.getMainLooper()).idle();
        // An added display, and its later removal, each emit an event even while the customer
        // screen stays on the first display; start itself emits nothing for a display that was
        // already present.
        assertEquals(List.of("SecondaryDisplayAttached " + other, "SecondaryDisplayDetached " + other,
            "SecondaryDisplayDetached " + id), events);
        assertEquals(false, Calls.call(module::isAttached));
        // stop resolves with null.
        assertEquals(null, Calls.call(module::stop));
    }

    @Test
    public void startWithoutDisplayOpensOnAttach() {
        ReadableMap started = (ReadableMap) Calls.call(module::start);
        assertFalse(started.getBoolean("attached"));
        // displayId is present with a null value, not missing.
        assertTrue(started.hasKey("displayId") && started.isNull("displayId"));
        ReadableMap info = (ReadableMap) Calls.call(module::getDisplayInfo);
        assertFalse(info.getBoolean("attached"));
        assertTrue(info.isNull("widthPx") && info.isNull("name"));

        int id = ShadowDisplayManager.addDisplay("w1024dp-h600dp");
        shadowOf(Looper.getMainLooper()).idle();
        // A display that appears after start emits exactly one Attached event, and isAttached
        // becomes true.
        assertEquals(List.of("SecondaryDisplayAttached " + id), events);
        assertEquals(true, Calls.call(module::isAttached));
    }

    @Test
    public void stopAfterStartDismissesAndStopsListening() {
        ShadowDisplayManager.addDisplay("w1280dp-h800dp");
        Calls.call(module::start);
        assertEquals(null, Calls.call(module::stop));
        assertEquals(false, Calls.call(module::isAttached));
        ShadowDisplayManager.addDisplay("w1024dp-h600dp");
        shadowOf(Looper.getMainLooper()).idle();
        // No event after stop shows that the display listener was removed; start with a display
        // already present also emitted nothing.
        assertTrue(events.isEmpty());
    }

    @Test
    public void invalidateWithoutStopDismissesAndStopsListening() {
        ShadowDisplayManager.addDisplay("w1280dp-h800dp");
        Calls.call(module::start);
        // invalidate is called directly, without stop; the idle lets any work it posts to the main
        // looper run before isAttached is checked.
        module.invalidate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, Calls.call(module::isAttached));
        ShadowDisplayManager.addDisplay("w1024dp-h600dp");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void stopBeforeStartResolves() {
        assertEquals(null, Calls.call(module::stop));
    }

    @Test
    public void diagnosticsReportEverySection() {
        // Together with the default display this makes two, so displayCountAll is 2 and this
        // display is at index 1 of displaysAll.
        ShadowDisplayManager.addDisplay("w1280dp-h800dp");
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        FeatureInfo feature = new FeatureInfo();
        feature.name = PackageManager.FEATURE_SCREEN_LANDSCAPE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(feature);
        Calls.call(module::start);
        ReadableMap diag = (ReadableMap) Calls.call(module::getDiagnostics);
        // 35 is the SDK level Robolectric runs this test on.
        assertEquals(35, diag.getMap("device").getInt("sdkInt"));
        assertEquals(90, diag.getMap("battery").getInt("levelPercent"));
        // "day" is what the module reports under Robolectric's default configuration.
        assertEquals("day", diag.getMap("modes").getString("nightMode"));
        ReadableMap detection = diag.getMap("detection");
        assertEquals(2, detection.getInt("displayCountAll"));
        assertTrue(detection.getBoolean("supportedByCurrentLogic"));
        assertTrue(detection.getBoolean("presentationShowing"));
        assertEquals(2, diag.getArray("displaysAll").size());
        assertEquals(1280, diag.getArray("displaysAll").getMap(1).getInt("widthPx"));
        assertEquals(PackageManager.FEATURE_SCREEN_LANDSCAPE, diag.getArray("systemFeaturesMatched").getString(0));
    }
}
