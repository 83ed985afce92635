/*
 * Tests for SSPush through the SSGamePush and SSGameLocalPush entry points. They cover
 * subscription posts to the stub SSPush server, badge broadcasts, turning incoming GCM messages
 * into notifications through SSPushListenerService, and local pushes kept as AlarmManager alarms.
 * setUp pins the default locale to US so posts carry en/US. It also starts the stub servers and
 * the host, then clears this device's subscription history so that post(n) counts from zero. Posts
 * and alarms arrive asynchronously, so the helpers poll by advancing TestHost.run until the
 * expected state appears.
 */
package kr.co.sysavan.sspush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import host.TestHost;
import kr.co.sysavan.SSGameLocalPush;
import kr.co.sysavan.SSGamePush;
import kr.co.sysavan.ssgamelib.R;
import kr.co.sysavan.sspatcher.SSUDID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SSPushTest {
    /**
     * Default locale saved in setUp and restored in tearDown, so other tests keep their own.
     */
    Locale locale;
    String uid;

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        StubServers.start();
        TestHost.start();
        uid = SSUDID.getSSUDID(TestHost.app);
        // The stub server keys posts by SSUDID; dropping earlier tests' posts keeps the post
        // indexes starting at zero.
        StubServers.subscriptions.remove(uid);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /** The SSPush server's n-th subscription post from this device. */
    Map<String, String> post(int n) {
        // Polls up to 1000 rounds of TestHost.run(10), then fails with an AssertionError naming
        // the index and the device id.
        for (int i = 0; i < 1000; i++) {
            List<Map<String, String>> posts = StubServers.subscriptions.get(uid);
            // n is zero-based: post(1) needs at least two posts.
            if (posts != null && posts.size() > n)
                return posts.get(n);
            TestHost.run(10);
        }
        throw new AssertionError("no post " + n + " from " + uid);
    }

    @Test
    public void initSubscribesTheDeviceAndThePlayersTopicsArePostedAgain() {
        SSGamePush.initPushOld("host.TestHost$HostActivity", "Game", R.drawable.ic_launcher, "gaKey");
        Map<String, String> first = post(0);
        assertEquals("gaKey", first.get("appid"));
        assertEquals("gcm", first.get("method"));
        assertEquals("active", first.get("status"));
        assertTrue(first.get("devicetoken").startsWith("token-"));
        assertEquals("en", first.get("language"));
        assertEquals("US", first.get("country"));
        assertEquals("1.0", first.get("appversion"));
        // No playerkey is sent until a player is connected.
        assertFalse(first.containsKey("playerkey"));
        // initPushOld's own settings are kept by initPush
        assertEquals("host.TestHost$HostActivity", SSPush.getIntentClass(TestHost.app));
        assertEquals("Game", SSPush.getAppName(TestHost.app));
        assertEquals(R.drawable.ic_launcher, SSPush.getIconResVal(TestHost.app));

        SSGamePush.setPushConnectWithPlayer("pk-1", "news,event");
        Map<String, String> second = post(1);
        assertEquals("pk-1", second.get("playerkey"));
        assertEquals("news,event", second.get("topics"));
        // The second post reuses the token from the first rather than asking for a new one.
        assertEquals(first.get("devicetoken"), second.get("devicetoken"));

        // Unregistering only sets the pause flag that getPausePushNoti reports, and registerPush
        // clears it.
        SSGamePush.unregisterPush();
        assertTrue(SSPush.getPausePushNoti(TestHost.app));
        SSGamePush.registerPush();
        assertFalse(SSPush.getPausePushNoti(TestHost.app));
    }

    @Test
    public void pushOffTellsTheServerWithTheTokenItHadThenForgetsIt() {
        SSGamePush.initPushOld("host.TestHost$HostActivity", "Game", R.drawable.ic_launcher, "gaKey");
        String token = post(0).get("devicetoken");
        SSPush.setPushNoti(TestHost.app, false);
        // Turning push off posts status "uninstalled" with the token the device held before
        // forgetting it.
        Map<String, String> off = post(1);
        assertEquals("uninstalled", off.get("status"));
        assertEquals(token, off.get("devicetoken"));
        // The stored token is emptied asynchronously after that post, so the test waits for it.
        TestHost.waitUntil(() -> SSPushPref.getPref(TestHost.app, SSPushPref.PREF_GCM_DEVICETOKEN).isEmpty());
    }

    @Test
    public void theBadgeIsSetOnlyWhileBadgesAreOnAndClearedWhenTheyGoOff() {
        SSGamePush.initPushOld("host.TestHost$HostActivity", "Game", R.drawable.ic_launcher, "gaKey", 0xff00ff00);
        SSGamePush.setBadgeCnt(5);
        // The badge goes out as a BADGE_COUNT_UPDATE broadcast with badge_count and the launch
        // activity's class name.
        assertEquals(5, lastBadge().getIntExtra("badge_count", -1));
        assertEquals(TestHost.HostActivity.class.getName(), lastBadge().getStringExtra("badge_count_class_name"));
        // the next start has badges off: the old count is cleared
        SSPush.setBadgeEnabled(TestHost.app, false);
        SSGamePush.initPushOld("host.TestHost$HostActivity", "Game", R.drawable.ic_launcher, "gaKey");
        // Starting with badges off broadcasts a count of 0, and later counts also go out as 0
        // while badges stay off.
        assertEquals(0, lastBadge().getIntExtra("badge_count", -1));
        SSGamePush.setBadgeCnt(3);
        assertEquals(0, lastBadge().getIntExtra("badge_count", -1));
    }

    /**
     * Returns the latest BADGE_COUNT_UPDATE broadcast so far, or null if none was sent.
     */
    Intent lastBadge() {
        Intent last = null;
        for (Intent i : shadowOf(TestHost.app).getBroadcastIntents())
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
                last = i;
        return last;
    }

    /**
     * Builds an intent as GCM would deliver it, with msg_id, msg and the extension JSON as a
     * string, and runs the listener service on it directly.
     */
    static void receive(String msgId, String msg, JSONObject ext) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender")
                .putExtra("msg_id", msgId).putExtra("msg", msg).putExtra("extjson", ext.toString());
        // create then startCommand(0, 1) runs onStartCommand with flags 0 and start id 1 on this
        // thread.
        Robolectric.buildService(SSPushListenerService.class, gcm).create().startCommand(0, 1);
    }

    static List<Notification> posted() {
        return shadowOf(notifications()).getAllNotifications();
    }

    static NotificationManager notifications() {
        return (NotificationManager) TestHost.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messagesArePostedInTheirStyle() throws Exception {
        SSGamePush.initPushOld("host.TestHost$HostActivity", "Game", R.drawable.ic_launcher, "gaKey");
        receive("1", "Hello", new JSONObject().put("style", "txt"));
        receive("2", "Short", new JSONObject().put("style", "bigtxt").put("title", "News").put("big_msg", "The long story"));
        File pic = new File(TestHost.app.getCacheDir(), "pic.png");
        // A 40x20 PNG in the cache dir is passed by file URI as the big picture.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", pic);
        receive("3", "Look", new JSONObject().put("style", "bigpic").put("img", pic.toURI().toString()));

        assertEquals(3, posted().size());
        // The notification id is the message's msg_id, so message "1" is notification 1.
        Notification hello = shadowOf(notifications()).getNotification(1);
        // A plain txt message with no title falls back to the app name given at init.
        assertEquals("Game", hello.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", hello.extras.getString(Notification.EXTRA_TEXT));
        Notification news = shadowOf(notifications()).getNotification(2);
        assertEquals("News", news.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The long story", news.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Notification look = shadowOf(notifications()).getNotification(3);
        assertNotNull(look.extras.getParcelable(Notification.EXTRA_PICTURE));
        // Tapping opens the intent class given at init and carries the message as push_msg.
        Intent tap = shadowOf(look.contentIntent).getSavedIntent();
        assertEquals(TestHost.HostActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Look", tap.getStringExtra("push_msg"));
        // the earlier notification's tap still opens its own message
        assertEquals("Hello", shadowOf(hello.contentIntent).getSavedIntent().getStringExtra("push_msg"));
    }

    @Test
    public void pausedExpiredExcludedAndRepeatedMessagesPostNothing() throws Exception {
        SSGamePush.initPushOld("host.TestHost$HostActivity", "Game", R.drawable.ic_launcher, "gaKey");
        SSGamePush.unregisterPush();
        // A message received while paused is dropped, and registering again does not repost it.
        receive("1", "Paused", new JSONObject());
        SSGamePush.registerPush();
        // Every message after the pause is dropped for its own reason except the first "5". An
        // expired_date in the past drops it. The device country is US, so "kr, us" excludes it,
        // even with a space after the comma. include_countries "kr" leaves it out too. A repeated
        // msg_id posts only once.
        receive("2", "Old", new JSONObject().put("expired_date", "20200101"));
        receive("3", "Not here", new JSONObject().put("exclude_countries", "kr, us"));
        receive("4", "Only in Korea", new JSONObject().put("include_countries", "kr"));
        receive("5", "Once", new JSONObject());
        receive("5", "Once", new JSONObject());
        assertEquals(1, posted().size());
        assertEquals("Once", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aTapOpensTheStoreOrTheAppTheMessageNames() throws Exception {
        SSGamePush.initPushOld("host.TestHost$HostActivity", "Game", R.drawable.ic_launcher, "gaKey");
        receive("1", "Get it", new JSONObject().put("touch_evt", "market").put("touch_evt_data", "com.example.other"));
        receive("2", "Play", new JSONObject().put("touch_evt", "run_app").put("touch_evt_data", TestHost.app.getPackageName()));
        Notification market = shadowOf(notifications()).getNotification(1), run = shadowOf(notifications()).getNotification(2);
        // A market touch event opens the store page for touch_evt_data.
        assertEquals("market://details?id=com.example.other", shadowOf(market.contentIntent).getSavedIntent().getDataString());
        // run_app opens the named package's launcher activity, which for this app is HostActivity.
        assertEquals(TestHost.HostActivity.class.getName(), shadowOf(run.contentIntent).getSavedIntent().getComponent().getClassName());

        // a touch event this version does not know: the tap only dismisses
        receive("3", "Soon", new JSONObject().put("touch_evt", "coupon"));
        // An unknown touch event leaves the content intent without a component.
        assertNull(shadowOf(shadowOf(notifications()).getNotification(3).contentIntent).getSavedIntent().getComponent());
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) TestHost.app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Polls up to 500 rounds of TestHost.run(10) until the scheduled count matches, then asserts
     * it, so a timeout fails with both counts.
     */
    static void waitForAlarms(int n) {
        for (int i = 0; i < 500 && alarms().getScheduledAlarms().size() != n; i++)
            TestHost.run(10);
        assertEquals(n, alarms().getScheduledAlarms().size());
    }

    @Test
    public void aLocalPushIsAnAlarmThatPostsItsMessage() throws Exception {
        SSGameLocalPush.addLocalPush("k1", "20301231235959", "Come back", 1, "");
        waitForAlarms(1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The trigger time is the yyyyMMddHHmmss string parsed in the default time zone.
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").parse("20301231235959").getTime(), alarm.getTriggerAtMs());

        SSGameLocalPush.addLocalPush("k2", "20991231235959", "Later", 1, "");
        waitForAlarms(2);
        // Removing by key cancels only that key's alarm.
        SSGameLocalPush.removeLocalPush("k1");
        waitForAlarms(1);
        SSGameLocalPush.removeAllLocalPushes();
        waitForAlarms(0);
        SSGameLocalPush.addLocalPush("k3", "20200101000000", "Too late", 1, "");
        // Runs the looper first because waitForAlarms(0) would pass at once, before any async
        // scheduling. A time in the past must schedule nothing.
        TestHost.run(200);
        waitForAlarms(0);

        SSGameLocalPush.addLocalPush("k4", "20301231235959", "Come back", 1, "");
        waitForAlarms(1);
        // Broadcasts the alarm's saved intent instead of waiting for its trigger time; the
        // receiver then posts the stored message.
        TestHost.app.sendBroadcast(shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent());
        TestHost.run(50);
        assertEquals("Come back", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
