/*
 * Covers local notifications in three parts. NotificationCenter delivers posts to observers by
 * method name, NotificationPublisher forwards broadcast extras to NotificationAlarmService, and
 * the service chains alarms through a JSON list of entries. init starts the service with an "init"
 * intent and the entries. Each fireNext takes the next scheduled alarm, hands its saved intent to
 * the publisher and runs the service that broadcast started, so one entry is handled per step.
 * entries builds entry i with header Hi, type Ti and the given time.
 */
package com.telbelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.elephantgames.sitfshiddenobjects.googf2p.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
    /**
     * Any notification id works for the observer tests, so this one is reused.
     */
    private static final NotificationCenter.NotificationID ID = NotificationCenter.NotificationID.NotificationBillingInitFailed;
    private final Application app = RuntimeEnvironment.getApplication();

    public static class Observer
    {
        public final List<Object> seen = new ArrayList<>();
        /**
         * Reached through the name "seen" given to addObserver; it records the info of each posted
         * notification.
         */
        public void seen(NotificationCenter.Notification n) { seen.add(n.getInfo()); }
    }

    @Test
    public void observerRunsOnMainLooperAfterIdle()
    {
        Observer o = new Observer();
        NotificationCenter.sharedInstance().addObserver(o, "seen", ID, null);
        NotificationCenter.sharedInstance().postNotification(ID, "x");
        // Posting does not call the observer at once; delivery waits until the main looper runs.
        assertTrue(o.seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("x"), o.seen);
    }

    @Test
    public void wrongNameIsSkippedAndRemovedObserverIsNotCalled()
    {
        NotificationCenter center = NotificationCenter.sharedInstance();
        Observer kept = new Observer(), removed = new Observer();
        // An observer registered under a method name it lacks is skipped, and delivery to the
        // other registrations still happens.
        center.addObserver(kept, "missing", ID, null);
        center.addObserver(kept, "seen", ID, null);
        center.addObserver(removed, "seen", ID, null);
        // removed is taken off before the post, so it receives nothing.
        center.removeObserver(removed);
        center.postNotification(ID, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), kept.seen);
        assertTrue(removed.seen.isEmpty());
    }

    @Test
    public void initBroadcastStartsServiceWithInfo()
    {
        new NotificationPublisher().onReceive(app, new Intent().putExtra("init", true).putExtra("info", "[]"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationAlarmService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("init", false));
        assertEquals("[]", started.getStringExtra("info"));
    }

    @Test
    public void entryBroadcastForwardsExtrasOrDefaults()
    {
        NotificationPublisher publisher = new NotificationPublisher();
        publisher.onReceive(app, new Intent().putExtra("index", 2).putExtra("header", "H").putExtra("type", "T").putExtra("info", "I"));
        // An empty intent forwards index 0, "title text", "body text" and no info.
        publisher.onReceive(app, new Intent());
        // Started services come out in order, so the first one read belongs to the first
        // broadcast.
        assertEquals(List.of(2, "H", "T", "I"), extras(shadowOf(app).getNextStartedService()));
        assertEquals(Arrays.asList(0, "title text", "body text", null), extras(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void initSchedulesFirstEntryAtItsTime() throws Exception
    {
        // One hour ahead keeps the alarm in the future.
        long at = System.currentTimeMillis() + 3600_000;
        String info = entries(at, at + 1000);
        init(info);
        var alarm = alarms().peekNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        Intent saved = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationPublisher.class.getName(), saved.getComponent().getClassName());
        // The first alarm carries index 0, entry 0's header and type, and the whole info string,
        // so the chain can go on from it.
        assertEquals(List.of(0, "H0", "T0", info), extras(saved));
    }

    @Test
    public void entryIsShownOnlyWhileGameIsPausedOrAbsent() throws Exception
    {
        // Lets the shadow alarm manager accept exact alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        long at = System.currentTimeMillis() + 3600_000;
        init(entries(at, at + 1000, at + 2000));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        var game = Robolectric.buildActivity(NeActivity.class).setup();
        // While the game activity is resumed the entry is not shown, but the alarm for the next
        // entry is still scheduled.
        fireNext();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(at + 1000, alarms().peekNextScheduledAlarm().triggerAtTime);
        game.pause();
        fireNext();
        // A shown entry gets id 100 plus its index, 101 for entry 1, in channel NotificationsEG,
        // with a group summary posted under id -100.
        Notification shown = shadowOf(nm).getNotification(101);
        assertEquals(List.of("H1", "T1", "NotificationsEG", R.drawable.icon_notify), List.of(shown.extras.getString(Notification.EXTRA_TITLE),
                shown.extras.getString(Notification.EXTRA_TEXT), shown.getChannelId(), shown.getSmallIcon().getResId()));
        assertTrue((shadowOf(nm).getNotification(-100).flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        game.stop().destroy();
        // Reset to false, so entry 2 is shown because no game is present rather than because of a
        // paused flag left over.
        NeActivity.isPaused = false;
        fireNext();
        assertEquals("H2", shadowOf(nm).getNotification(102).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void chainEndsAfterLastEntryAndBadInfoIsLogged() throws Exception
    {
        init(entries(System.currentTimeMillis()));
        fireNext();
        // After the only entry fires, no further alarm is scheduled.
        assertNull(alarms().peekNextScheduledAlarm());
        // Info that is not JSON is logged as callNextNotifications ERROR under
        // NotificationAlarmServ.
        init("oops");
        assertTrue(ShadowLog.getLogsForTag("NotificationAlarmServ").stream().anyMatch(l -> l.msg.startsWith("callNextNotifications ERROR")));
    }

    private static List<Object> extras(Intent i)
    {
        // Flattens the four forwarded extras into one list for comparison, with -1 when no index
        // is present.
        return Arrays.asList(i.getIntExtra("index", -1), i.getStringExtra("header"), i.getStringExtra("type"), i.getStringExtra("info"));
    }

    private static String entries(long... times) throws Exception
    {
        JSONArray a = new JSONArray();
        for (int i = 0; i < times.length; i++)
            a.put(new JSONObject().put("header", "H" + i).put("type", "T" + i).put("time", times[i]));
        return a.toString();
    }

    private ShadowAlarmManager alarms()
    {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private void init(String info)
    {
        run(new Intent().putExtra("init", true).putExtra("info", info));
    }

    private void run(Intent intent)
    {
        // A new service instance is created for each intent and started with flags 0 and start id
        // 1.
        Robolectric.buildService(NotificationAlarmService.class, intent).create().startCommand(0, 1);
    }

    private void fireNext()
    {
        // getNextScheduledAlarm removes the alarm it returns, so the next peek sees the alarm
        // scheduled from this one.
        new NotificationPublisher().onReceive(app, shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent());
        run(shadowOf(app).getNextStartedService());
    }
}
