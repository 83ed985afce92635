/*
 * Tests for the SSServiceApi player, counter, event and vid clients against the stub servers. Each
 * listener calls put, which joins its arguments with spaces into one string on the blocking queue.
 * next then takes one string, waiting up to 10 s. Each request is followed by exactly one next, so
 * answers are checked in the order they were asked. initialize must run before any player call,
 * and the last test shows what happens otherwise.
 */
package kr.co.sysavan.ssserviceapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import host.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SSServiceApiTest {
    /**
     * Hands answers from whatever thread runs the listener to the test thread.
     */
    final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        TestHost.start();
    }

    /** The listener's values, as one string. */
    String next() throws InterruptedException {
        // A null poll means no answer within 10 s and fails the test.
        Object r = results.poll(10, TimeUnit.SECONDS);
        if (r == null)
            fail("no answer");
        return String.valueOf(r);
    }

    void put(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values)
            sb.append(sb.length() > 0 ? " " : "").append(v);
        results.add(sb.toString());
    }

    @Test
    public void aPlayerRegistersLogsInAndKeepsMetaAndInfo() throws Exception {
        SSServiceApi.initialize(TestHost.app);
        SSSApiPlayer player = SSServiceApi.playerInstance("Realm1");
        player.playerRegister((ok, isNew) -> put(ok, isNew));
        assertEquals("true true", next());
        player.playerRegister((ok, isNew) -> put(ok, isNew));
        // Registering the same player again succeeds but reports it as not new.
        assertEquals("true false", next());

        player.playerSetInfo("Hana", "hana@example.org", "pw1", null, (ok, msg) -> put(ok, msg));
        assertEquals("true null", next());
        player.playerSetInfo(null, null, "pw2", "wrong", (ok, msg) -> put(ok, msg));
        // Changing the password with a wrong old one fails with the message "wrong password".
        assertEquals("false wrong password", next());
        player.playerGetInfo((ok, info) -> put(ok, info.getJSONObject().optString("name"), info.getJSONObject().optString("email")));
        assertEquals("true Hana hana@example.org", next());
        player.playerLogin("hana@example.org", "pw1", ok -> put(ok));
        assertEquals("true", next());
        player.playerLogin("hana@example.org", "nope", ok -> put(ok));
        assertEquals("false", next());

        player.playerSetMeta("gold", JSONVar.valueOf(10), ok -> put(ok));
        assertEquals("true", next());
        player.playerGetMeta("gold", (ok, v) -> put(ok, v));
        // Meta comes back as an object with key and value.
        assertEquals("true {\"key\":\"gold\",\"value\":10}", next());
        player.playerSetMetaExtension("gold", JSONVar.valueOf(5), "t", null, "+", (ok, v, tag) -> put(ok, v.getJSONObject().opt("value"), tag));
        // The "+" extension adds 5 to the stored 10, giving 15, and echoes the tag "t".
        assertEquals("true 15 t", next());
        player.playerClearMeta("gold", "t2", (ok, tag) -> put(ok, tag));
        assertEquals("true t2", next());
        player.playerGetMeta("gold", (ok, v) -> put(ok, v));
        // After clearing, the key remains with a null value.
        assertEquals("true {\"key\":\"gold\",\"value\":null}", next());

        player.playerUnRegister(ok -> put(ok));
        assertEquals("true", next());
        // Unregistering also drops the player's private key.
        assertNull(player.getPrivateKey());
    }

    @Test
    public void countersAndEventsAnswerWithWhatTheServerCounted() throws Throwable {
        // a device west of UTC sends a negative offset
        TestHost.inTimeZone("America/New_York", this::countAndApplyEvents);
    }

    void countAndApplyEvents() throws Exception {
        SSServiceApi.initialize(TestHost.app);
        SSSApiCounter counter = SSServiceApi.counterInstance();
        counter.counterDetailSet("likes", 5, "Likes", null, (ok, key, detail) -> put(ok, key, detail));
        // The detail echoes key, value and title; the null fourth argument adds nothing to it.
        assertEquals("true likes {\"key\":\"likes\",\"value\":5,\"title\":\"Likes\"}", next());
        counter.counterDetailGet("likes", (ok, key, detail) -> put(ok, key, detail.optInt("value")));
        assertEquals("true likes 5", next());

        SSSApiPlayer player = SSServiceApi.playerInstance("realm2");
        player.playerRegister((ok, isNew) -> put(ok));
        // Consumes the registration answer so the event answers line up.
        next();
        SSSApiEvent events = SSServiceApi.eventInstance();
        events.eventList(player, false, (ok, list) -> put(ok, list.length()));
        assertEquals("true 2", next());
        events.eventApplyByEventId(player, 2, (ok, count) -> put(ok, count));
        // Applying by event id gives a count of 1, recommendEventApply raises it to 2, and
        // eventCheck reads back 2. Unknown event 9 fails with 0.
        assertEquals("true 1", next());
        events.recommendEventApply(player, 2, null, null, (ok, count) -> put(ok, count));
        assertEquals("true 2", next());
        events.eventCheck(player, 2, (ok, count) -> put(ok, count));
        assertEquals("true 2", next());
        events.recommendEventApply(player, 9, null, null, (ok, count) -> put(ok, count));
        assertEquals("false 0", next());
    }

    @Test
    public void videoUrlsComeSignedAndTheGeoIpIsLookedUp() throws Exception {
        SSServiceApi.initialize(TestHost.app);
        SSSApiVid vid = SSServiceApi.vidInstance();
        vid.vidSignedUrl("ep-1", list -> results.add(list));
        @SuppressWarnings("unchecked")
        ArrayList<SSSApiVid.SignedUrlInfo> files = (ArrayList<SSSApiVid.SignedUrlInfo>) results.poll(10, TimeUnit.SECONDS);
        assertEquals(2, files.size());
        // Each URL is signed with expires and sig query parameters.
        assertTrue(files.get(0).url.startsWith("https://vid.service.example/files/ep-1/720.mp4?expires="));
        assertTrue(files.get(0).url.contains("&sig="));
        assertTrue(files.get(0).isDefault);
        assertEquals(2.0, files.get(1).quality, 0);

        vid.vidSignedUrl(new SSSApiVid.OldSignedUrlParam("drama", "g1", "ko", "1", "2"), list -> put(list.size(), list.get(0).key, list.get(0).isDefault));
        // The old-style parameter set yields one file whose key is "k-d12", marked default.
        assertEquals("1 k-d12 true", next());
        vid.vidSignedUrl("ep-404", list -> put(list));
        // An unknown episode gives the listener a null list.
        assertEquals("null", next());

        vid.vidRequestGeoIp((ok, ip, country) -> put(ok, ip, country));
        assertEquals("true 127.0.0.1 null", next());
        vid.vidRequestGeoIp("1.2.3.4", (ok, ip, country) -> put(ok, ip, country));
        assertEquals("true 1.2.3.4 KR", next());
    }

    @Test
    public void aServerErrorReachesTheListenerAsAFailure() throws Exception {
        SSServiceApi.initialize(TestHost.app);
        // The stub answers its next request with 502, and the listener gets false with a null
        // detail but still the key.
        StubServers.failNext = 502;
        SSServiceApi.counterInstance().counterDetailGet("likes", (ok, key, detail) -> put(ok, key, detail));
        assertEquals("false likes null", next());
    }

    @Test
    public void aPlayerCallBeforeInitializeIsRefused() {
        SSSApiPlayer player = SSServiceApi.playerInstance("realm1");
        try {
            // Without initialize the call throws NullPointerException synchronously and the
            // listener is never called, so the queue stays empty.
            player.playerRegister((ok, isNew) -> put(ok));
            fail("registered without initialize");
        } catch (NullPointerException expected) {
        }
        assertNull(results.poll());
    }
}
