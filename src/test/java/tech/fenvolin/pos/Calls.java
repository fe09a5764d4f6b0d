package tech.fenvolin.pos;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import app.printing.PrinterServiceLocator;
import app.printing.PrinterSettings;
import host.AndroidKeyStoreProvider;

/** The host's side of a module test: a fresh app, its events, and calls that wait for their promise. */
public final class Calls {
    /**
     * Static helpers only.
     */
    private Calls() {}

    /**
     * A React context on this test's application whose events land in the list as {name, data}.
     * The process-wide printer service and settings of an earlier test are dropped first.
     */
    public static ReactApplicationContext newContext(List<Object[]> events) {
        // Process-wide statics from an earlier test would leak into this one.
        ReflectionHelpers.setStaticField(PrinterServiceLocator.class, "sharedManager", null);
        ReflectionHelpers.setStaticField(PrinterSettings.class, "cachedPrefs", null);
        AndroidKeyStoreProvider.install();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Each event is stored as a two-element array, name then data.
        context.setEventEmitter((name, data) -> events.add(new Object[]{name, data}));
        return context;
    }

    /** What the call resolved; a rejection comes back as "reject: CODE message". */
    public static Object call(Consumer<Promise> method) {
        // The promise callbacks write here; the flag is set after the write, so reading it after
        // settled sees the value.
        Object[] result = new Object[1];
        AtomicBoolean settled = new AtomicBoolean();
        method.accept(new PromiseImpl(
            args -> { result[0] = args[0]; settled.set(true); },
            args -> { result[0] = "reject: " + args[0] + " " + args[1]; settled.set(true); }));
        // A call that never settles fails the test after 30 s instead of hanging.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!settled.get()) {
            // Work the method posted to the main looper runs only while this thread idles it.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no answer in 30 s");
            try {
                // Gives worker threads time to settle the promise.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return result[0];
    }
}
