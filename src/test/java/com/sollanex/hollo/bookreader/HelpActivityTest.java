/*
 * Checks HelpActivity under Robolectric: the guide URL in the WebView, the title and version text,
 * and the two links that start WebActivity with a url extra. It also checks the menu item that
 * opens FeedbackActivity.
 */
package com.sollanex.hollo.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Job 3: the help screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void loadsTheGuideShowsTheVersionAndOpensLinksAndFeedback() throws Exception {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.my_webview);
        // Polls for up to 5 s of wall time, running queued main-thread work every 20 ms, until the
        // WebView has loaded a URL.
        long end = Instant.now().toEpochMilli() + 5000;
        while (shadowOf(webView).getLastLoadedUrl() == null && Instant.now().toEpochMilli() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the start of the URL is compared, including its percent-encoded first bytes.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://app.reader.example/%E9%9D%92"));
        assertEquals("操作说明", activity.getSupportActionBar().getTitle());
        assertEquals("程序版本: 1.0", ((TextView) activity.findViewById(R.id.textView_appVersion)).getText().toString());

        activity.findViewById(R.id.textView_userAgreement).performClick();
        // getNextStartedActivity takes the started intents in order, so each check must follow its
        // own click.
        assertEquals("http://app.reader.example/agreement.html",
                shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        activity.findViewById(R.id.textView_privacyPolicy).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("http://app.reader.example/child-privacy-policy.html", privacy.getStringExtra("url"));

        // The menu item is passed straight to onOptionsItemSelected rather than chosen from a
        // menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.toFeedbackPage));
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
