/*
 * Checks the small public helpers one at a time: FdActivity's edit distance, text similarity and
 * page vote, PermissionUtils' request and settings calls, ThrowableSuppressor and
 * Tools.ensureFile. None of the tests share state; each builds what it needs.
 */
package org.opencv.samples.facedetect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import throwables.ThrowableSuppressor;

/** Job 11: the small public calls. */
@RunWith(RobolectricTestRunner.class)
public class SmallCallsTest {

    @Test
    public void editDistanceAndTextSimilarity() {
        // kitten to sitting takes 3 edits (k to s, e to i, add g); an empty string is 2 insertions
        // from two chars, and a similarity of 0.5 goes with 2 of 4 chars differing.
        assertEquals(3, FdActivity.editDistance("kitten", "sitting"));
        assertEquals(2, FdActivity.editDistance("", "小熊"));
        assertEquals(1.0, FdActivity.textSimilarity("小熊过河", "小熊过河"), 1e-9);
        assertEquals(0.5, FdActivity.textSimilarity("小熊过河", "小熊上山"), 1e-9);
        assertEquals(0.0, FdActivity.textSimilarity("", "小熊"), 0);
    }

    @Test
    public void checkContinuityVotesForAPageWithItsOwnThreshold() throws Exception {
        FdActivity activity = new FdActivity();
        // With no matchJson set, no page is chosen.
        assertEquals("", activity.checkContinuity(new String[]{"5", "9"}));

        // Page "5" gets a threshold of 8; the first three calls build history and return "", and
        // the fourth returns "5".
        activity.matchJson = new JSONObject("{\"5\": 8}");
        String[] weak = {"5", "6", "7", "6"};
        for (int i = 0; i < 3; i++) {
            assertEquals("history too short", "", activity.checkContinuity(weak));
        }
        assertEquals("5", activity.checkContinuity(weak));

        // A fresh activity with no history, fed four times with a list where "5" is matched
        // weakly.
        FdActivity noise = new FdActivity();
        noise.matchJson = new JSONObject("{\"5\": 8}");
        for (int i = 0; i < 4; i++) {
            assertEquals("matches of 4 or less don't count", "", noise.checkContinuity(new String[]{"5", "4", "7", "3"}));
        }
    }

    @Test
    public void permissionUtilsAsksOnlyForWhatIsMissingAndOpensTheSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity shadow = shadowOf(activity);

        // CAMERA is already granted, so only RECORD_AUDIO is requested, with code 7.
        PermissionUtils.requestPermissions(activity, 7,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(7, shadow.getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With both granted, no request is made, so the last request recorded still has code 7.
        PermissionUtils.requestPermissions(activity, 8,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
        assertEquals(7, shadow.getLastRequestedPermission().requestCode);

        // The app details settings screen is started for result with code 152 and the package URI.
        PermissionUtils.openAppSettings(activity);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getData().toString());
        assertEquals(152, settings.requestCode);
    }

    @Test
    public void throwableSuppressorAddsTheSuppressedException() {
        Exception cause = new Exception("main");
        Exception other = new IllegalStateException("other");
        // The second exception is attached to the first as its only suppressed one; a null cause
        // must throw NullPointerException.
        new ThrowableSuppressor().addSuppressed(cause, other);
        assertArrayEquals(new Throwable[]{other}, cause.getSuppressed());
        try {
            new ThrowableSuppressor().addSuppressed(null, other);
        } catch (NullPointerException expected) {
            return;
        }
        throw new AssertionError("a null cause must be refused");
    }

    @Test
    public void ensureFileMakesFoldersAndFailsUnderAFile() throws Exception {
        // ensureFile makes nested folders and returns their path, and a second call on that path
        // returns it unchanged.
        File base = Files.createTempDirectory("ensure").toFile();
        String made = Tools.ensureFile(base + "/books/b1");
        assertTrue(new File(made).isDirectory());
        assertEquals(made, Tools.ensureFile(made));

        // Under a plain file the call must throw IOException and leave no folder behind.
        File plain = new File(base, "plain");
        assertTrue(plain.createNewFile());
        try {
            Tools.ensureFile(plain + "/inside");
        } catch (IOException expected) {
            assertNull(new File(plain, "inside").list());
            return;
        }
        throw new AssertionError("a folder can't be made under a file");
    }
}
