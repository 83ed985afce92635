/*
 * Builds the game side every SDK bridge needs and lets tests and the script host drive time. start
 * resets the SDK's static state, builds the game activity and registers it as launcher, plugs in
 * media and billing behaviour, and hands application, activity and queue to each bridge. Results
 * reach the game two ways, native ones through NativeHost's shadows and Unity ones through UNITY,
 * and both pass through output. The run family advances the main looper in step with real time,
 * drains started activities through system, and polls until a result, a condition or silence
 * arrives, failing after a fixed real-time limit.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;

import com.facebook.AccessToken;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.co.sysavan.SSGameBoard;
import kr.co.sysavan.SSGameContentProxy;
import kr.co.sysavan.SSGameCoupon;
import kr.co.sysavan.SSGameIAP;
import kr.co.sysavan.SSGameIServiceAPI;
import kr.co.sysavan.SSGameImagePicker;
import kr.co.sysavan.SSGameLocalPush;
import kr.co.sysavan.SSGameMediaPlayer;
import kr.co.sysavan.SSGameMsgBox;
import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.SSGamePush;
import kr.co.sysavan.SSGameUtils;
import kr.co.sysavan.SSGameWebView;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.NativeFacebookManager;
import kr.co.sysavan.ssgamelib.unity.SSUnityCBHandler;
import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSSharedAppContext;
import kr.co.sysavan.sspush.SSPush;
import kr.co.sysavan.ssutils.SSUtils;

import org.json.JSONObject;
import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BillingService;

/**
 * The game's side, shared by the host example and the tests: the game activity, its start-up
 * wiring of every bridge, the queue that runs results on the main looper, Unity's CallFunc
 * handler, and waiting for results while the main looper runs.
 */
public class TestHost {
    /**
     * The listener name given to every Unity facade; CallFunc receives it back and prints it
     * before the method.
     */
    public static final String LISTENER = "HostListener";
    /**
     * Every CallFunc as "method param" in arrival order; unityResult removes each line it returns.
     */
    public static final List<String> unityCalls = Collections.synchronizedList(new ArrayList<String>());
    public static volatile boolean print = false;
    /**
     * Nanosecond time of the last recorded call or print, moved forward by output; settle measures
     * quiet from it.
     */
    static volatile long lastOutput = System.nanoTime();

    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** A game's GL-thread queue: results run on the main looper, in order. */
    public static final CommonGLQueueMessage QUEUE = new CommonGLQueueMessage() {
        @Override
        public void run(Runnable r) {
            // Each runnable goes behind those already posted, so results run in the order queued,
            // and only while run idles the looper.
            MAIN.post(r);
        }
    };
    /** Unity's side of CallFunc. */
    public static final SSUnityCBHandler UNITY = new SSUnityCBHandler() {
        @Override
        public void CallFunc(String listener, String method, String param) {
            // Method and param are joined by one space, which unityResult relies on to split them
            // again.
            String line = method + " " + param;
            unityCalls.add(line);
            output(print ? "unity " + listener + "." + line : null);
        }
    };

    public static HostActivity activity;
    public static Application app;
    /** The Play Store's billing service on this device. */
    public static BillingService billing;
    /** Every activity the SDK or game started, in order (the SDK's own ones were launched). */
    public static final List<Intent> started = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Controllers of the SDK activities that system launched, in launch order. system removes and
     * destroys finished ones, and HostExample's back acts on the last.
     */
    static final List<ActivityController<? extends Activity>> running = new ArrayList<ActivityController<? extends Activity>>();

