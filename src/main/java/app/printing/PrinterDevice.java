/*
 * Holds one configured printer's identity, transport settings and session channel. The constructor
 * and the bind and update methods switch the connection type and rewrite the descriptive fields
 * and connectionId for USB, Bluetooth, Ethernet or serial. connect then opens the channel supplied
 * by setConnection on the address built from those fields. The connected flag and the channel are
 * read and written under the object's monitor, while the other fields are plain.
 */
package app.printing;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

public class PrinterDevice {
    private String manufacturerName;
    private String deviceName;
    private Integer productId;
    private String productName;
    private String type;
    private Boolean printLabel;
    private String macAddress;
    /**
     * Boxed Boolean kept non-null from construction so the unboxing in connect and the mapper
     * does not throw.
     */
    private Boolean connected = false;
    private app.printer.SessionChannel connection; 

    private String connectionId;
    private String host;
    /**
     * Used when updateEthernet gets a port of zero or less, and restored by updateSerial.
     */
    private int port = 9100;
    private String serialPort;
    /**
     * Used when updateSerial gets a baud rate of zero or less, and restored by updateEthernet.
     */
    private int baudRate = 9600;
    public enum ConnectionType { USB, BLUETOOTH, ETHERNET, SERIAL }
    private ConnectionType connectionType = ConnectionType.USB;
    /**
     * Starts true and is exposed through isRevert and the mapper; only setRevert changes it.
     */
    private boolean revert = true;

    /**
     * A null device leaves every descriptive field null and the type at USB with no connectionId,
     * so connect returns without connecting until an update method is called.
     */
    public PrinterDevice(String type,
            android.hardware.usb.UsbDevice device,
            Boolean printLabel) {
        this.type = type;
        this.printLabel = printLabel;
        this.connected = false;
        if (device != null) {
            bindUsb(device, printLabel);
        }
    }

    /**
     * Uses the Bluetooth name for all three name fields and the MAC address as both macAddress and
     * connectionId. productId is cleared.
     */
    private void bindBluetooth(android.bluetooth.BluetoothDevice device, Boolean printLabel) {
        this.connectionType = ConnectionType.BLUETOOTH;
        this.manufacturerName = device.getName();
        this.deviceName = device.getName();
        this.productId = null;
        this.productName = device.getName();
        this.macAddress = device.getAddress();
        this.connectionId = device.getAddress();
        this.printLabel = printLabel;
    }

    /**
     * The USB device name becomes connectionId, and macAddress is cleared so no Bluetooth address
     * survives a switch to USB.
     */
    private void bindUsb(android.hardware.usb.UsbDevice device, Boolean printLabel) {
        this.connectionType = ConnectionType.USB;
        this.manufacturerName = device.getManufacturerName();
        this.deviceName = device.getDeviceName();
        this.productId = device.getProductId();
        this.productName = device.getProductName(); 
        this.macAddress = null;
        this.connectionId = device.getDeviceName();
        this.printLabel = printLabel;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setPrintLabel(Boolean printLabel) {
        this.printLabel = printLabel;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public void setRevert(boolean revert) {
        this.revert = revert;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Integer getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getType() {
        return type;
    }

    public Boolean isPrintLabel() {
        return printLabel;
    }

    /**
     * Synchronized together with setConnected and the connection accessors so connect sees a
     * consistent flag and channel.
     */
    public synchronized Boolean isConnected() {
        return connected;
    }

    public synchronized void setConnected(Boolean connected) {
        this.connected = connected;
    }

    public boolean isRevert() {
        return revert;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * The device must be non-null because bindBluetooth reads it directly.
     */
    public void updateBluetooth(String type, android.bluetooth.BluetoothDevice device, Boolean printLabel) {
        this.type = type;
        this.printLabel = printLabel;
        bindBluetooth(device, printLabel);
    }

    public void updateUsb(String type, android.hardware.usb.UsbDevice device, Boolean printLabel) {
        this.type = type;
        this.printLabel = printLabel;
        bindUsb(device, printLabel);
    }

    /**
     * A port of zero or less becomes 9100, and connectionId, deviceName and productName are all
     * built from host:port, so host h with port 0 gives the id h:9100. Serial fields are reset.
     */
    public void updateEthernet(String type, String ip, int port, Boolean printLabel) {
        this.type = type;
        this.printLabel = printLabel;
        this.connectionType = ConnectionType.ETHERNET;
        this.host = ip;
        this.port = port > 0 ? port : 9100;
        this.connectionId = this.host + ":" + this.port;
        this.manufacturerName = "ETHERNET";
        this.deviceName = this.connectionId;
        this.productName = "ETHERNET " + this.connectionId;
        this.productId = null;
        this.macAddress = null;
        this.serialPort = null;
        this.baudRate = 9600;
    }
    
    /**
     * The baud rate falls back to 9600 when zero or less, and connectionId is portPath,baud, so
     * path p with baud 0 gives p,9600. The Ethernet host is cleared and the port reset.
     */
    public void updateSerial(String type, String portPath, int baud, Boolean printLabel) {
        this.type = type;
        this.printLabel = printLabel;
        this.connectionType = ConnectionType.SERIAL;
        this.serialPort = portPath;
        this.baudRate = baud > 0 ? baud : 9600;
        this.connectionId = portPath + "," + baudRate;
        this.manufacturerName = "SERIAL";
        this.deviceName = portPath;
        this.productName = "SERIAL " + connectionId;
        this.productId = null;
        this.macAddress = null;
        this.host = null;
        this.port = 9100;
    }

    // Closes an open session first, then opens a new one on the address for the current connection type.
    public synchronized void connect(app.printer.DeviceCache devCache) {
        if (connection == null) {
            return;
        }
        // Ethernet sends "host:port" from its fields, while the other branches send the full
        // connection string.
        if (connectionType == ConnectionType.ETHERNET) {
            if (host == null || host.isEmpty()) {
                return;
            }
            if (connected) {
                connection.close();
            }
            connection.connect(host + ":" + port, devCache);
        } else if (connectionType == ConnectionType.SERIAL) {
            // Rebuilt from serialPort and baudRate, which gives the same string updateSerial
            // stored in connectionId.
            String resource = serialPort + "," + baudRate;
            if (connected) {
                connection.close();
            }
            connection.connect(resource, devCache);
        } else {
            // USB and Bluetooth use connectionId, which stays null for a device constructed
            // without a USB device and never updated.
            if (connectionId == null) {
                return;
            }
            if (connected) {
                connection.close();
            }
            connection.connect(connectionId, devCache);
        }
    }

    public synchronized app.printer.SessionChannel getConnection() {
        return connection;
    }

    public synchronized void setConnection(app.printer.SessionChannel connection) {
        this.connection = connection;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getSerialPort() { return serialPort; }
    public int getBaudRate() { return baudRate; }
}
