/*
 * Tests AppBridge.routinesSync and routineResults, which schedule, run and report routines. Each
 * routine gets unique work named "va_routine:" plus its id, and an AlarmManager alarm. Before each
 * test, WorkManager is set up with a SynchronousExecutor, so work driven by the TestDriver
 * finishes before run() returns. Results are then read through routineResults, and one read drains
 * them. Alarms are inspected and fired through the Robolectric shadow, and boot is simulated with
 * a broadcast.
 */
package app.myagent.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebLayer.Recorder.class, WebLayer.ServiceWorkers.class})
public class RoutinesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    // Fixed one hour ahead when the test instance is built; the reminder's time and the assertion
    // on its alarm both use this value.
    private final long at = System.currentTimeMillis() + 3600000;
    private MainActivity a;

    // Runs before each test. It grants notification permission so reminder notifications post, and
    // sets up WorkManager before the activity starts.
    @Before
    public void start() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        a = WebLayer.start(MainActivity.class, new Intent()).get();
    }

    private void sync(String routines) throws Exception {
        JSONObject r = WebLayer.call(a, "AppBridge", "routinesSync",
                new JSONObject().put("routines", new JSONArray(routines)));
        System.out.println("routinesSync: " + r);
        assertTrue(r.getBoolean("success"));
    }

    /** A reminder "r" due at `at` and a non-reminder "w" every 15 minutes. */
    private void syncBoth() throws Exception {
        sync("[{id:'r',name:'Tea',kind:'reminder',text:'Drink tea',times:[" + at + "]},"
                + "{id:'w',name:'News',prompt:'news',every_ms:900000}]");
    }

    private WorkInfo.State state(String id) throws Exception {
        List<WorkInfo> l = WorkManager.getInstance(app).getWorkInfosForUniqueWork("va_routine:" + id).get();
        // Returns the state of the newest entry under the name, or null when nothing was ever
        // scheduled.
        return l.isEmpty() ? null : l.get(l.size() - 1).getState();
    }

    private void run(String id) throws Exception {
        TestDriver d = WorkManagerTestInitHelper.getTestDriver(app);
        java.util.UUID u = WorkManager.getInstance(app).getWorkInfosForUniqueWork("va_routine:" + id).get().get(0).getId();
        // Meeting the constraints and the initial delay together makes the enqueued work run now,
        // on the synchronous executor.
        d.setAllConstraintsMet(u);
        d.setInitialDelayMet(u);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(am).getScheduledAlarms();
    }

    private JSONArray results() throws Exception {
        JSONObject r = WebLayer.call(a, "AppBridge", "routineResults", null);
        System.out.println("routineResults: " + r);
        return r.getJSONObject("data").getJSONArray("results");
    }

    @Test
    public void syncSchedulesWorkAndAlarmForBoth() throws Exception {
        syncBoth();
        assertEquals(WorkInfo.State.ENQUEUED, state("r"));
        assertEquals(WorkInfo.State.ENQUEUED, state("w"));
        assertEquals(2, alarms().size());
        // Expects alarm 0 to be routine w, every_ms 900000 = 15 min. The window from 890000 to
        // 900000 allows up to 10 s between scheduling and this check.
        long w = alarms().get(0).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(w > 890000 && w <= 900000);
        // Expects alarm 1 to be the reminder, set exactly at at.
        assertEquals(at, alarms().get(1).getTriggerAtMs());
    }

    @Test
    public void reminderRunNotifiesAndReportsOnce() throws Exception {
        syncBoth();
        run("r");
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Tea", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Drink tea", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens the chat for the routine, "routine:r".
        assertEquals("routine:r", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("openChat"));
        JSONArray res = results();
        assertEquals(1, res.length());
        assertEquals("Drink tea", res.getJSONObject(0).getString("reply"));
        // Reading results drains them, so a second call returns none.
        assertEquals(0, results().length());
    }

    @Test
    public void nonReminderRunRecordsFailure() throws Exception {
        syncBoth();
        run("w");
        JSONObject res = results().getJSONObject(0);
        assertEquals("w", res.getString("id"));
        // w is not a reminder and has a prompt, so its run is expected to record an error message.
        // Only its length is checked.
        assertTrue(res.getString("error").length() > 20);
    }

    @Test
    public void alarmStartsTheRun() throws Exception {
        syncBoth();
        shadowOf(am).fireAlarm(alarms().get(1));
        // Firing sends the alarm's PendingIntent; idling the main looper delivers it and lets the
        // run finish before results are read.
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray res = results();
        assertEquals(1, res.length());
        assertEquals("r", res.getJSONObject(0).getString("id"));
    }

    @Test
    public void bootReschedulesStoredRoutines() throws Exception {
        syncBoth();
        // Removes all work and alarms, so what appears after the boot broadcast must come from the
        // stored routines.
        WorkManager.getInstance(app).cancelAllWork();
        for (ScheduledAlarm s : alarms()) am.cancel(s.operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WorkInfo.State.ENQUEUED, state("r"));
        assertEquals(WorkInfo.State.ENQUEUED, state("w"));
        assertEquals(2, alarms().size());
    }

    @Test
    public void disabledRoutineGetsNothing() throws Exception {
        // enabled false: neither work nor an alarm is created.
        sync("[{id:'d',kind:'reminder',text:'x',times:[" + at + "],enabled:false}]");
        assertNull(state("d"));
        assertEquals(0, alarms().size());
    }

    @Test
    public void resyncWithoutRoutineCancelsItsAlarm() throws Exception {
        syncBoth();
        // A sync that omits r cancels r's alarm; the one left belongs to w.
        sync("[{id:'w',prompt:'news',every_ms:900000}]");
        assertEquals(1, alarms().size());
        assertEquals("w", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("id"));
    }
}
