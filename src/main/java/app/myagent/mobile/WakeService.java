/*
 * Runs a foreground microphone service that keeps restarting Android's on-device speech recognizer
 * and scans each partial and final result for the wake-word pattern. On a match it opens
 * AssistActivity with the rest of the phrase and releases the microphone. The static start and
 * stop methods set the shared requested flag before sending intents. onStartCommand checks that
 * flag, the action, the microphone permission and availability before going foreground and posting
 * listen on the main-thread handler. Recognizer callbacks reschedule listen after a delay from
 * backoff, and the static alive and paused flags gate every scheduled run.
 */
package app.myagent.mobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * سرویسِ پیش‌زمینه که روی دستگاه به واژهٔ بیداری «وستا» گوش می‌دهد و با
 * شنیدنش AssistActivity را باز می‌کند. دکمهٔ ایست توی نوتیف هست.
 */
public class WakeService extends Service {

  static final String CH = "vesta_wake";
  /** یعنی شنودِ واژهٔ بیداری فعّال است. */
  static volatile boolean alive = false;
  /** شنود موقتاً متوقف و میکروفون آزاد است. */
  static volatile boolean paused = false;

  /**
   * Set only by start(), so a null or stray intent cannot bring capture up on its own;
   * onStartCommand shuts down whenever this is false.
   */
  private static volatile boolean requested = false;
  /**
   * Lets the static stop() release the recognizer and restore sounds at once instead of waiting
   * for onDestroy; onDestroy clears it only if it still points at the same instance.
   */
  private static WakeService active;

  // vesta/vista/westa در لاتین، وستا/ویستا در فارسی.
  private static final Pattern WAKE = Pattern.compile(
    "(?i)(\\bhey\\s+)?(vesta|vista|westa|وستا|ویستا)"
  );

  /**
   * listen runs and the fired reset are posted here, so recognizer setup and flag changes stay on
   * the main thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  private SpeechRecognizer sr;
  private int muted = 0; // صدای سیستم و نوتیف بسته شده (۰=نه ۱=بله)
  // زبانِ تشخیصِ واژهٔ بیداری — اپ وقتی فعالش می‌کنه می‌فرسته ('fa'←«fa-IR»)؛
  // '' یعنی زبانِ سیستم.
  private String lang = "";
  /**
   * True from a successful startListening until a result or error callback; while it holds, listen
   * returns without starting a second session.
   */
  private boolean listening = false;
  /**
   * Consecutive failure count fed to backoff; reset on onReadyForSpeech, on results and on each
   * accepted start command.
   */
  private int fails = 0;

  /**
   * One shared Runnable instance, so removeCallbacks in schedule can cancel an already pending
   * run.
   */
  private final Runnable listenR = this::listen;