    /** The game's activity: a FrameLayout content view, results handed to the SDK. */
    public static class HostActivity extends Activity {
        public FrameLayout layout;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            layout = new FrameLayout(this);
            setContentView(layout);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Results returned to the game's activity go to the image picker first, then to the
            // Facebook callback manager when one has been set up.
            SSGameImagePicker.onSSGameImagePickerActivityResult(requestCode, resultCode, data);
            if (NativeFacebookManager.sharedInstance().getCallBackManager() != null)
                NativeFacebookManager.sharedInstance().getCallBackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    /** A fresh SDK state, then the game's activity and its start-up calls to the bridges. */
    public static HostActivity start() {
        // The reset comes first, so the bridge set-up below starts from empty static state rather
        // than an earlier start's.
        resetSdk();
        // the SDK's own clock reads (instrumented) follow the looper clock: set it to the real time
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // setup drives create, start and resume, so layout exists before it is handed to the media
        // player below.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        app = activity.getApplication();
        // the game's manifest: its activity is the launcher
        ComponentName launcher = new ComponentName(app, HostActivity.class);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // The SDK's shared context is pointed at the application both through its ContextWrapper
        // base and through its static field, each written reflectively.
        setField(ContextWrapper.class, SSSharedAppContext.sharedInstance(), "mBase", app);
        setField(SSSharedAppContext.class, null, "gAppBaseContext", app);
        // the device plays any movie, for a second; one from a URL is all buffered, once, as it plays
        // (Robolectric posts a playback event twice when start() runs in the prepared listener)
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Every movie lasts 1000 ms with no preparation delay; when the data source contains
            // "://", an event 1 ms in reports full buffering.
            ShadowMediaPlayer.MediaInfo movie = new ShadowMediaPlayer.MediaInfo(1000, 0);
            AtomicBoolean told = new AtomicBoolean();
            if (ReflectionHelpers.<String>getField(source, "dataSource").contains("://"))
                movie.scheduleEventAtOffset(1, (player, shadow) -> {
                    if (!told.getAndSet(true))
                        buffered(player);
                });
            return movie;
        });
        // The billing bind intent is answered with this BillingService, so the SDK's billing
        // connection reaches it in-process.
        billing = new BillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);

        // Each bridge receives the application, activity, queue or layout it uses before any
        // bridge method runs; the image picker's temporary path is the relative name picker.
        SSUtils.setApp(app);
        SSPatcher.inst().setApplication(app);
        SSGameUtils.setApplication(app);
        SSGameUtils.setActivity(activity);
        SSGamePatcher.setApplication(app);
        SSGamePatcher.setActivity(activity);
        SSGamePatcher.setQueueMessage(QUEUE);
        SSGameIServiceAPI.setActivity(activity);
        SSGameIServiceAPI.setQueueMessage(QUEUE);
        SSGameContentProxy.setApplication(app);
        SSGameContentProxy.setQueueMessage(QUEUE);
        SSGameMsgBox.setActivity(activity);
        SSGameMsgBox.setQueueMessage(QUEUE);
        SSGameImagePicker.setActivity(activity);
        SSGameImagePicker.setQueueMessage(QUEUE);
        SSGameImagePicker.setTemporaryPath("picker");
        SSGameIAP.setApplication(app);
        SSGameIAP.setActivity(activity);
        SSGameIAP.setQueueMessage(QUEUE);
        SSGameBoard.setActivity(activity);
        SSGameBoard.setQueueMessage(QUEUE);
        SSGameCoupon.setActivity(activity);
        SSGameCoupon.setQueueMessage(QUEUE);
        SSGameWebView.setActivity(activity);
        SSGameWebView.setQueueMessage(QUEUE);
        SSGamePush.setApplication(app);
        SSGameLocalPush.setApplication(app);
        SSGameMediaPlayer.setActivity(activity);
        SSGameMediaPlayer.setLayoutParent(activity.layout);
        SSGameMediaPlayer.setQueueMessage(QUEUE);
        NativeFacebookManager.sharedInstance().setQueueMessage(QUEUE);
        NativeFacebookManager.sharedInstance().init(app, activity);
        return activity;
    }

    /** The player's source is all buffered: its buffering listener hears 100%. */
    static void buffered(MediaPlayer player) {
        // MediaPlayer keeps the listener in a private field with no getter, so it is read
        // reflectively; with none registered, nothing is reported.
        MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        if (listener != null)
            listener.onBufferingUpdate(player, 100);
    }

    /** Unity's start-up for one SSUnity* facade: its CallFunc handler, listener name and activity. */
    public static <T> T unity(T facade) {
        try {
            for (Method m : facade.getClass().getMethods()) {
                if (m.getName().equals("setUnityCBHandler"))
                    m.invoke(facade, UNITY);
                else if (m.getName().equals("setUnityListener"))
                    m.invoke(facade, LISTENER);
                else if (m.getName().equals("setActivity"))
                    m.invoke(facade, activity);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return facade;
    }

    /** The SDK's singletons and handlers from an earlier test or run are dropped. */
    static void resetSdk() {
        // The recording lists and filterAnswer are emptied first, so waitFor and unityResult never
        // see lines from a previous start.
        started.clear();
        running.clear();
        NativeHost.calls.clear();
        NativeHost.filterAnswer = null;
        unityCalls.clear();
        // Static fields to reset, as class and field name; nested classes use the $ form that
        // Class.forName expects.
        String[][] fields = {
                {"kr.co.sysavan.sspatcher.SSPatcher", "mInst"},
                {"kr.co.sysavan.sspatcher.SSWebLog", "mInst"},
                {"kr.co.sysavan.sspatcher.SSWebLog", "sPendingQueries"},
                {"kr.co.sysavan.sspatcher.SSApi", "sInst"},
                {"kr.co.sysavan.sspatcher.SSUDID", "gUniqueDeviceId"},
                {"kr.co.sysavan.sspatcher.SSActivityLifeCycleObserver", "gSharedCallback"},
                {"kr.co.sysavan.SSGameIServiceAPI", "mInfo"},
                {"kr.co.sysavan.ssgamelib.unity.SSUnityGamePatcher", "mInst"},
                {"kr.co.sysavan.ssgamelib.unity.SSUnityGameIServiceAPI", "mInst"},
                {"kr.co.sysavan.ssiap.PurchaseManager", "gInstance"},
                {"kr.co.sysavan.ssiap.PurchaseManager", "gStoreImplInstance"},
                {"kr.co.sysavan.ssiap.PurchaseManager$StoreConfig", "GoogleVendorPublicKey"},
                {"kr.co.sysavan.SSGameIAP", "mPublishingStore"},
                {"kr.co.sysavan.ssgamelib.unity.SSUnityGameIAP", "mInst"},
                {"kr.co.sysavan.ssgamelib.unity.SSUnityGameBoard", "mInst"},
                {"kr.co.sysavan.ssgamelib.unity.SSUnityGameCoupon", "mInst"},
                {"kr.co.sysavan.SSGameContentProxy", "mMapDownloadTasks"},
                {"kr.co.sysavan.ssgamelib.NativeFacebookManager", "sInst"},
                {"kr.co.sysavan.ssutils.SSContactsList", "mInst"},
                {"host.Device$Contacts", "people"},
                {"host.Device$ShadowMakerCertificates", "makerApps"},
                {"com.facebook.share.widget.ShareDialog", "posted"},
                {"kr.co.sysavan.sspush.SSPush", "sClient"},
                {"kr.co.sysavan.sspush.SSPush", "sNotificationListener"},
                {"kr.co.sysavan.ssserviceapi.SSServiceApi", "gContext"},
                {"kr.co.sysavan.ssserviceapi.SSSApiPlayer", "gContext"},
                {"kr.co.sysavan.ssserviceapi.SSSApiPlayer", "gRealm2SSApiPlayer"},
                {"kr.co.sysavan.ssserviceapi.SSSApiCounter", "gContext"},
                {"kr.co.sysavan.ssserviceapi.SSSApiCounter", "gInstance"},
                {"kr.co.sysavan.ssserviceapi.SSSApiEvent", "gContext"},
                {"kr.co.sysavan.ssserviceapi.SSSApiEvent", "gInstance"},
                {"kr.co.sysavan.ssserviceapi.SSSApiVid", "gContext"},
                {"kr.co.sysavan.ssserviceapi.SSSApiVid", "gInstance"},
        };
        for (String[] f : fields) {
            try {
                Class<?> c = Class.forName(f[0]);
                Field field = c.getDeclaredField(f[1]);
                field.setAccessible(true);
                Object v = field.get(null);
                // Collections and maps are emptied in place, keeping the same object; any other
                // value is set to null. A class or field that cannot be found or written stops the
                // reset with an IllegalStateException naming it.
                if (v instanceof Collection)
                    ((Collection<?>) v).clear();
                else if (v instanceof Map)
                    ((Map<?, ?>) v).clear();
                else
                    field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(f[0] + "." + f[1], e);
            }
        }
        // Every bridge's Unity handler is cleared and the patcher leaves Unity mode until a facade
        // is wired again.
        SSGamePatcher.setUnityMode(false);
        SSGamePatcher.setUnityHandler(null);
        SSGameIServiceAPI.setUnityHandler(null);
        SSGameIAP.setUnityHandler(null);
        SSGameBoard.setUnityHandler(null);
        SSGameCoupon.setUnityHandler(null);
        // Some fields get fresh values rather than null: a new empty JSONObject for the IAP extra
        // data and a written value for the message box's previous data. Pushes are also shown in
        // the foreground again, and any Facebook token is cleared.
        setField(SSGameIAP.class, null, "mExtraData", new JSONObject());
        SSPush.mShowPushOnForeground = true;
        AccessToken.setCurrentAccessToken(null);
        SSGameMsgBox.reset();
        setField(SSGameMsgBox.class, null, "mPrevData", "");
    }

    /**
     * The system's part: activities the SDK starts for itself are launched, finished ones
     * destroyed; every started activity is kept in started.
     */
    static void system() {
        // Nothing can be drained before start has set app.
        if (app == null)
            return;
        Intent intent;
        // getNextStartedActivity consumes each intent, so every start lands in started once.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(intent);
            ComponentName c = intent.getComponent();
            // Only components under the SDK's package prefix are built and set up; the game's own
            // and implicit intents are only recorded.
            if (c != null && c.getClassName().startsWith("kr.co.sysavan.")) {
                try {
                    running.add(Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), intent).setup());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Finished activities leave running and are torn down through pause, stop and destroy, so
        // running keeps only live ones.
        for (Iterator<ActivityController<? extends Activity>> it = running.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                it.remove();
                controller.pause().stop().destroy();
            }
        }
    }

    /** The launched SDK activity of that class, if it runs. */
    public static <T extends Activity> T running(Class<T> c) {
        // The first match in launch order wins; null when none is running.
        for (ActivityController<? extends Activity> controller : running)
            if (c.isInstance(controller.get()))
                return c.cast(controller.get());
        return null;
    }

    public static Intent lastStarted() {
        // Running the looper for 10 ms first lets a pending start reach started through system.
        run(10);
        return started.isEmpty() ? null : started.get(started.size() - 1);
    }

    static void setField(Class<?> c, Object target, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void output(String line) {
        // Every call and print counts as activity, even when the line is null because printing is
        // off.
        lastOutput = System.nanoTime();
        if (line != null)
            System.out.println(line);
    }

    /** Runs the main looper for ms of real time, its clock kept in step. */
    public static void run(long ms) {
        // Each step sleeps about 10 ms, then idles the looper by exactly the real time passed
        // since the previous step, so the looper clock keeps pace with the wall clock. For
        // example, run(25) might step at 11, 22 and 33 ms elapsed, idling 11 ms each time, and
        // stop once done reaches 25. The loop runs at least once even for 0, and each step calls
        // system.
        long start = System.currentTimeMillis(), done = 0;
        do {
            sleep(10);
            long elapsed = System.currentTimeMillis() - start;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed - done));
            done = elapsed;
            system();
        } while (done < ms);
    }

    /** Waits for Unity's next CallFunc of method and gives its parameter. */
    public static String unityResult(String method) {
        // The prefix includes the trailing space, so onInit does not match a line for onInitDone.
        // The matched line is removed so the next call waits for a later one, and the parameter is
        // everything after that space.
        String line = waitFor(unityCalls, method + " ");
        unityCalls.remove(line);
        return line.substring(method.length() + 1);
    }

    /** Runs steps on a device set to the time zone id, then sets the zone back. */
    public static void inTimeZone(String id, ThrowingRunnable steps) throws Throwable {
        // The old default is restored in finally, even if steps throws.
        TimeZone tz = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(id));
        try {
            steps.run();
        } finally {
            TimeZone.setDefault(tz);
        }
    }

    /** Runs the main looper until condition holds. */
    public static void waitUntil(java.util.function.BooleanSupplier condition) {
        // The condition is checked before each 10 ms step, so one already true returns at once;
        // after 15 s of real time the wait fails with an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            run(10);
        }
    }

    /** Runs the main looper until an entry of list starts with prefix, and returns it. */
    public static String waitFor(List<String> list, String prefix) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Iterating a synchronized list requires holding its lock. The first matching entry in
            // arrival order is returned and left in the list.
            synchronized (list) {
                for (String s : list)
                    if (s.startsWith(prefix))
                        return s;
            }
            run(10);
        }
        throw new AssertionError("no " + prefix + " in " + list);
    }

    /** Runs the main looper until nothing new was printed or called for quietMs. */
    public static void settle(long quietMs) {
        // Resetting lastOutput first makes settle wait at least quietMs, and any call or print
        // restarts the window. For example, settle(800) with one result at 500 ms returns after
        // about 1300 ms. The whole wait is capped at 30 s of real time.
        lastOutput = System.nanoTime();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && (System.nanoTime() - lastOutput) / 1000000 < quietMs)
            run(20);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it; the sleep just ends
            // early.
            Thread.currentThread().interrupt();
        }
    }
}
