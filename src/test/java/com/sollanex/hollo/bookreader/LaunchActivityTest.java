/*
 * Tests LaunchActivity's delayed agreement dialog under Robolectric, advancing the main looper by
 * set amounts of time. On the first start the dialog appears after the delay. Its two links open
 * WebActivity, and OK stores the flag and opens CaptureActivity. A later start with a deviceId
 * stored skips the dialog and opens FdActivity. Cancel and leaving before the delay are checked in
 * their own tests.
 */
package com.sollanex.hollo.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zxing.android.CaptureActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.samples.facedetect.FdActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: first start and the agreement dialog. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private LaunchActivity start() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // 1000 ms of looper time must pass with no dialog, then 300 ms more, 1300 ms in all, by
        // which time the dialog must be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull("no dialog before 1.2 s", ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    /**
     * Searches the view tree depth first and returns the clickable spans of the first TextView
     * that has any, or null.
     */
    private static ClickableSpan[] findLinks(View view) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
            if (spans.length > 0) return spans;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ClickableSpan[] found = findLinks(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void okStoresTheFlagAndOpensTheCardScanThenASecondStartSkipsTheDialog() {
        LaunchActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ClickableSpan[] links = findLinks(dialog.getWindow().getDecorView());
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            // Each link must start WebActivity with the app site's url, and that intent is taken
            // right after its click.
            link.onClick(null);
            Intent web = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            assertTrue(web.getStringExtra("url").startsWith("http://app.reader.example/"));
        }

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK stores "Yes" under the _pll_auth_show_ key.
        assertEquals("Yes", PreferenceHelper.getPreference(activity, "_pll_auth_show_"));
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Bound device: the second start goes straight to the reading screen.
        PreferenceHelper.setPreference(activity, "deviceId", "dev-1");
        // The latest dialog is noted before the second start; if it is unchanged afterwards, the
        // second start showed none.
        Dialog first = ShadowDialog.getLatestDialog();
        LaunchActivity second = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // This is 1300 ms, the same time after which the first start had shown its dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(first, ShadowDialog.getLatestDialog());
        assertEquals(FdActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelClosesTheLaunchScreen() {
        LaunchActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After cancel the flag is still the empty string, not "Yes".
        assertEquals("", PreferenceHelper.getPreference(RuntimeEnvironment.getApplication(), "_pll_auth_show_"));
    }

    @Test
    public void leavingBeforeTheDelayOpensNothing() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        // Back and the full teardown both happen before the delay ends.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        // 1500 ms is past the 1300 ms the first test waits for its dialog, so any delayed action
        // that survived the teardown would have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
