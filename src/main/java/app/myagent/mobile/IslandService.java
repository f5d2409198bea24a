/*
 * Shows a draggable overlay window near the top of the screen and keeps the service in the
 * foreground with a silent notification. Other code drives it through start, update and stop.
 * update stores the newest JSON snapshot in a static field and, once onCreate has set alive, sends
 * an "update" intent so that onStartCommand passes the snapshot to apply. apply repaints the pill
 * and card, opens the approval row when a new confirmId arrives, and starts or cancels the dot
 * pulse. Touches on the box expand the card, move it and save the position, or open the app, while
 * Allow and Deny report the answer through Vesta16Plugin.
 */
package app.myagent.mobile;

import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

// Floating pill overlay pinned near the top of the screen (SYSTEM_ALERT_WINDOW),
// kept alive by a foreground service. It renders a JSON snapshot
// (title/status/progress/color), pulses the dot while work is running, and
// expands into a card on tap.
//
// While a confirm is pending, the expanded card shows an approval section —
// answering right here (Allow / Deny buttons) resolves it without opening the app.
public class IslandService extends Service {

    /**
     * Preferences file that holds the saved island_x and island_y window offsets.
     */
    static final String PREFS = "va_v16";
    /**
     * Set true in onCreate only after the overlay check passes, and false in onDestroy. update
     * reads it to decide whether to send the intent; volatile makes a write on one thread visible
     * to the others.
     */
    static volatile boolean alive = false;
    /**
     * Latest snapshot from update, stored even while no service is alive. Only an "update" intent
     * makes apply read it; onCreate and build do not.
     */
    private static JSONObject pending;

    private WindowManager wm;
    private FrameLayout root;
    private WindowManager.LayoutParams lp;
    private View dot;
    private TextView title, status, pct;
    private ProgressBar bar;
    /**
     * Empty means no confirm is pending. While it is non-empty, toggle keeps the card open and
     * answer can act.
     */
    private String confirmId = "";
    private LinearLayout pill, card;
    private LinearLayout cfRow;
    private TextView cfTitle, allowBtn, denyBtn, askBtn;
    /**
     * Dot colour, replaced by the snapshot's "color" or by the start intent's "color" extra when
     * either parses.
     */
    private int color = 0xff7c8cff;
    private boolean expanded = false;

