package app.myagent.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

/** اجرای یک چرخهٔ روال یا یادآور، حتی وقتی برنامه بسته است. */
public class RoutineWorker extends Worker {
  public RoutineWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  @Override
  public Result doWork() {
    Context ctx = getApplicationContext();
    String id = getInputData().getString("id");
    JSONObject routine = id == null ? null : Routines.find(ctx, id);
    // Returning success instead of retry keeps WorkManager from rerunning the work for a routine
    // that no longer exists.
    if (routine == null) return Result.success(); // روال حذف‌شده؛ زنجیره هم تمام می‌شود
    SharedPreferences p = Routines.prefs(ctx);
    long last = p.getLong("ran_" + id, 0);
    // Both the alarm and the WorkManager job fire for the same turn. A second run within 90 s of
    // the last one is dropped.
    if (System.currentTimeMillis() - last < 90 * 1000L) return Result.success(); // دوباره‌کاری آلارم

    // یادآور همان پیام یادآور را مستقیم تحویل می‌دهد
    String reply = "";
    String failed = "";
    if (!Routines.isReminder(routine)) {
      failed = "این کار هوشمند روی زمان‌بند قدیمی گوشی اجرا نشد. برنامه را باز نگه دارید یا از زمان‌بند سرور متصل استفاده کنید.";
    } else {
      reply = routine.optString("prompt", routine.optString("text", ""));
    }
    // The run time is stored before the notification is posted, so a duplicate trigger arriving
    // now sees it.
    p.edit().putLong("ran_" + id, System.currentTimeMillis()).apply();
    // ذخیرهٔ نتیجهٔ این اجرا
    try {
      JSONObject res = new JSONObject();
      res.put("id", id);
      res.put("name", routine.optString("name"));
      res.put("at", System.currentTimeMillis());
      res.put("reply", reply);
      res.put("error", failed);
      Routines.addResult(ctx, res);
    } catch (Exception ignored) {}
    String rname = routine.optString("name", "");
    String body = failed.isEmpty() ? reply : L10n.s(ctx, R.string.routine_failed) + " " + failed;
    // شناسهٔ اعلان = هش پایدارِ روال (نه ساعت): نوبت بعد همان اعلان را عوض می‌کند
    if (body.length() > 600) body = body.substring(0, 600) + "…";
    // Math.abs of a remainder in -999..999 gives ids 3000–3999.
    Notifier.post(ctx, 3000 + Math.abs(id.hashCode() % 1000), rname, body,
        "routine:" + id, null);
    // رفتن به نوبت بعد؛ فقط یادآورها از این‌جا دوباره صف می‌شوند
    try { routine.put("anchor", getInputData().getLong("at", System.currentTimeMillis())); } catch (Exception ignored) {}
    if (Routines.isReminder(routine)) Routines.enqueue(ctx, routine);
    return Result.success();
  }
}
