/*
 * Downloads an image over HTTP and prints it on a registered printer, then optionally sends a
 * beep. Both print methods take the same path: look up the device by printer type in the registry,
 * require an open connection, fetch the bitmap with downloadImage, pass it to LabelPrinter with
 * the device's label and revert flags, and beep only when the setting is on. Failures reach the
 * caller as an IOException with a short code message: DEVICE_NOT_FOUND, NO_CONNECTION,
 * IMAGE_NOT_FOUND, or PRINT_FAILED for any other exception.
 */
package app.printing;

import app.printer.SessionChannel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ImagePrinter {

  private final PrinterRegistry printers;
  private final PrinterLogger logger;

  /** Sends a short beep command to the given device. */
  private void beep(@NonNull PrinterDevice dev) {
    // The device's label flag alone picks the command dialect: label devices get a TSPL text
    // command and all others get raw ESC/POS bytes.
    final byte[] cmd = dev.isPrintLabel()
        ? "SOUND 2,100\r\n".getBytes(StandardCharsets.US_ASCII) // TSPL beep
        : new byte[]{0x1B, 0x42, 0x02, 0x02};                   // ESC/POS beep (0x1B 'B' n t)
    SessionChannel conn = dev.getConnection();
    // With no connection there is no beep, and the method returns quietly instead of throwing.
    if (conn == null) return;
    // The wrapper's writeData passes straight through, so result is whatever the underlying
    // channel returns and the wrapper's counters stay at zero.
    final int result = new CountingConnection(conn).writeData(cmd);
    logger.logInfo("QUEUE", "beep", "sent isLabel=" + dev.isPrintLabel() + " result=" + result);
  }

  /**
   * Used only to read the beep setting from PrinterSettings.
   */
  private final Context context;
  public ImagePrinter(Context ctx, PrinterRegistry registry, PrinterLogger logger) {
    this.context = ctx;
    this.printers = registry;
    this.logger = logger;
  }

  /**
   * Returns the decoded bitmap, or null when the URL is malformed, the connection or read fails,
   * or the data cannot be decoded; errors are logged and never thrown.
   */
  public Bitmap downloadImage(String fileUrl) {
    Bitmap bitmap = null;
    InputStream is = null;
    logger.logInfo("ETHERNET", "downloadImage", "url=" + fileUrl);
    try {
      URL url = new URL(fileUrl);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      // Connect and read each wait at most 8000 ms, so a stalled server fails the download after
      // about 8 s per phase instead of waiting without limit.
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(8000);
      connection.setDoInput(true);
      connection.connect();
      is = connection.getInputStream();

      // decodeStream returns null rather than throwing for data it cannot decode; that is logged
      // as decode_null and later becomes IMAGE_NOT_FOUND in the print methods.
      bitmap = BitmapFactory.decodeStream(is);
      logger.logInfo("ETHERNET", "downloadImage", bitmap != null ? "success" : "decode_null");
    } catch (Exception e) {
      logger.logErrorWithThrowable("ETHERNET", "downloadImage", "fail url=" + fileUrl + " " + e.getMessage(), e);
    } finally {
      // The stream is closed on success and on failure alike.
      if (is != null) {
        try { is.close(); } catch (IOException e1) { e1.printStackTrace(); }
      }
    }
    return bitmap;
  }

  public void printImage(String fileUrl, String printerType, LabelSize labelSize, boolean verify) throws IOException {
    logger.logInfo("USB", "printImage", "printerType=" + printerType + " url=" + fileUrl + " verify=" + verify);
    PrinterDevice dev = printers.findByType(printerType);
    if (dev == null) {
      logger.logError("USB", "printImage", "DEVICE_NOT_FOUND printerType=" + printerType);
      throw new IOException("DEVICE_NOT_FOUND");
    }
    PrinterDevice.ConnectionType connType = dev.getConnectionType();
    // Any connection type other than Bluetooth, Ethernet or serial is logged under the USB tag.
    String connTag = connType == PrinterDevice.ConnectionType.BLUETOOTH ? "BLE"
        : connType == PrinterDevice.ConnectionType.ETHERNET ? "ETHERNET"
        : connType == PrinterDevice.ConnectionType.SERIAL ? "SERIAL"
        : "USB";
    logger.logInfo(connTag, "printImage", "printerType=" + printerType + " url=" + fileUrl);

    // Checked before the download, so a missing connection fails at once without a network fetch.
    if(dev.getConnection() == null) {
      logger.logError(connTag, "printImage", "NO_CONNECTION");
      throw new IOException("NO_CONNECTION");
    }

    try {
      Bitmap bitmap = downloadImage(fileUrl);
      if (bitmap != null) {
        // The size comes from the LabelSize enum here, while printImageMigrated passes millimetre
        // values instead.
        LabelPrinter.printBitmap(dev.getConnection(), bitmap, dev.isPrintLabel(), labelSize, dev.isRevert(), verify, dev.getConnectionType());
        // Optional beep, if enabled in settings
        if (PrinterSettings.isBeepEnabled(context)) {
          // Any beep failure, Errors included, is only logged, so a completed print is still
          // reported as success.
          try {
            beep(dev);
          } catch (Throwable t) {
            logger.logInfo(connTag, "beep", "skipped err=" + t.getMessage());
          }
        }
        logger.logInfo(connTag, "printImage", "success printerType=" + printerType);
      } else {
        logger.logError(connTag, "printImage", "IMAGE_NOT_FOUND url=" + fileUrl);
        throw new IOException("IMAGE_NOT_FOUND");
      }
    } catch (IOException ioe) {
      // IOExceptions pass through unchanged, including IMAGE_NOT_FOUND thrown just above and any
      // raised by LabelPrinter, so callers see the specific code.
      throw ioe; // propagate specific IO errors
    } catch (Exception e) {
      logger.logErrorWithThrowable(connTag, "printImage", "PRINT_FAILED " + e.getMessage(), e);
      Log.e("PrinterService", "Error printing image", e);
      // For all other exceptions the caller gets only PRINT_FAILED; the cause is kept in the logs.
      throw new IOException("PRINT_FAILED");
    }
  }

  /**
   * Migrated image print: explicit mm dimensions instead of enum size.
   * @param fileUrl image url
   * @param printerType printer type
   * @param labelWidthMm label width in millimeters
   * @param labelHeightMm label height in millimeters
   * @param billWidthMm paper width in millimeters
   * @param verify flag passed through to the label printer
   * @throws IOException if the device, connection or image is missing, or printing fails
   */
  public void printImageMigrated(String fileUrl, String printerType, int labelWidthMm, int labelHeightMm, int billWidthMm, boolean verify) throws IOException {
    logger.logInfo("USB", "printImageMigrated", "printerType=" + printerType + " labelWidthMm=" + labelWidthMm + " labelHeightMm=" + labelHeightMm + " billWidthMm=" + billWidthMm + " verify=" + verify + " url=" + fileUrl);
    PrinterDevice dev = printers.findByType(printerType);
    if (dev == null) {
      // Unlike printImage, this method logs a missing device, connection or image through logInfo
      // rather than logError.
      logger.logInfo("USB", "printImageMigrated", "DEVICE_NOT_FOUND printerType=" + printerType);
      throw new IOException("DEVICE_NOT_FOUND");
    }
    PrinterDevice.ConnectionType connType = dev.getConnectionType();
    String connTag = connType == PrinterDevice.ConnectionType.BLUETOOTH ? "BLE"
        : connType == PrinterDevice.ConnectionType.ETHERNET ? "ETHERNET"
        : connType == PrinterDevice.ConnectionType.SERIAL ? "SERIAL"
        : "USB";

    if (dev.getConnection() == null) {
      logger.logInfo(connTag, "printImageMigrated", "NO_CONNECTION");
      throw new IOException("NO_CONNECTION");
    }

    try {
      Bitmap bitmap = downloadImage(fileUrl);
      if (bitmap != null) {
        // The millimetre values are passed on unchanged, with no range check in this method.
        LabelPrinter.printBitmapWithDims(dev.getConnection(), bitmap,
            dev.isPrintLabel(), labelWidthMm, labelHeightMm, billWidthMm, dev.isRevert(), verify, dev.getConnectionType());
        if (PrinterSettings.isBeepEnabled(context)) {
          try { beep(dev); } catch (Throwable t) {
            logger.logInfo(connTag, "beep", "skipped err=" + t.getMessage());
          }
        }
        logger.logInfo(connTag, "printImageMigrated", "success printerType=" + printerType);
      } else {
        logger.logInfo(connTag, "printImageMigrated", "IMAGE_NOT_FOUND");
        throw new IOException("IMAGE_NOT_FOUND");
      }
    } catch (IOException ioe) {
      throw ioe;
    } catch (Exception e) {
      logger.logInfo(connTag, "printImageMigrated", "PRINT_FAILED " + e.getMessage());
      Log.e("PrinterService", "Error printing image (migrated)", e);
      throw new IOException("PRINT_FAILED");
    }
  }
}
