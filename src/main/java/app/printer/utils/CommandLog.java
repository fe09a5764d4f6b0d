/*
 * Writes each printer command string to the debug log under the PrinterCommand tag.
 */
package app.printer.utils;

import android.util.Log;

public class CommandLog {
    public static void record(String command) {
        Log.d("PrinterCommand", command);
    }
}
