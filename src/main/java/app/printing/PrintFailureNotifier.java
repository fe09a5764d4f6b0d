package app.printing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Tells the user, through a notification, that an order from the print hub did not print.
 */
public final class PrintFailureNotifier {
    private static final String CHANNEL_ID = "print_failures";

    private PrintFailureNotifier() {}

    public static void show(Context context, String orderId, String error) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists changes nothing, so this is repeated on every
        // failure. The channel must exist before notify.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Print failures", NotificationManager.IMPORTANCE_HIGH));
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("Order " + orderId + " did not print")
            .setContentText(error)
            .setAutoCancel(true)
            .build();
        // One notification per order: a second failure of the same order replaces the first.
        manager.notify(orderId.hashCode(), notification);
    }
}
