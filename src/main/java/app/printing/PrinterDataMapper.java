/*
 * Converts USB device lists and PrinterDevice objects into React Native bridge arrays and maps,
 * using shared key names such as name, productId and connectionId.
 */
package app.printing;

import android.hardware.usb.UsbDevice;

import app.printing.PrinterDevice.ConnectionType;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

public class PrinterDataMapper {

    /**
     * A null list gives an empty array. connectionId is the USB device name, the same value
     * bindUsb stores on a PrinterDevice.
     */
    public WritableArray usbDevicesToArray(List<UsbDevice> devices) {
        WritableArray array = Arguments.createArray();
        if (devices == null) {
            return array;
        }
        for (UsbDevice device : devices) {
            WritableMap map = Arguments.createMap();
            map.putString("manufacturerName", device.getManufacturerName());
            map.putString("name", device.getDeviceName());
            map.putInt("productId", device.getProductId());
            map.putString("productName", device.getProductName());
            map.putString("connectionType", ConnectionType.USB.name());
            map.putString("connectionId", device.getDeviceName());
            array.pushMap(map);
        }
        return array;
    }

    /**
     * Optional keys are omitted instead of set to null. macAddress and connectionId appear only
     * when present, host and port only for Ethernet with a host, and serialPort and baudRate only
     * for serial with a port path.
     */
    public WritableMap deviceToMap(PrinterDevice device) {
        WritableMap map = Arguments.createMap();
        map.putString("manufacturerName", device.getManufacturerName());
        map.putString("name", device.getDeviceName());
        // productId is a boxed Integer that bindBluetooth, updateEthernet and updateSerial set to
        // null, so it is checked before putInt unboxes it.
        if (device.getProductId() != null) {
            map.putInt("productId", device.getProductId());
        }
        map.putString("productName", device.getProductName());
        map.putString("type", device.getType());
        map.putString("connectionType", device.getConnectionType().name());
        if (device.getMacAddress() != null) {
            map.putString("macAddress", device.getMacAddress());
        }
        if (device.getConnectionId() != null) {
            map.putString("connectionId", device.getConnectionId());
        }
        if (device.getConnectionType() == ConnectionType.ETHERNET && device.getHost() != null) {
            map.putString("host", device.getHost());
            map.putInt("port", device.getPort());
        }
        if (device.getConnectionType() == ConnectionType.SERIAL && device.getSerialPort() != null) {
            map.putString("serialPort", device.getSerialPort());
            map.putInt("baudRate", device.getBaudRate());
        }
        map.putBoolean("isPrintLabel", device.isPrintLabel());
        map.putBoolean("isConnected", device.isConnected());
        map.putBoolean("isRevert", device.isRevert());
        return map;
    }

}
