/*
 * Drives the native game's movie player, message boxes and image picker, reading what each reports
 * from NativeHost.calls. Tests run TestHost before looking at the activity's layout or the latest
 * dialog, so the requested views exist by then. Message box buttons are set with box before
 * showing and stay in place for later boxes until the next reset. The picker is completed by
 * answering its pick intent through the activity's shadow.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceView;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.NativeHost;
import host.TestHost;
import kr.co.sysavan.ssgamelib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The native game's movie player, message boxes and image picker. */
@RunWith(RobolectricTestRunner.class)
public class SSGameMediaAndDialogsTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    @Test
    public void aMovieFromAnAssetOrAUrlReportsPlayThenStop() {
        // The player's SurfaceView is expected as the layout's first child once the host has run.
        SSGameMediaPlayer.initPlayer(false);
        TestHost.run(20);
        assertTrue(TestHost.activity.layout.getChildAt(0) instanceof SurfaceView);

        SSGameMediaPlayer.playMovie("http://vid.service.example/files/ep-1/720.mp4", false);
        TestHost.waitFor(NativeHost.calls, "onSSGameMediaPlayerPlayState(4)");
        // A URL movie reports state 1 then state 4, which the test name calls play then stop, with
        // nothing between.
        assertEquals("[onSSGameMediaPlayerPlayState(1), onSSGameMediaPlayerPlayState(4)]", NativeHost.calls.toString());

        NativeHost.calls.clear();
        // true marks an asset name; it reports the same two states.
        SSGameMediaPlayer.playMovie("intro.mp4", true);
        TestHost.waitFor(NativeHost.calls, "onSSGameMediaPlayerPlayState(4)");
        assertEquals("[onSSGameMediaPlayerPlayState(1), onSSGameMediaPlayerPlayState(4)]", NativeHost.calls.toString());

        SSGameMediaPlayer.releasePlayer();
        TestHost.run(20);
        // Releasing removes the surface, leaving the layout empty.
        assertEquals(0, TestHost.activity.layout.getChildCount());
    }

    /**
     * reset drops earlier buttons, then the given ones are added in order; that order decides the
     * index reported.
     */
    static void box(String... buttons) {
        SSGameMsgBox.reset();
        for (String b : buttons)
            SSGameMsgBox.addBtn(b);
    }

    /**
     * Runs the host first so the dialog has been built and shown before it is fetched.
     */
    static AlertDialog shown() {
        TestHost.run(20);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aMessageBoxReportsTheButtonPressedOr99WhenCancelled() {
        box("OK");
        SSGameMsgBox.showMsgBox("Hi", "Go", 7, 1);
        AlertDialog one = shown();
        assertEquals("Hi", shadowOf(one).getTitle());
        one.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The result carries the id passed to showMsgBox and the pressed button's index, here 0
        // for the only button.
        assertEquals("onSSGameMsgBoxResult(7, 0)", TestHost.waitFor(NativeHost.calls, "onSSGameMsgBoxResult(7"));

        box("Yes", "No");
        SSGameMsgBox.showMsgBox("Quit?", "", 8, 2);
        // With two buttons the second sits on the negative button and reports 1.
        shown().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("onSSGameMsgBoxResult(8, 1)", TestHost.waitFor(NativeHost.calls, "onSSGameMsgBoxResult(8"));

        box("Buy", "Later", "Never");
        SSGameMsgBox.showMsgBox("Offer", "", 9, 3);
        // With three buttons the middle one is neutral and reports 1; the third is negative and
        // reports 2.
        shown().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("onSSGameMsgBoxResult(9, 1)", TestHost.waitFor(NativeHost.calls, "onSSGameMsgBoxResult(9"));
        // There is no reset here, so Buy, Later and Never are still the buttons.
        SSGameMsgBox.showMsgBox("Offer", "", 10, 4);
        shown().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("onSSGameMsgBoxResult(10, 2)", TestHost.waitFor(NativeHost.calls, "onSSGameMsgBoxResult(10"));

        SSGameMsgBox.showMsgBox("Offer", "", 11, 5);
        // Cancelling without a button reports 99.
        shown().cancel();
        assertEquals("onSSGameMsgBoxResult(11, 99)", TestHost.waitFor(NativeHost.calls, "onSSGameMsgBoxResult(11"));
    }

    @Test
    public void anInputBoxReportsTheTextAndTheSameBoxTwiceShowsOnce() {
        box("OK");
        SSGameMsgBox.showMsgInputBox("Name", "Your name?", 12, 1);
        // The same title and message while the first is still open shows no second dialog; the
        // answer carries the first id, 12.
        SSGameMsgBox.showMsgInputBox("Name", "Your name?", 13, 1);
        AlertDialog dlg = shown();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ((EditText) dlg.findViewById(R.id.editTextDialogUserInput)).setText("Hana");
        // The text set in the EditText comes back as the result's third field.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("onSSGameMsgInputBoxResult(12, 0, Hana)", TestHost.waitFor(NativeHost.calls, "onSSGameMsgInputBoxResult"));

        // once answered, the same box may show again
        SSGameMsgBox.showMsgInputBox("Name", "Your name?", 14, 1);
        shown().cancel();
        // A cancelled input box reports 99 and empty text.
        assertEquals("onSSGameMsgInputBoxResult(14, 99, )", TestHost.waitFor(NativeHost.calls, "onSSGameMsgInputBoxResult(14"));
    }

    @Test
    public void aPickedImageIsCopiedToTheDestinationAndACancelGivesNoPath() throws Exception {
        File dst = new File(TestHost.app.getFilesDir(), "avatar.jpg");
        // 256 is passed through as the outputX extra of the pick intent.
        SSGameImagePicker.pickImageToFile(dst.getPath(), 256);
        TestHost.run(20);
        ShadowActivity.IntentForResult pick = shadowOf(TestHost.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(256, pick.intent.getIntExtra("outputX", 0));
        // the gallery writes the cropped picture where it was asked to
        File cropped = new File(((Uri) pick.intent.getParcelableExtra("output")).getPath());
        // The picture is written to the output Uri's path before the result is delivered, since
        // the destination is filled from there.
        Files.write(cropped.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        shadowOf(TestHost.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        // On success the callback carries the destination path, and the destination now holds the
        // bytes written.
        assertEquals("onSSGameImagePickerResult(" + dst.getPath() + ")", TestHost.waitFor(NativeHost.calls, "onSSGameImagePickerResult"));
        assertEquals("jpeg", new String(Files.readAllBytes(dst.toPath()), StandardCharsets.UTF_8));

        NativeHost.calls.clear();
        SSGameImagePicker.pickImageToFile(dst.getPath(), 256);
        TestHost.run(20);
        pick = shadowOf(TestHost.activity).getNextStartedActivityForResult();
        // A cancelled pick with no data reports an empty path and leaves the earlier copy
        // unchanged.
        shadowOf(TestHost.activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals("onSSGameImagePickerResult()", TestHost.waitFor(NativeHost.calls, "onSSGameImagePickerResult"));
        assertEquals("jpeg", new String(Files.readAllBytes(dst.toPath()), StandardCharsets.UTF_8));
    }
}
