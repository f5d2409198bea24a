package app.myagent.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/**
 * The exact alarm of each routine's next turn: when it fires, that routine's run starts at once.
 * After a restart (BOOT_COMPLETED), which loses alarms, every routine's next turn is rebuilt.
 */
public class AlarmReceiver extends BroadcastReceiver {

    static final String ACTION = "app.myagent.mobile.ROUTINE_ALARM";
    /** The record of the alarms set, by routine id, so cancelAll can find them. */
    static final String PREFS = "va_alarms";

    static void set(Context ctx, String id, long at) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = pending(ctx, id, at);
        // Without the exact-alarm permission (API 31+) the alarm may come a little late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> ids = new HashSet<>(p.getStringSet("ids", new HashSet<>()));
        ids.add(id);
        p.edit().putStringSet("ids", ids).apply();
    }

    static void cancelAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (String id : p.getStringSet("ids", new HashSet<>())) am.cancel(pending(ctx, id, 0));
        p.edit().remove("ids").apply();
    }

    /** One PendingIntent per routine: the data URI tells them apart, the extras don't. */
    private static PendingIntent pending(Context ctx, String id, long at) {
        Intent i = new Intent(ctx, AlarmReceiver.class).setAction(ACTION)
                .setData(Uri.fromParts("routine", id, null))
                .putExtra("id", id).putExtra("at", at);
        return PendingIntent.getBroadcast(ctx, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context ctx, Intent in) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(in.getAction())) {
            Routines.rescheduleAll(ctx);
        } else if (ACTION.equals(in.getAction()) && in.getStringExtra("id") != null) {
            Routines.runAt(ctx, in.getStringExtra("id"),
                    in.getLongExtra("at", System.currentTimeMillis()), 0, false);
        }
    }
}
