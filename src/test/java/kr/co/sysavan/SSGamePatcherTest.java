/*
 * Runs the patcher end to end against a patch tree that StubServers serves from a temporary
 * folder. setUp writes two content files and builds in-memory version and app info objects; tests
 * adjust them and add events, then call publish, which writes the list file and the version file
 * the patcher fetches first. Patching starts through the Unity front end or the native
 * SSGamePatcher, and each test follows the callbacks recorded in TestHost.unityCalls or
 * NativeHost.calls. Later tests check what a finished patch leaves: downloaded files, event popups
 * and their history rows, memory figures and batched web logs.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.imageio.ImageIO;

import host.NativeHost;
import host.TestHost;
import kr.co.sysavan.ssgamelib.unity.SSUnityGamePatcher;
import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSPatcherDBHelper;
import kr.co.sysavan.sspatcher.SSUDID;
import kr.co.sysavan.sspatcher.popup.ImagePopupView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SSGamePatcherTest {
    /**
     * Prefix of every URL written into the list and version files; the path after it matches the
     * path under root.
     */
    static final String BASE = "http://fs.patcher.example/";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Path root;
    /**
     * Entries for files under files/, in the order addFile saw them; publish serialises it.
     */
    JSONArray list = new JSONArray();
    JSONObject version;
    JSONObject appInfo;
    /**
     * Events added by event; setUp puts this array into version, and publish writes version as it
     * stands at that moment, so events must be added first.
     */
    JSONArray events = new JSONArray();

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        root = tmp.getRoot().toPath();
        StubServers.patchRoot = root;
        StubServers.webLogs.clear();
        TestHost.start();
        addFile("files/a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        addFile("files/b.json", "{\"b\":2}".getBytes(StandardCharsets.UTF_8));
        // App version 1.0 gives no update prompt in the plain tests, which raise it to 2.0 when
        // they want one; action_log_cnt_per_once sets the web-log batch size of 3.
        appInfo = new JSONObject().put("version", 1.0).put("notice", "").put("force_update", 0)
                .put("action_log_cnt_per_once", 3);
        version = new JSONObject().put("version", 1).put("notice", "").put("app_info", appInfo).put("event", events);
    }

    /**
     * Writes data under root and returns its MD5; only paths starting files/ become list entries,
     * so the list, version and event image files stay out of the patch list.
     */
    String addFile(String path, byte[] data) throws Exception {
        Files.createDirectories(root.resolve(path).getParent());
        Files.write(root.resolve(path), data);
        String md5 = md5(data);
        if (path.startsWith("files/"))
            list.put(new JSONObject().put("url", BASE + path).put("checksum", md5));
        return md5;
    }

    static String md5(byte[] data) throws Exception {
        // Same 32-digit zero-padded hex form that patcher.calcMD5 is compared against.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    void publish() throws Exception {
        publish("c1");
    }

    void publish(String cmsId) throws Exception {
        // The list's data field holds the list as a JSON string, not as a nested array.
        byte[] listFile = new JSONObject().put("version", 1).put("data", list.toString()).toString().getBytes(StandardCharsets.UTF_8);
        // The list always goes to list/c1.json whatever the cms id, and its checksum goes into
        // listdata.
        String listMd5 = addFile("list/c1.json", listFile);
        version.put("listdata", new JSONObject().put("url", BASE + "list/c1.json").put("checksum", listMd5).put("localpath", "list.json"));
        // The version file name is the cms id followed by _gals; this is the first request a patch
        // makes.
        addFile("app/version/" + cmsId + "_gals", version.toString().getBytes(StandardCharsets.UTF_8));
    }

    SSUnityGamePatcher unityPatch() {
        return unityPatch("c1");
    }

    SSUnityGamePatcher unityPatch(String cmsId) {
        // Unity callbacks are routed through the patcher before init so none are missed.
        SSUnityGamePatcher patcher = TestHost.unity(SSUnityGamePatcher.sharedInstance());
        // The config is a JSON string with cmsId and appId.
        patcher.initPatcher("{\"cmsId\":\"" + cmsId + "\",\"appId\":\"a1\"}");
        return patcher;
    }

    String completeUnityPatch() {
        SSUnityGamePatcher patcher = unityPatch();
        // The check callback's argument is the list after the first space; passing it back
        // unchanged accepts every file.
        String check = TestHost.waitFor(TestHost.unityCalls, "OnSSPatcherCheckToBeUpdatedFileUnity");
        patcher.resumeCheckToBeUpdatedFile(check.substring(check.indexOf(' ') + 1));
        TestHost.waitFor(TestHost.unityCalls, "OnSSPatcherPatchComplete");
        return check;
    }

    @Test
    public void unityPatchDownloadsTheFilteredFilesAndReportsProgress() throws Exception {
        publish();
        String check = completeUnityPatch();

        // The game is offered the whole list exactly as published.
        assertEquals("OnSSPatcherCheckToBeUpdatedFileUnity " + list, check);
        // Two files give progress 0, 50 and 100 percent, then a final status of 100 and
        // completion.
        assertEquals("[OnSSPatcherFirstTimeAppInstall , " + check + ", OnSSPatcherDownloadStatus 0.0, OnSSPatcherDownloadStatus 50.0,"
                + " OnSSPatcherDownloadStatus 100.0, OnSSPatcherDownloadStatus 100, OnSSPatcherPatchComplete ]", TestHost.unityCalls.toString());
        SSUnityGamePatcher patcher = SSUnityGamePatcher.sharedInstance();
        String url = BASE + "files/a.txt";
        assertTrue(patcher.isPatchFileExist(url));
        assertFalse(patcher.isPatchFileExist(BASE + "files/none.txt"));
        // The local name is the URL path after the base with the slash replaced by an underscore,
        // in the app's files directory.
        assertEquals(TestHost.app.getFilesDir() + "/files_a.txt", patcher.getPatchFilePath(url));
        assertEquals("alpha", patcher.getTextDataFromUrl(url));
        // A URL with no downloaded file gives empty text.
        assertEquals("", patcher.getTextDataFromUrl(BASE + "files/none.txt"));
        assertEquals(list.toString(), patcher.getListConfig());
        // the first install had no list before the downloaded one
        assertEquals("", ((SSPatcher.ListConfig) ReflectionHelpers.getField(SSPatcher.inst(), "mPrevListConfig")).data);
        assertEquals(list.getJSONObject(0).getString("checksum"), patcher.calcMD5(patcher.getPatchFilePath(url)));
        // A directory has no file content to hash, so calcMD5 gives an empty string.
        assertEquals("", patcher.calcMD5(TestHost.app.getFilesDir().getPath()));
    }

    @Test
    public void nativePatchAsksTheGameToFilterAndSkipsFilesAlreadyThere() throws Exception {
        publish();
        SSGamePatcher.initPatcher("c1", "a1");
        TestHost.waitFor(NativeHost.calls, "onPatchComplete");
        // The native game gets the same sequence, with progress as files done out of the total.
        assertEquals("[onFirstTimeAppInstall(), onCheckToBeUpdatedFile(" + list + "), onNotiDownloadStatus(0, 2),"
                + " onNotiDownloadStatus(1, 2), onNotiDownloadStatus(2, 2), onPatchComplete()]", NativeHost.calls.toString());
        StubServers.requests.clear();

        // the game starts again: the version is fetched, the list and the files are already here
        TestHost.start();
        // After the host starts again over the files already here, the game's filter keeps only
        // b.json, so the total becomes 1.
        NativeHost.filterAnswer = "[{\"url\":\"" + BASE + "files/b.json\",\"checksum\":\"" + list.getJSONObject(1).getString("checksum") + "\"}]";
        SSGamePatcher.initPatcher("c1", "a1");
        TestHost.waitFor(NativeHost.calls, "onPatchComplete");
        // The third call reports one file of one done.
        assertEquals("onNotiDownloadStatus(1, 1)", NativeHost.calls.get(2));
        // Only the version file is fetched: the list and b.json already match their checksums
        // locally.
        assertEquals("[GET fs.patcher.example/app/version/c1_gals]", fileRequests());
        assertEquals("{\"b\":2}", SSGamePatcher.getTextDataFromUrl(BASE + "files/b.json"));
    }

    static String fileRequests() {
        // Copying the requests to an array first keeps the loop off the live list.
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (String r : StubServers.requests.toArray(new String[0]))
            if (r.contains("fs.patcher.example"))
                out.add(r);
        return out.toString();
    }

    @Test
    public void startWithoutVersionInfoCompletesWhenTheVersionServerIsDown() {
        // Nothing is published, so the version fetch fails; with this flag the patch still
        // completes and the version config stays null.
        SSGamePatcher.setStartWithoutVersionInfo(true);
        unityPatch();
        TestHost.waitFor(TestHost.unityCalls, "OnSSPatcherPatchComplete");
        assertNull(SSPatcher.inst().getVersionConfig());
    }

    @Test
    public void withoutVersionInfoTheStartStopsAtAConnectionDialog() {
        SSGamePatcher.setStartWithoutVersionInfo(false);
        // Without the flag the start halts at a Retry dialog after the first-install call.
        unityPatch();
        TestHost.waitFor(TestHost.unityCalls, "OnSSPatcherFirstTimeAppInstall");
        AlertDialog dlg = waitForDialog();
        assertEquals("Could not connect to the server. Check your network and try again.", shadowOf(dlg).getMessage());
        assertEquals("Retry", dlg.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Even after 300 more rounds no completion arrives while the dialog waits.
        TestHost.run(300);
        assertFalse(TestHost.unityCalls.toString().contains("PatchComplete"));
    }

    AlertDialog waitForDialog() {
        // Runs the host up to 500 rounds until a dialog exists, then fails if none appeared.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++)
            TestHost.run(10);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dlg);
        return dlg;
    }

    @Test
    public void aNewerAppVersionShowsTheUpdateDialogAndTheNotice() throws Exception {
        // App version 2.0 without the force flag brings an update dialog that can be cancelled.
        appInfo.put("version", 2.0).put("notice", "Version 2 is out.");
        version.put("notice", "Maintenance at 3 AM.");
        publish();
        unityPatch();
        TestHost.waitFor(TestHost.unityCalls, "OnSSPatcherPatchComplete");
        // With an update pending, the file check is skipped and the patch completes.
        assertFalse(TestHost.unityCalls.toString().contains("CheckToBeUpdatedFile"));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Maintenance at 3 AM.", shadowOf(notice).getMessage());
        // Two dialogs: the update prompt shown first, the version notice shown last.
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
        AlertDialog update = (AlertDialog) ShadowAlertDialog.getShownDialogs().get(0);
        assertEquals("Version 2 is out.", shadowOf(update).getMessage());
        assertEquals("Cancel", update.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void aForcedUpdateBlocksTheStartAndEndsTheApp() throws Exception {
        // force_update 1 makes the prompt block the start.
        appInfo.put("version", 2.0).put("notice", "Update now.").put("force_update", 1);
        // Published and patched under cms id game_googlemarket; the update button is then expected
        // to open a market details link for the app's package.
        publish("game_googlemarket");
        unityPatch("game_googlemarket");
        AlertDialog update = waitForDialog();
        TestHost.run(300);
        assertFalse(TestHost.unityCalls.toString().contains("PatchComplete"));
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.run(50);
        assertEquals("market://details?id=" + TestHost.app.getPackageName(), TestHost.lastStarted().getDataString());
        // Pressing update also kills the process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * Builds an event active over a wide date window, with a board link per id, the given dialog
     * and an expose rule of type and value, and appends it to events; publish must run afterwards.
     */
    JSONObject event(String id, JSONObject dialog, String exposeType, int value) throws Exception {
        JSONObject e = new JSONObject().put("event_id", id).put("start_date", "20240101000000").put("end_date", "20991231235959")
                .put("url", "http://board.example/" + id).put("dialog", dialog)
                .put("expose", new JSONObject().put("type", exposeType).put("value", value));
        events.put(e);
        return e;
    }

    @Test
    public void aTextEventShowsOverTheGameAndItsHistoryLimitsIt() throws Exception {
        event("welcome", new JSONObject().put("type", "alert").put("title", "Welcome").put("message", "Hi!")
                .put("ok_btn", "Go").put("close_btn", "Close"), "times", 1);
        // The alert is exposed at most 1 time and has an OK and a Close button.
        publish();
        completeUnityPatch();

        SSUnityGamePatcher.sharedInstance().showEvents();
        AlertDialog dlg = waitForDialog();
        assertEquals("Welcome", shadowOf(dlg).getTitle());
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.run(50);
        // OK opens the event's board link.
        assertEquals("http://board.example/welcome", TestHost.lastStarted().getDataString());
        // The history row counts one showing.
        assertEquals("1", history("welcome"));
        // Closing with OK reports 1 to the game.
        assertEquals("1", TestHost.unityResult("OnSSPatcherEventPopupClosed"));

        // shown once, and within the hour: not again
        ShadowAlertDialog.reset();
        SSUnityGamePatcher.sharedInstance().showEvents();
        TestHost.run(100);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        FrameLayout content = TestHost.activity.findViewById(android.R.id.content);
        // Only the game's own view remains under content, so no overlay was added.
        assertEquals(1, content.getChildCount());
    }

    String history(String eventId) {
        // Reads the _data column of the event's history row, or null when there is none; the
        // cursor closes with the try block.
        try (Cursor c = new SSPatcherDBHelper(TestHost.app).getReadableDatabase().rawQuery(
                "SELECT _data FROM " + SSPatcherDBHelper.getEventHistoryDBName() + " WHERE _event_id=?", new String[] {eventId})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void aPeriodEventWaitsTheWholePeriodEvenAcrossMidnight() throws Exception {
        // Expose type period with value 24 holds the event back for 24 hours after a showing.
        event("daily", new JSONObject().put("type", "alert").put("title", "Daily").put("message", "Bonus")
                .put("close_btn", "Close"), "period", 24);
        publish();
        completeUnityPatch();
        SSPatcher.Event daily = SSPatcher.inst().getVersionConfig().eventList.get(0);
        // onShow is called directly to record a showing now.
        daily.onShow();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.HOUR_OF_DAY, 24);
        // The stored time starts with the hour 24 hours ahead, so a showing at 23:00 stores the
        // next day's date with hour 23, not the same day's.
        assertEquals(new SimpleDateFormat("yyyyMMddHH", Locale.US).format(tomorrow.getTime()), history("daily").substring(0, 10));
    }

    @Test
    public void anImageEventKeepsItsClickAreasAcrossShowings() throws Exception {
        // A blank 100 by 50 image, enough to give the popup a size.
        BufferedImage img = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        String md5 = addFile("event/banner.png", png.toByteArray());
        // until_ok with value 0; ok_rect and close_rect are x, y, width, height in image pixels.
        event("banner", new JSONObject().put("type", "image")
                .put("image", new JSONObject().put("url", BASE + "event/banner.png").put("checksum", md5).put("localpath", "event_banner.png"))
                .put("ok_rect", new JSONArray("[0,0,50,50]")).put("close_rect", new JSONArray("[90,0,10,10]")), "until_ok", 0);
        publish();
        completeUnityPatch();
        // The image named inside the event is downloaded with the patch to its localpath.
        assertTrue(TestHost.app.getFileStreamPath("event_banner.png").exists());

        // shown over the game, a close removes the overlay and tells the game
        SSUnityGamePatcher.sharedInstance().showEvents();
        TestHost.run(50);
        FrameLayout content = TestHost.activity.findViewById(android.R.id.content);
        // Child 1 is the event overlay over the game view; the popup sits two levels inside it,
        // and its child 2 is the close area.
        ViewGroup overlay = (ViewGroup) content.getChildAt(1);
        ((ViewGroup) ((ViewGroup) overlay.getChildAt(0)).getChildAt(0)).getChildAt(2).performClick();
        // Closing through the close area reports 0, and the overlay is removed.
        assertEquals("0", TestHost.unityResult("OnSSPatcherEventPopupClosed"));
        assertEquals(1, content.getChildCount());

        RelativeLayout parent = new RelativeLayout(TestHost.activity);
        // The same event is laid out twice into a fresh parent; the close area must come out
        // identical both times, so scaling is not applied twice.
        int[] firstClose = closeArea(parent);
        assertArrayEqualsTo(firstClose, closeArea(parent));
        // The close area's width must not be zero.
        assertNotEquals(0, firstClose[2]);

        // the close area [90,0,10,10] ends at the right edge of the drawn image
        ImagePopupView popup = (ImagePopupView) ((ViewGroup) parent.getChildAt(0)).getChildAt(0);
        // Close x plus width must reach the popup's width within 1 pixel: 90 + 10 = 100 image
        // pixels map to the right edge.
        assertEquals(popup.getLayoutParams().width, firstClose[0] + firstClose[2], 1);
        popup.getChildAt(2).performClick();
        assertEquals(0, parent.getChildCount());
        // A close leaves history 0 for this event.
        assertEquals("0", history("banner"));
    }

    int[] closeArea(RelativeLayout parent) {
        // checkEventsInternal must report an event shown into parent; the close area's margins and
        // size come back as left, top, width, height.
        assertTrue(SSPatcher.inst().checkEventsInternal(parent, true));
        ImagePopupView popup = (ImagePopupView) ((ViewGroup) parent.getChildAt(0)).getChildAt(0);
        View close = popup.getChildAt(2);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) close.getLayoutParams();
        return new int[] {lp.leftMargin, lp.topMargin, lp.width, lp.height};
    }

    static void assertArrayEqualsTo(int[] expected, int[] actual) {
        // Compares the printed arrays so a failure shows both.
        assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(actual));
    }

    @Test
    public void availableMemoryIsWhatLiesAboveTheLowMemoryThreshold() {
        ActivityManager am = (ActivityManager) TestHost.app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 900 MiB available with a 200 MiB threshold gives 700 MiB.
        info.availMem = 900L << 20;
        info.threshold = 200L << 20;
        shadowOf(am).setMemoryInfo(info);
        SSUnityGamePatcher patcher = TestHost.unity(SSUnityGamePatcher.sharedInstance());
        assertEquals(700L << 20, patcher.HWUtilsGetAvailableMem());
        // A threshold above what is available yields 0, not a negative figure.
        info.threshold = 1000L << 20;
        shadowOf(am).setMemoryInfo(info);
        assertEquals(0, patcher.HWUtilsGetAvailableMem());
    }

    @Test
    public void webLogsQueueUntilTheBatchSizeTheVersionFileGives() throws Exception {
        // Logged before any version is known, so the entry waits in the queue.
        SSGameWebLog.addLogArgs("stage", "7");
        SSGameWebLog.sendLog("game_start");
        publish();
        completeUnityPatch();
        // Once the patch sets the batch size, the queued entry goes out in one batch.
        TestHost.waitUntil(() -> StubServers.webLogs.size() == 1);
        JSONObject batch = new JSONObject(StubServers.webLogs.get(0));
        // The batch id is the device id, which equals SSUDID for the app.
        assertEquals(SSGameWebLog.getDeviceID(), batch.getString("id"));
        assertEquals(SSUDID.getSSUDID(TestHost.app), batch.getString("id"));
        JSONObject first = batch.getJSONArray("log").getJSONObject(0);
        assertEquals("game_start", first.getString("event"));
        // Arguments added by addLogArgs are merged into the logged entry.
        assertEquals("7", first.getString("stage"));

        SSGameWebLog.sendLog("one");
        SSGameWebLog.sendLog("two");
        // Two entries are below the batch size of 3, so nothing is sent.
        TestHost.run(300);
        assertEquals(1, StubServers.webLogs.size());
        SSGameWebLog.sendLog("three");
        TestHost.waitUntil(() -> StubServers.webLogs.size() == 2);
        // The third entry fills the batch and all three go out together.
        assertEquals(3, new JSONObject(StubServers.webLogs.get(1)).getJSONArray("log").length());
    }
}
