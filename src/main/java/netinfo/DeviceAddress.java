/*
 * Decodes a device's MAC, IPv4, subnet, gateway and enabled flag from a raw reply packet and
 * formats the IP and MAC as text.
 */
package netinfo;

import java.io.Serializable;

public class DeviceAddress implements Serializable {
    private byte[] mac = new byte[6];
    private byte[] ip = new byte[4];
    private byte[] subnet = new byte[4];
    private byte[] gateway = new byte[4];
    private boolean enabled;

    // Reads the address fields from their fixed offsets in the raw reply packet
    public DeviceAddress(byte[] d) {
        // The packet needs at least 34 bytes, through offset 0x21, or an index exception is
        // thrown.
        System.arraycopy(d, 0x0b, mac, 0, 6);
        System.arraycopy(d, 0x13, ip, 0, 4);
        System.arraycopy(d, 0x17, subnet, 0, 4);
        System.arraycopy(d, 0x1b, gateway, 0, 4);
        // Only a byte equal to 1 means enabled.
        enabled = d[0x21] == (byte) 1;
    }

    public String formatIp() {
        // Masking gives 0 to 255, so byte -64 prints as 192.
        return (ip[0] & 0xFF) + "." + (ip[1] & 0xFF) + "." + (ip[2] & 0xFF) + "." + (ip[3] & 0xFF);
    }

    public String formatMac() {
        StringBuilder result = new StringBuilder();
        for (byte d : mac) {
            String hex = Integer.toHexString(d & 0xFF);
            if (hex.length() < 2) {
                // Pads single hex digits, so 0x0a becomes 0a.
                result.append(0);
            }
            result.append(hex);
            result.append(":");
        }
        return result.substring(0, result.length() - 1);
    }
}
