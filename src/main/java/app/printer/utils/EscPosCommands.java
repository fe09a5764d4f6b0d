package app.printer.utils;

public class EscPosCommands {

    /** ESC @: initialises the printer. */
    public static byte[] reset() {
        // Clears modes set earlier, such as justification.
        return new byte[]{0x1B, 0x40};
    }

    /** ESC a n: justification (0 left, 1 centre, 2 right). */
    public static byte[] selectJustification(int n) {
        return new byte[]{0x1B, 0x61, (byte) n};
    }

    /** GS V m n: paper cut; m 66 feeds n lines first. */
    public static byte[] cut(int m, int n) {
        // m 66 is 0x42.
        return new byte[]{0x1D, 0x56, (byte) m, (byte) n};
    }

    /** DLE EOT n: real-time status request. */
    public static byte[] statusRequest(int n) {
        // Only the low eight bits of n are sent; values above 255 wrap.
        return new byte[]{0x10, 0x04, (byte) n};
    }
}
