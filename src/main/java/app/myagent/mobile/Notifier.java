/*
 * Builds and posts notifications on two channels, one for tasks and one for news. Each posting
 * method first checks `allowed`, creates its channel if missing, wraps a tap `Intent` in a
 * `PendingIntent`, then posts with the caller's id. The same id is the `PendingIntent` request
 * code, so each id keeps its own tap target. Both posting methods catch every exception and report
 * it as false, the same result as notifications being blocked.
 */
package app.myagent.mobile;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Shared notification plumbing for the native side. Channel creation is
 * idempotent.
 */
public final class Notifier {

    /**
     * Channel id for task notifications, shared by `ensureChannel` and the builder in `post`.
     */
    static final String CHANNEL = "agent_updates";

    private Notifier() {}

    /** Can we actually show a notification right now? */
    static boolean allowed(Context ctx) {
        // From Android 13 the runtime permission is required, so without it the method returns
        // false before the app-level setting is even read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
               != PackageManager.PERMISSION_GRANTED) return false;
        // Even with the permission the user can switch the app's notifications off; on older
        // versions this is the only check.
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    }

    /** Create the tasks channel if it does not exist yet. The label argument
     *  is unused; the name comes from the localized resources. */
    static void ensureChannel(Context ctx, String ignoredLabel) {
        // Channels exist only from API 26; below that `NotificationCompat` ignores the channel id,
        // so there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Creating only when missing means an existing channel keeps its current name and
        // importance, including any importance the user chose, even after a locale change.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, L10n.s(ctx, R.string.notif_tasks_channel),
                NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    // Launcher icon used as the large icon, decoded once.
    private static Bitmap logo;

    static Bitmap largeIcon(Context ctx) {
        // Decoded lazily and cached in a static; if decoding throws, `logo` stays null, null is
        // returned and the next call tries again.
        if (logo == null) {
            try {
                logo = BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher);
            } catch (Throwable ignored) {}
        }
        return logo;
    }

    /**
     * A separate channel id lets the user mute news without muting task notifications.
     */
    static final String NEWS_CHANNEL = "vesta_news";

    /** Create the news channel if it does not exist yet. */
    static void ensureNewsChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(NEWS_CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(
                NEWS_CHANNEL, L10n.s(ctx, R.string.notif_news_channel),
                NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** Post a news notification (title + full body). The tap target is
     *  provided by the caller; null just opens the app. */
    static boolean postNews(Context ctx, int id, String title, String body, Intent tap) {
        try {
            if (!allowed(ctx)) return false;
            ensureNewsChannel(ctx);
            Intent aim;
            // With no caller intent, a tap opens `MainActivity`; SINGLE_TOP reuses it when it is
            // already on top.
            if (tap == null) {
                aim = new Intent(ctx, MainActivity.class);
                aim.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else {
                aim = tap;
                // `addFlags` keeps the caller's own flags and only adds NEW_TASK, which a start
                // from outside an activity needs; the caller's `Intent` object itself is changed.
                aim.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // The request code is the notification id, so a repost with the same id overwrites the
            // earlier extras through `FLAG_UPDATE_CURRENT`; IMMUTABLE satisfies the mutability
            // flag Android 12+ requires.
            PendingIntent pi = PendingIntent.getActivity(ctx, id, aim,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // An empty or null title falls back to the app name, and a null body becomes "";
            // `BigTextStyle` shows the full body when expanded.
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, NEWS_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_vesta).setColor(0xFF636FF6).setLargeIcon(largeIcon(ctx))
                .setContentTitle(title == null || title.isEmpty()
                    ? L10n.s(ctx, R.string.app_name) : title)
                .setContentText(body == null ? "" : body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body == null ? "" : body))
                .setAutoCancel(true).setContentIntent(pi);
            // Posting again with an id already on screen replaces that notification instead of
            // adding one.
            NotificationManagerCompat.from(ctx).notify(id, b.build());
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Post a task notification: title and full body; a non-empty chatId is
     * passed on so a tap opens that chat. Returns true when actually shown.
     */
    static boolean post(Context ctx, int id, String title, String text,
                        String chatId, String appLabelIgnored) {
        try {
            if (!allowed(ctx)) return false;
            ensureChannel(ctx, appLabelIgnored);

            Intent i = new Intent(ctx, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The chat extra is set only for a non-empty `chatId`, so a tap with null or "" just
            // opens the app.
            if (chatId != null && !chatId.isEmpty()) i.putExtra("openChat", chatId);
            PendingIntent pi = PendingIntent.getActivity(ctx, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Unlike `postNews`, only a null title falls back to the app name; an empty title
            // stays empty.
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_vesta)
                .setColor(0xFF636FF6)
                .setLargeIcon(largeIcon(ctx))
                .setContentTitle(title == null ? L10n.s(ctx, R.string.app_name) : title)
                .setContentText(text == null ? "" : text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text == null ? "" : text))
                .setAutoCancel(true)
                .setContentIntent(pi);
            NotificationManagerCompat.from(ctx).notify(id, b.build());
            return true;
        } catch (Exception e) {
            // Any failure while building or posting is reported as not shown.
            return false;
        }
    }
}
