package app.myagent.mobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/** Home-screen widget: two tiles that open the app straight into the
 *  ask or the voice mode. No data of its own — it only posts an intent
 *  with the chosen action to MainActivity. */
public class AskWidgetProvider extends AppWidgetProvider {

    /**
     * Builds one tile's tap intent. The extras alone don't make two PendingIntents distinct, so
     * without a different sel FLAG_UPDATE_CURRENT would give both tiles the last action.
     */
    private static PendingIntent open(Context ctx, String action, int sel) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.putExtra("myagent_action", action);
        // NEW_TASK is required when starting from a widget context; SINGLE_TOP hands the action to
        // a MainActivity already on top instead of stacking a copy.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // the request code keeps the two PendingIntents distinct
        return PendingIntent.getActivity(ctx, sel, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_ask);
            v.setTextViewText(R.id.widget_ask_text, L10n.s(ctx, R.string.widget_ask));
            v.setOnClickPendingIntent(R.id.widget_ask, open(ctx, "ask", 1));
            v.setOnClickPendingIntent(R.id.widget_voice, open(ctx, "voice", 2));
            mgr.updateAppWidget(id, v);
        }
    }

    /** re-renders every placed widget, e.g. in the current language */
    static void refreshAll(Context ctx) {
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(ctx);
            int[] ids = m.getAppWidgetIds(new ComponentName(ctx, AskWidgetProvider.class));
            // Reuses the normal render path on a throwaway instance; with no widget placed nothing
            // is drawn.
            if (ids.length > 0) new AskWidgetProvider().onUpdate(ctx, m, ids);
        } catch (Exception ignored) {}
    }
}
