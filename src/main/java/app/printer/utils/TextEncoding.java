package app.printer.utils;

import java.io.UnsupportedEncodingException;

public class TextEncoding {

    /** The text's bytes in the given charset. */
    public static byte[] encode(String text, String charset) {
        try {
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name surfaces as an unchecked exception.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A readable form of a command for the log: printable ASCII as is, every other byte as
     * [hex].
     */
    public static String normalize(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // byte is signed, so bytes from 0x80 up are negative and take the hex branch.
            if (b >= 0x20 && b < 0x7f) {
                sb.append((char) b);
            } else {
                // Masking stops sign extension, so 0xFF prints as FF.
                sb.append(String.format("[%02X]", b & 0xFF));
            }
        }
        return sb.toString();
    }
}