  /** تشخیصِ روی‌دستگاه فقط از اندروید ۱۲ به بعد در دسترس است. */
  static boolean available(Context ctx) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
      && SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx);
  }

  static void start(Context ctx, String lang) {
    // Set before the intent is sent, because onStartCommand rejects the intent when this flag is
    // false.
    requested = true;
    Intent i = new Intent(ctx, WakeService.class)
      .putExtra("lang", lang == null ? "" : lang);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i); else ctx.startService(i);
  }

  static void stop(Context ctx) {
    requested = false;
    alive = false;
    WakeService s = active;
    if (s != null) s.shutdownCapture();
    ctx.stopService(new Intent(ctx, WakeService.class));
  }

  private void shutdownCapture() {
    paused = true;
    listening = false;
    fired = false;
    // Drops both pending listen runs and a pending fired reset.
    ui.removeCallbacksAndMessages(null);
    destroyRecognizer();
    mute(false);
    stopForeground(true);
  }

  @Override
  public int onStartCommand(Intent in, int f, int id) {
    active = this;
    // A null intent, the notification's stop action or a cleared requested flag all lead to a full
    // shutdown.
    if (in == null || "stop".equals(in.getAction()) || !requested) {
      requested = false;
      alive = false;
      shutdownCapture();
      stopSelf();
      return START_NOT_STICKY;
    }
    // lang changes only when the extra is present, so intents without it keep the earlier
    // language.
    if (in.hasExtra("lang")) lang = in.getStringExtra("lang");
    // Pause leaves alive and requested set and only releases capture, so the service can continue
    // on a later intent.
    if ("pause".equals(in.getAction())) {
      shutdownCapture();
      return START_NOT_STICKY;
    }
    // Resume continues only if the service is still alive; otherwise it stops. When alive, it
    // falls through to the permission checks below.
    if ("resume".equals(in.getAction()) && !alive) {
      shutdownCapture();
      stopSelf();
      return START_NOT_STICKY;
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
      != PackageManager.PERMISSION_GRANTED || !available(this)) {
      alive = false;
      shutdownCapture();
      stopSelf();
      return START_NOT_STICKY;
    }
    // paused must be cleared before schedule, which posts only when alive is true and paused is
    // false.
    paused = false;
    fails = 0;
    alive = true;
    foreground();
    if (!listening) schedule(300L);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent i) { return null; }

  @SuppressWarnings("deprecation")
  private void foreground() {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The channel is created once and reused on later calls.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null
      && nm.getNotificationChannel(CH) == null) {
      NotificationChannel ch = new NotificationChannel(CH,
        L10n.s(this, R.string.wake_channel), NotificationManager.IMPORTANCE_MIN);
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
    }
    // The notification action sends the stop action back to onStartCommand, which shuts the
    // service down fully.
    PendingIntent stop = PendingIntent.getService(this, 7102,
      new Intent(this, WakeService.class).setAction("stop"),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // لمسِ نوتیف = باز کردنِ خودِ اپ.
    PendingIntent open = PendingIntent.getActivity(this, 7101,
      new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification n = new NotificationCompat.Builder(this, CH)
      .setSmallIcon(R.drawable.ic_stat_vesta)
      .setColor(0xff636ff6)
      .setContentTitle(L10n.s(this, R.string.wake_on))
      .setContentText(L10n.s(this, R.string.wake_tip))
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .setContentIntent(open)
      .addAction(0, L10n.s(this, R.string.wake_pause), stop)
      .build();
    // اندروید ۱۴ نوعِ سرویسِ پیش‌زمینه (میکروفون) را لازم دارد.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(7101, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    } else {
      startForeground(7101, n);
    }
  }

  /** صدای سیستم و نوتیف را هنگامِ شنیدن می‌بندد و بعد برمی‌گرداند. */
  private void mute(boolean on) {
    android.media.AudioManager am =
      (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
    if (am == null) return;
    try {
      int[] st = {
        android.media.AudioManager.STREAM_SYSTEM,
        android.media.AudioManager.STREAM_NOTIFICATION,
      };
      // The muted flag makes muting happen once and unmuting only after a mute, so repeated calls
      // do not stack; any exception is ignored.
      if (on && muted == 0) {
        for (int s : st) am.adjustStreamVolume(s, android.media.AudioManager.ADJUST_MUTE, 0);
        muted = 1;
      } else if (!on && muted == 1) {
        for (int s : st) am.adjustStreamVolume(s, android.media.AudioManager.ADJUST_UNMUTE, 0);
        muted = 0;
      }
    } catch (Exception e) {}
  }

  private void schedule(long ms) {
    ui.removeCallbacks(listenR);
    // Nothing is posted once stopped or paused, so a queued retry cannot bring capture back.
    if (alive && !paused) ui.postDelayed(listenR, ms);
  }

  /**
   * فاصلهٔ تلاشِ دوباره: بی‌نتیجه یا سکوت زود، شلوغیِ تشخیص‌دهنده و بقیهٔ
   * خطاها نمایی تا سقفِ ۳۰ ثانیه.
   */
  static long backoff(int err, int n) {
    // No-match and silence retry after 250 ms. Busy starts at 2000 ms and doubles: n=3 gives
    // 16000, n=4 or more gives 32000, capped to 30000. Other errors start at 1000 ms: n=4 gives
    // 16000, n=5 or more gives 30000. The exponent cap keeps the shift small.
    if (err == SpeechRecognizer.ERROR_NO_MATCH
        || err == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) return 250L;
    if (err == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) return Math.min(30000, 2000L << Math.min(4, n));
    return Math.min(30000, 1000L << Math.min(5, n));
  }

  private void listen() {
    if (paused || !alive) return;
    // نمایشگر خاموش (سرویس زنده می‌مونه) → نه صدا، نه مصرفِ مایک.
    android.os.PowerManager pm =
      (android.os.PowerManager) getSystemService(POWER_SERVICE);
    // With the screen off, the recognizer is dropped and sounds restored, and the screen is
    // checked again every 4 seconds.
    if (pm != null && !pm.isInteractive()) {
      listening = false;
      destroyRecognizer();
      mute(false);
      schedule(4000);
      return;
    }
    if (sr == null) {
      final SpeechRecognizer current;
      try {
        // Availability is checked again each time a recognizer is built; if it is gone, the whole
        // service stops.
        if (!available(this)) {
          requested = false;
          alive = false;
          shutdownCapture();
          stopSelf();
          return;
        }
        // current is kept final so the callbacks can ignore events from a recognizer that has
        // since been destroyed and replaced.
        current = SpeechRecognizer.createOnDeviceSpeechRecognizer(this);
        sr = current;
      } catch (Exception e) {
        sr = null;
        // Post-increment: the first failure uses n=0, giving a 1000 ms retry.
        schedule(backoff(SpeechRecognizer.ERROR_CLIENT, fails++));
        return;
      }
      current.setRecognitionListener(new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle b) {
          if (sr == current) fails = 0;
        }
        @Override public void onError(int e) {
          if (!alive || paused || sr != current) return;
          listening = false;
          if (e == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) { stopSelf(); return; }
          // بی‌نتیجه و سکوت خطای واقعی نیستند؛ بقیه تشخیص‌دهنده را از نو می‌سازند.
          if (e != SpeechRecognizer.ERROR_NO_MATCH
              && e != SpeechRecognizer.ERROR_SPEECH_TIMEOUT) { fails++; destroyRecognizer(); }
          // For no-match or silence, fails is unchanged and the recognizer is kept, so the retry
          // comes after 250 ms.
          schedule(backoff(e, fails));
        }
        @Override public void onResults(Bundle b) {
          if (sr != current || !alive || paused) return;
          listening = false;
          fails = 0;
          // On a match, check has already shut capture down; otherwise the next session starts 250
          // ms later on the same recognizer.
          if (!check(b)) schedule(250);
        }
        @Override public void onPartialResults(Bundle b) {
          if (sr != current || !alive || paused) return;
          // A partial match ends the session without waiting for final results.
          if (check(b)) { listening = false; destroyRecognizer(); }
        }
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float v) {}
        @Override public void onBufferReceived(byte[] b) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onEvent(int e, Bundle b) {}
      });
    }
    // An existing recognizer is reused across sessions.
    if (listening) return;
    mute(true);
    Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    it.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    it.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
    it.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
    it.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 1500L);
    // These string-keyed extras request at least 8 s per session and ending after 1.5 s of
    // silence.
    it.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 8000L);
    it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, wakeLang(lang, Locale.getDefault().toLanguageTag()));
    try {
      sr.startListening(it);
      // Set only after the start call returns, so a throwing start leaves listening false.
      listening = true;
    } catch (Exception e) {
      listening = false;
      destroyRecognizer();
      schedule(backoff(SpeechRecognizer.ERROR_CLIENT, fails++));
    }
  }

  /** زبانِ تشخیصِ wake. '' یعنی زبانِ سیستم؛ 'fa'←«fa-IR». */
  static String wakeLang(String saved, String systemTag) {
    // With saved "" and system "en-US", the result is "en-US"; "fa" gives "fa-IR"; "de-DE" is
    // returned as is.
    if (saved == null || saved.isEmpty()) return systemTag;
    return saved.equals("fa") ? "fa-IR" : saved;
  }

  /**
   * Blocks a second launch for 6 seconds, or until shutdownCapture clears it.
   */
  private boolean fired = false;

  private boolean check(Bundle b) {
    ArrayList<String> r = b == null ? null
      : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    if (r == null || fired || paused || !alive) return false;
    for (String s : r) {
      if (s == null) continue;
      java.util.regex.Matcher m = WAKE.matcher(s);
      if (m.find()) {
        fired = true;
        ui.postDelayed(() -> fired = false, 6000);
        // "hey vesta, what time is it" loses "hey vesta", then the leading comma and space,
        // leaving "what time is it".
        String said = WAKE.matcher(s).replaceFirst("").replaceAll("^[\\s,،.]+", "").trim();
        Intent go = new Intent(this, AssistActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
          .putExtra("vesta_call", true)
          .putExtra("vesta_said", said);
        // A failed launch is ignored, and capture is still shut down.
        try { startActivity(go); } catch (Exception e) {}
        // میکروفون را آزاد کن.
        shutdownCapture();
        return true;
      }
    }
    return false;
  }

  private void destroyRecognizer() {
    // sr is cleared before cancel and destroy, so late callbacks from the old recognizer fail the
    // sr == current test.
    SpeechRecognizer r = sr;
    sr = null;
    if (r != null) {
      try { r.cancel(); } catch (Exception e) {}
      try { r.destroy(); } catch (Exception e) {}
    }
  }

  @Override public void onDestroy() {
    requested = false;
    alive = false;
    shutdownCapture();
    if (active == this) active = null;
    super.onDestroy();
  }
}
