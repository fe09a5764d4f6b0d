/*
 * Tests cover the foreground connection service, restoring saved state, the battery-optimization
 * calls and the build's git SHA. saveThenRestart saves a kitchen printer and a socket config and
 * waits for the hub's auth frame. It then clears the hub's record and nulls two static fields to
 * mimic a process restart. Starting the service must then restore both when headless printing is
 * on, and neither when it is off. Services and activities are observed through the Robolectric
 * application shadow.
 */
package tech.fenvolin.pos.AppModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.fenvolin.pos.Calls.call;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.printing.PrintSocketManager;
import app.printing.PrinterServiceLocator;
import app.printing.PrinterSettings;
import host.NetworkPrinter;
import host.PrintHub;
import tech.fenvolin.pos.AppPackage;
import tech.fenvolin.pos.Calls;
import tech.fenvolin.pos.ForegroundConnectionService;

@RunWith(RobolectricTestRunner.class)
public class ServiceAndSettingsTest {
    /**
     * The frame the hub gets when the socket authenticates with token "secret".
     */
    private static final String AUTH = "{\"access_token\":\"secret\",\"topic\":\"saas_print_bill\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    private ReactApplicationContext context;
    private AppModule module;
    private NetworkPrinter net;
    private PrintHub hub;

    @Before
    public void setUp() throws Exception {
        context = Calls.newContext(events);
        module = (AppModule) new AppPackage().getModule("AppModule", context);
        net = new NetworkPrinter();
        // Port 0 lets the hub pick a free port; its frames are kept in received.
        hub = new PrintHub(0, frame -> { });
    }

    @After
    public void tearDown() throws Exception {
        // Clears the socket config before the hub closes.
        call(p -> module.configurePrintSocket(null, p));
        hub.close();
        net.close();
    }

    /** The system starts the service the app asked for. */
    private ServiceController<ForegroundConnectionService> runService() {
        // Takes the intent that startConnectionService issued and checks that it targets the
        // service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundConnectionService.class.getName(), started.getComponent().getClassName());
        // Builds the service from that intent and runs onCreate and then onStartCommand with flags
        // 0 and start id 1.
        return Robolectric.buildService(ForegroundConnectionService.class, started).create().startCommand(0, 1);
    }

    /** The printers the app knows after the restart. */
    private ReadableArray printersAfterRestart() {
        // A new module on the same context reports what state survived the restart.
        AppModule restarted = (AppModule) new AppPackage().getModule("AppModule", context);
        return (ReadableArray) call(restarted::getPrinterConnectionStates);
    }

    /** Saves a printer and a socket config, then drops what the process held, as a restart does. */
    private void saveThenRestart() throws Exception {
        JavaOnlyMap printer = new JavaOnlyMap();
        printer.putString("connectionType", "ethernet");
        printer.putString("host", "127.0.0.1");
        call(p -> module.connectPrinter("kitchen", printer, p));
        JavaOnlyMap socket = new JavaOnlyMap();
        socket.putString("url", hub.url());
        socket.putString("token", "secret");
        // An empty hubCodes array is passed with the url and token.
        socket.putArray("hubCodes", new JavaOnlyArray());
        call(p -> module.configurePrintSocket(socket, p));
        long deadline = System.currentTimeMillis() + 5000;
        while (!hub.received.contains(AUTH) && System.currentTimeMillis() < deadline) Thread.sleep(20);
        // Clearing means a later auth frame can only come from the restore.
        hub.received.clear();
        // Nulling these static fields drops the in-memory manager and socket config, leaving only
        // saved settings.
        ReflectionHelpers.setStaticField(PrinterServiceLocator.class, "sharedManager", null);
        ReflectionHelpers.setStaticField(PrintSocketManager.class, "config", null);
    }

    @Test
    public void connectionServiceRunsInTheForegroundAndStops() {
        assertEquals(true, call(module::startConnectionService));
        ForegroundConnectionService service = runService().get();
        // The foreground notification must carry FLAG_ONGOING_EVENT.
        assertTrue((shadowOf(service).getLastForegroundNotification().flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(true, call(module::stopConnectionService));
        assertEquals(ForegroundConnectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serviceRestoresSavedPrintersAndSocketWhenHeadless() throws Exception {
        saveThenRestart();
        call(module::startConnectionService);
        runService();
        long deadline = System.currentTimeMillis() + 5000;
        while (!hub.received.contains(AUTH) && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(hub.received.contains(AUTH));
        ReadableArray printers = printersAfterRestart();
        // Exactly one printer comes back, the saved "kitchen".
        assertEquals(1, printers.size());
        assertEquals("kitchen", printers.getMap(0).getString("printerType"));
    }

    @Test
    public void serviceRestoresNothingWhenHeadlessIsOff() throws Exception {
        // Headless printing is turned off before anything is saved.
        assertEquals(true, call(p -> module.setHeadlessPrintEnabled(false, p)));
        saveThenRestart();
        call(module::startConnectionService);
        runService();
        // Gives any restore 1 s to act; the hub then must have received nothing.
        Thread.sleep(1000);
        assertTrue(hub.received.isEmpty());
        assertEquals(0, printersAfterRestart().size());
        // The off setting itself is saved.
        assertEquals(false, PrinterSettings.isHeadlessEnabled(app));
    }

    @Test
    public void batteryOptimizationsAreReportedAndRequested() {
        assertEquals(false, call(module::isIgnoringBatteryOptimizations));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(true, call(module::isIgnoringBatteryOptimizations));

        assertEquals(true, call(module::requestIgnoreBatteryOptimizations));
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The request targets this app's package URI.
        assertEquals("package:tech.fenvolin.pos", request.getDataString());
    }

    @Test
    public void gitShaIsTheCommitTheBuildCameFrom() throws Exception {
        // Runs git in the working directory, so it needs git on the PATH and a repository
        // checkout.
        Process git = new ProcessBuilder("git", "rev-parse", "--short", "HEAD").start();
        String head = new BufferedReader(new InputStreamReader(git.getInputStream())).readLine();
        assertEquals(head, call(module::getGitSha));
    }
}
