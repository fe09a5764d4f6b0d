/*
 * Wraps the device's Bluetooth adapter for printer connections. The constructor resolves the
 * adapter once. Every public method first checks that the adapter is non-null, and from API level
 * S that the needed runtime permission is held. prepareForConnect stops an active discovery scan
 * before a connection attempt, while findBondedDeviceByAddress and getBondedDevices read the
 * paired-device list. Missing adapters, missing permissions and SecurityException are logged
 * through the shared PrinterLogger and end in an early return or a null result instead of an
 * exception.
 */
package app.printing;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Set;

public class BluetoothHelper {

    /**
     * Null when the device has no Bluetooth; each method tests for this before use.
     */
    private final BluetoothAdapter adapter;
    private final PrinterLogger logger;
    private final Context context;

    public BluetoothHelper(Context context, PrinterLogger logger) {
        this.context = context;
        this.logger = logger;
        this.adapter = getBluetoothAdapter(context);
    }

    /**
     * Prefers the BluetoothManager system service and falls back to the static default adapter
     * when the service lookup returns null.
     */
    private BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            return manager.getAdapter();
        }
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Returns at once, without the pause, when there is no adapter or when BLUETOOTH_SCAN is not
     * granted on API level S and above.
     */
    public void prepareForConnect() {
        if (adapter == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                return;
            }
        }
        try {
            if (adapter.isDiscovering()) {
                logger.logInfo("BLE", "ensureBluetoothReadyForConnect", "cancelDiscovery");
                adapter.cancelDiscovery();
            }
            // The 300 ms pause runs whether or not discovery was active, so each call that gets
            // this far delays the caller by at least that long.
            Thread.sleep(300);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so code further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
        } catch (SecurityException se) {
            logger.logInfo("BLE", "ensureBluetoothReadyForConnect", "SecurityException");
        }
    }

    /**
     * Returns the first paired device whose address equals mac under case-sensitive String.equals,
     * so an address that differs only in letter case does not match. A null mac or adapter, a
     * denied permission, no match and SecurityException all give null.
     */
    public BluetoothDevice findBondedDeviceByAddress(String mac) {
        if (mac == null || adapter == null) {
            logger.logInfo("BLE", "findBluetoothDeviceByAddress", "mac=null or adapter=null");
            return null;
        }
        if (!hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            logger.logInfo("BLE", "findBluetoothDeviceByAddress", "permission denied");
            return null;
        }
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded == null) {
                logger.logInfo("BLE", "findBluetoothDeviceByAddress", "bondedDevices=null");
                return null;
            }
            for (BluetoothDevice d : bonded) {
                if (mac.equals(d.getAddress())) {
                    logger.logInfo("BLE", "findBluetoothDeviceByAddress", "found mac=" + mac);
                    return d;
                }
            }
            logger.logInfo("BLE", "findBluetoothDeviceByAddress", "not_found mac=" + mac);
        } catch (SecurityException se) {
            logger.logInfo("BLE", "findBluetoothDeviceByAddress", "SecurityException");
        }
        return null;
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    /**
     * Unlike findBondedDeviceByAddress, this also requires the adapter to be enabled. It returns
     * the adapter's set as given, and a null set is logged as count=0.
     */
    public Set<BluetoothDevice> getBondedDevices() {
        if (adapter == null || !adapter.isEnabled()) {
            logger.logInfo("BLE", "getBondedBluetoothDevices", "adapter null or disabled");
            return null;
        }
        if (!hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            logger.logInfo("BLE", "getBondedBluetoothDevices", "permission not granted");
            return null;
        }
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            logger.logInfo("BLE", "getBondedBluetoothDevices", "count=" + (bonded != null ? bonded.size() : 0));
            return bonded;
        } catch (SecurityException se) {
            logger.logInfo("BLE", "getBondedBluetoothDevices", "SecurityException");
        }
        return null;
    }

    /**
     * Runtime Bluetooth permissions exist only from API level S, so older versions are treated as
     * granted.
     */
    public boolean hasPermission(String perm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        return compat.PermissionCompat.checkSelfPermission(context, perm)
                == PackageManager.PERMISSION_GRANTED;
    }
}