    static void start(Context c, String color, String pos) {
        Intent i = new Intent(c, IslandService.class).putExtra("color", color).putExtra("pos", pos);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i); else c.startService(i);
    }
    static void stop(Context c) { c.stopService(new Intent(c, IslandService.class)); }
    static void update(Context c, JSONObject snap) {
        pending = snap;
        if (!alive) return;
        Intent i = new Intent(c, IslandService.class).setAction("update");
        try { c.startService(i); } catch (Exception ignored) {}
    }

    /**
     * Converts dp to pixels and truncates. For example, at density 2.75, dp(8) gives 22.
     */
    private int dp(float v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * foreground() runs before the overlay check, so the startForegroundService contract is met
     * even when the service stops itself right away.
     */
    @Override public void onCreate() {
        super.onCreate();
        foreground();
        if (!Vesta16Plugin.canOverlay(this)) { stopSelf(); return; }
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        alive = true;
        build();
    }

    static final String CH = "va_island";

    /**
     * Creates the channel only when it does not exist yet, then posts notification 7001. The
     * "relabel" action calls this again so the texts are re-resolved through L10n in the current
     * language.
     */
    private void foreground() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null && nm.getNotificationChannel(CH) == null) {
            NotificationChannel c = new NotificationChannel(CH, L10n.s(this, R.string.island_channel), NotificationManager.IMPORTANCE_MIN);
            c.setShowBadge(false);
            nm.createNotificationChannel(c);
        }
        // IMPORTANCE_MIN = no heads-up pop, no sound — just a silent row.
        // Tap → open the app.
        PendingIntent pi = PendingIntent.getActivity(this, 7001,
                new Intent(this, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(this, CH)
                .setSmallIcon(R.drawable.ic_stat_vesta)
                .setColor(0xff636ff6)
                .setLargeIcon(Notifier.largeIcon(this))
                .setContentTitle(L10n.s(this, R.string.island_on))
                .setContentText(L10n.s(this, R.string.island_tap))
                .setOngoing(true).setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentIntent(pi)
                .build();
        // From API 34, startForeground takes a foreground service type, and this service declares
        // special use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(7001, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(7001, n);
    }

    private GradientDrawable round(int color, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radius);
        return g;
    }

    private TextView text(float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    /**
     * An accent button gets a light fill with black text; otherwise the fill is dark and the text
     * is white. Both are rounded at dp(20).
     */
    private TextView button(String label, boolean accent, View.OnClickListener click) {
        TextView b = text(13, accent ? 0xff000000 : 0xffffffff, true);
        b.setText(label);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(14), dp(7), dp(14), dp(7));
        b.setBackground(round(accent ? 0xfff4f4f6 : 0xff1f1f24, dp(20)));
        b.setOnClickListener(click);
        return b;
    }

    /**
     * Builds the view tree once: a box holding the pill row and a hidden card. It then adds the
     * tree as an overlay window at the saved position and plays a pop-in.
     */
    private void build() {
        root = new FrameLayout(this);
        // A pill near the top of the screen, top-center; tap expands it.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Nearly opaque black rounded background.
        box.setBackground(round(0xf2000000, dp(26)));
        box.setPadding(dp(10), dp(8), dp(14), dp(8));
        box.setElevation(dp(10));

        // pill row: [● dot] Vesta · status · %
        pill = new LinearLayout(this);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        dot = new View(this);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        dot.setBackground(d);
        // The dot's GradientDrawable is recoloured later by apply and onStartCommand, which cast
        // the background back to GradientDrawable.
        pill.addView(dot, new LinearLayout.LayoutParams(dp(18), dp(18)));

        title = text(13.5f, 0xffffffff, true);
        title.setText("Vesta");
        title.setPadding(dp(8), 0, dp(6), 0);
        pill.addView(title);

        status = text(13, 0xff9a9aa3, false);
        status.setText(L10n.s(this, R.string.island_ready));
        // Caps the status width at 170dp so a long status ends in an ellipsis.
        status.setMaxWidth(dp(170));
        pill.addView(status);

        pct = text(13, 0xffa5b4fc, true);
        pct.setPadding(dp(8), 0, 0, 0);
        // Hidden until a snapshot reports running.
        pct.setVisibility(View.GONE);
        pill.addView(pct);
        box.addView(pill);

        // expanded card: progress + (when a confirm is pending) approve/deny + Ask
        card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setVisibility(View.GONE);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 matches the "progress" percent that apply passes straight in.
        bar.setMax(100);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(250), dp(6));
        bp.topMargin = dp(8);
        card.addView(bar, bp);

        // While a confirm is pending, show the target + approve/deny right in the island.
        cfRow = new LinearLayout(this);
        cfRow.setOrientation(LinearLayout.VERTICAL);
        cfRow.setVisibility(View.GONE);

        cfTitle = text(13, 0xfffbbf24, true);
        // Overrides the single-line default from text() so the confirm title and detail can wrap
        // to three lines.
        cfTitle.setSingleLine(false);
        cfTitle.setMaxLines(3);
        cfTitle.setMaxWidth(dp(250));
        cfTitle.setPadding(0, dp(8), 0, dp(6));
        cfRow.addView(cfTitle);

        LinearLayout btns = new LinearLayout(this);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        denyBtn = button(L10n.s(this, R.string.island_deny), false, v -> answer(false));
        allowBtn = button(L10n.s(this, R.string.island_allow), true, v -> answer(true));
        LinearLayout.LayoutParams dbp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dbp.rightMargin = dp(8);
        btns.addView(denyBtn, dbp);
        btns.addView(allowBtn);
        cfRow.addView(btns);
        card.addView(cfRow);

        askBtn = button(L10n.s(this, R.string.island_ask), false, v -> openApp(true));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ap.topMargin = dp(8);
        card.addView(askBtn, ap);
        box.addView(card);
        root.addView(box, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Before API 26, TYPE_PHONE is used for overlays; from API 26 on, TYPE_APPLICATION_OVERLAY
        // is used.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input to the window underneath. FLAG_LAYOUT_NO_LIMITS lets
        // a dragged window extend past the screen edges.
        lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // With TOP|CENTER_HORIZONTAL gravity, x is an offset from the horizontal centre and y is
        // an offset from the top. The defaults are therefore centred and 36dp down.
        lp.y = getSharedPreferences(PREFS, MODE_PRIVATE).getInt("island_y", dp(36));
        lp.x = getSharedPreferences(PREFS, MODE_PRIVATE).getInt("island_x", 0);

        // tap = expand, drag = reposition, long-press = open the app. Only a
        // deliberate drag really moves it.
        box.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state: the raw start point, the window origin at touch-down, whether the
            // drag threshold was crossed, and the down time.
            float sx, sy; int ox, oy; boolean moved; long down;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sx = e.getRawX(); sy = e.getRawY(); ox = lp.x; oy = lp.y;
                        moved = false; down = System.currentTimeMillis(); return true;
                    case MotionEvent.ACTION_MOVE:
                        // Uses the sum of the x and y distances, and once crossed it stays crossed
                        // for the gesture. For example, at density 2 the threshold is 16px, so a
                        // move of 5px right and 20px down (25) counts as a drag.
                        if (Math.abs(e.getRawX() - sx) + Math.abs(e.getRawY() - sy) > dp(8)) moved = true;
                        if (moved) {
                            lp.x = ox + (int) (e.getRawX() - sx);
                            // y is clamped so the window never goes above the top edge, while x is
                            // left unclamped.
                            lp.y = Math.max(0, oy + (int) (e.getRawY() - sy));
                            try { wm.updateViewLayout(root, lp); } catch (Exception ignored) {}
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // A drag saves the new offsets. An undragged press held for more than 550
                        // ms counts as a long press, decided only on release. Any other press is a
                        // tap.
                        if (moved) {
                            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                                    .putInt("island_x", lp.x).putInt("island_y", lp.y).apply();
                        } else if (System.currentTimeMillis() - down > 550) {
                            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            openApp(false);
                        } else {
                            toggle();
                        }
                        return true;
                }
                // Other actions, such as cancel, are not consumed.
                return false;
            }
        });
        // If the overlay cannot be added, the service stops itself, and the return skips the
        // pop-in animation.
        try { wm.addView(root, lp); }
        catch (Exception e) { stopSelf(); return; }
        // pop-in
        root.setScaleX(0.6f); root.setScaleY(0.6f); root.setAlpha(0f);
        root.animate().scaleX(1).scaleY(1).alpha(1).setDuration(420)
                .setInterpolator(new OvershootInterpolator(1.6f)).start();
    }

    private void toggle() {
        // a pending confirm keeps the card open — tap shouldn't collapse it away
        expanded = !expanded || !confirmId.isEmpty();
        card.setVisibility(expanded ? View.VISIBLE : View.GONE);
        if (expanded) {
            card.setAlpha(0f);
            card.animate().alpha(1).setDuration(220).start();
        }
        bounce();
    }

    /**
     * Shrinks to 0.94 and overshoots back to full size, as feedback after a toggle, an answer or a
     * new confirm.
     */
    private void bounce() {
        root.setScaleX(0.94f); root.setScaleY(0.94f);
        root.animate().scaleX(1).scaleY(1).setDuration(380)
                .setInterpolator(new OvershootInterpolator(2.2f)).start();
    }

    /** Resolve the pending confirm from the island itself. */
    private void answer(boolean allow) {
        // A second tap after answering does nothing, because confirmId is cleared before any new
        // snapshot arrives.
        if (confirmId.isEmpty()) return;
        // Sends "allow" or "deny" along with the confirm id. The row and card are then hidden
        // locally without waiting for a new snapshot.
        Vesta16Plugin.emitIslandAction(allow ? "allow" : "deny", confirmId);
        confirmId = "";
        cfRow.setVisibility(View.GONE);
        expanded = false;
        card.setVisibility(View.GONE);
        bounce();
    }

    // Ask Vesta (opens the assistant) or plain open (just the app).
    private void openApp(boolean ask) {
        // Ask targets AssistActivity with the vesta_assist extra; a plain open targets
        // MainActivity.
        Intent i = new Intent(this, ask ? AssistActivity.class : MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (ask) i.putExtra("vesta_assist", true);
        // If the first start throws, a plain MainActivity launch is tried, and a second failure is
        // swallowed.
        try { startActivity(i); } catch (Exception ignored) {
            try { startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (Exception ignored2) {}
        }
    }

    private void apply(JSONObject s) {
        // Does nothing before build has created the views, or when no snapshot has been stored
        // yet.
        if (s == null || root == null) return;
        // An unparsable colour leaves both the previous colour and the dot unchanged.
        try { color = Color.parseColor(s.optString("color", "#7c8cff")); ((GradientDrawable) dot.getBackground()).setColor(color); } catch (Exception ignored) {}
        boolean running = s.optBoolean("running", false);
        title.setText(s.optString("title", "Vesta"));
        // translated button labels, when provided
        if (s.has("allow") && allowBtn != null) allowBtn.setText(s.optString("allow"));
        if (s.has("deny") && denyBtn != null) denyBtn.setText(s.optString("deny"));
        if (s.has("ask") && askBtn != null) askBtn.setText(s.optString("ask"));
        status.setText(s.optString("status", ""));
        // A missing "progress" shows 0. The percent text is updated even while pct is hidden.
        int pctVal = s.optInt("progress", 0);
        pct.setText(pctVal + "%");
        pct.setVisibility(running ? View.VISIBLE : View.GONE);
        bar.setProgress(pctVal);

        // A new pending confirm expands the island and shows the approve/deny
        // row; the row hides once the confirm is gone.
        String cid = s.optString("confirmId", "");
        // Only a confirm id that differs from the current one opens the row. Repeating the same id
        // leaves the row as it is.
        if (!cid.isEmpty() && !cid.equals(confirmId)) {
            confirmId = cid;
            String label = s.optString("confirmTitle", L10n.s(this, R.string.island_approve));
            String det = s.optString("confirmDetail", "");
            // Details longer than 140 characters are cut with an ellipsis. For example, a
            // 200-character detail shows its first 140 characters followed by "…".
            if (!det.isEmpty()) label += "\n" + (det.length() > 140 ? det.substring(0, 140) + "…" : det);
            cfTitle.setText(label);
            cfRow.setVisibility(View.VISIBLE);
            expanded = true;
            card.setVisibility(View.VISIBLE);
            bounce();
        } else if (cid.isEmpty() && !confirmId.isEmpty()) {
            confirmId = "";
            cfRow.setVisibility(View.GONE);
        }

        // pulse the dot while work is running
        if (running && !(dot.getTag() instanceof ValueAnimator)) {
            // Fades the alpha from 1 to 0.55 and back every 1200 ms until cancelled.
            ValueAnimator a = ValueAnimator.ofFloat(1f, 0.55f, 1f);
            a.setDuration(1200); a.setRepeatCount(ValueAnimator.INFINITE);
            a.addUpdateListener(anim -> dot.setAlpha((float) anim.getAnimatedValue()));
            a.start(); dot.setTag(a);
        } else if (!running && dot.getTag() instanceof ValueAnimator) {
            ((ValueAnimator) dot.getTag()).cancel(); dot.setTag(null); dot.setAlpha(1f);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // "update" applies the stored snapshot and "relabel" rebuilds the notification. Any other
        // non-null intent with a "color" extra recolours the dot. START_STICKY asks the system to
        // restart the service if it is killed.
        if (intent != null && "update".equals(intent.getAction())) apply(pending);
        else if (intent != null && "relabel".equals(intent.getAction())) foreground();
        else if (intent != null && intent.getStringExtra("color") != null) {
            // dot is null when onCreate stopped the service before build ran.
            try { color = Color.parseColor(intent.getStringExtra("color")); if (dot != null) ((GradientDrawable) dot.getBackground()).setColor(color); } catch (Exception ignored) {}
        }
        return START_STICKY;
    }

    @Override public void onDestroy() {
        alive = false;
        // Cancels the pulse and removes the window. A failure to remove the window is swallowed.
        if (dot != null && dot.getTag() instanceof ValueAnimator) ((ValueAnimator) dot.getTag()).cancel();
        try { if (wm != null && root != null) wm.removeView(root); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
