/*
 * Exercises NativeFacebookManager login and feed sharing through the Facebook SDK, reading
 * outcomes from the Unity messages OnFBLogin and OnFBFeed. FacebookSdk.answerNextWith makes the
 * next SDK request end with the given answer, such as a cancel or an error message, and
 * ShareDialog.posted collects what was shared. The last argument of feed decides what happens when
 * logged out: with true nothing happens, with false a login is started first, and the static
 * shareFeed also logs in first and then posts.
 */
package kr.co.sysavan.ssgamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.share.internal.ShareFeedContent;
import com.facebook.share.widget.ShareDialog;

import host.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeFacebookManagerTest {
    NativeFacebookManager fb;

    @Before
    public void setUp() {
        TestHost.start();
        fb = TestHost.unity(NativeFacebookManager.sharedInstance());
    }

    @Test
    public void aLoginGrantsTheAskedPermissionsAndAFeedIsPosted() {
        assertFalse(fb.isLoggedIn());
        fb.Login();
        assertEquals("true", TestHost.unityResult("OnFBLogin"));
        assertTrue(fb.isLoggedIn());
        // Login must request user_friends among the permissions it asks for.
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("user_friends"));

        fb.feed("Stage 3", "Cleared!", "My game", "http://example.org", true);
        assertEquals("true", TestHost.unityResult("OnFBFeed"));
        ShareFeedContent post = (ShareFeedContent) ShareDialog.posted.get(0);
        assertEquals("http://example.org", post.link);
        assertEquals("Stage 3", post.linkName);
    }

    @Test
    public void aFeedWhileLoggedOutLogsInFirstUnlessItComesAfterALogin() {
        // Logged out with true: nothing is sent, not even a failure, and the 200 ms wait confirms
        // no late message.
        fb.feed("Stage 3", "Cleared!", "My game", "http://example.org", true);
        TestHost.run(200);
        assertTrue(TestHost.unityCalls.isEmpty());

        // The static entry point logs in first and then posts, so the two messages arrive in that
        // order.
        NativeFacebookManager.shareFeed("Stage 3", "Cleared!", "My game", "http://example.org");
        TestHost.waitFor(TestHost.unityCalls, "OnFBFeed");
        assertEquals("[OnFBLogin true, OnFBFeed true]", TestHost.unityCalls.toString());
        assertEquals("My game", ((ShareFeedContent) ShareDialog.posted.get(0)).linkCaption);
    }

    @Test
    public void aCancelledOrFailedLoginOrShareReportsFalse() {
        FacebookSdk.answerNextWith("cancel");
        fb.Login();
        assertEquals("false", TestHost.unityResult("OnFBLogin"));
        // The failing answer is used up by the login that feed starts, so the feed is never
        // attempted and no OnFBFeed follows.
        FacebookSdk.answerNextWith("network down");
        fb.feed("Stage 3", "Cleared!", "My game", "http://example.org", false);
        assertEquals("false", TestHost.unityResult("OnFBLogin"));
        TestHost.run(200);
        assertTrue(TestHost.unityCalls.isEmpty());

        fb.Login();
        assertEquals("true", TestHost.unityResult("OnFBLogin"));
        // A cancelled share reports false and posts nothing.
        FacebookSdk.answerNextWith("cancel");
        fb.feed("Stage 3", "Cleared!", "My game", "http://example.org", true);
        assertEquals("false", TestHost.unityResult("OnFBFeed"));
        assertTrue(ShareDialog.posted.isEmpty());
    }
}
