/*
 * Foreground service that keeps the process alive with an ongoing, low-importance notification so
 * printer connections survive in the background. The static start and stop methods are its entry
 * points. Each start command creates the notification channel, posts the notification as a
 * connected-device foreground service and, when the headless setting is on, calls
 * PrinterServiceLocator.ensureHeadless. START_STICKY asks the system to recreate the service after
 * the process is killed. onStartCommand never reads the intent, so the null intent of such a
 * restart does no harm.
 */
package tech.fenvolin.pos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import app.printing.PrinterServiceLocator;
import app.printing.PrinterSettings;

/**
 * Keeps the printer connections and the print socket alive while the app is in the background:
 * a foreground service with an ongoing notification that, with headless printing on, restores
 * the saved printers and socket config.
 */
public class ForegroundConnectionService extends Service {
    private static final String CHANNEL_ID = "printer_connection";
    private static final int NOTIFICATION_ID = 1001;

    public static void start(Context context) {
        // startForegroundService obliges the service to call startForeground shortly afterwards,
        // which onStartCommand does before any other work.
        context.startForegroundService(new Intent(context, ForegroundConnectionService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, ForegroundConnectionService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose ID already exists does not reset it, so this can run on every
        // start command.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Printer connection", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Printers connected")
            .setContentText("Printing in the background")
            .setOngoing(true)
            .build();
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        if (PrinterSettings.isHeadlessEnabled(this)) {
            PrinterServiceLocator.ensureHeadless(this);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
