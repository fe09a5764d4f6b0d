/*
 * Keeps the configured printers in a copy-on-write list and finds them by their type string.
 * getOrCreate adds a new slot on first use. Iteration reads a snapshot, so lookups can run while
 * other threads add or replace entries without ConcurrentModificationException.
 */
package app.printing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrinterRegistry {
    private final List<PrinterDevice> devices = new CopyOnWriteArrayList<>();

    public void add(PrinterDevice device) {
        devices.add(device);
    }

    /**
     * Returns the first device whose type equals the argument, or null.
     */
    public PrinterDevice findByType(String type) {
        for (PrinterDevice p : devices) {
            if (p.getType().equals(type)) {
                return p;
            }
        }
        return null;
    }

    public int indexOfType(String type) {
        // Reads one snapshot, so a concurrent removal cannot make an index go out of range.
        PrinterDevice[] snapshot = devices.toArray(new PrinterDevice[0]);
        for (int i = 0; i < snapshot.length; i++) {
            if (snapshot[i].getType().equals(type)) {
                return i;
            }
        }
        return -1;
    }

    public PrinterDevice getAt(int index) {
        // Out-of-range indexes give null instead of throwing.
        if (index >= 0 && index < devices.size()) {
            return devices.get(index);
        }
        return null;
    }

    public List<PrinterDevice> getAll() {
        // Returns the live list, not a copy, so changes made through it change the registry.
        return devices;
    }

    /**
     * Synchronized so two threads cannot create the same type twice.
     */
    public synchronized PrinterDevice getOrCreate(String type, boolean printLabel) {
        PrinterDevice existing = findByType(type);
        if (existing != null) return existing;
        PrinterDevice created = new PrinterDevice(type, null, printLabel);
        devices.add(created);
        return created;
    }

    /**
     * PrinterDevice does not override equals, so this matches by identity.
     */
    public int indexOf(PrinterDevice device) {
        return devices.indexOf(device);
    }

    /**
     * Out-of-range indexes are ignored, and setAt below follows the same rule.
     */
    public void removeAt(int index) {
        if (index >= 0 && index < devices.size()) {
            devices.remove(index);
        }
    }

    public void setAt(int index, PrinterDevice device) {
        if (index >= 0 && index < devices.size()) {
            devices.set(index, device);
        }
    }
}
