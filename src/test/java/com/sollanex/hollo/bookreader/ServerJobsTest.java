/*
 * Robolectric tests that drive the app's screens and MemberHelper against StandInServer, which is
 * started from target/standin before every test. The helpers type into and read EditText fields.
 * shownPage opens WebActivity on a URL and polls until its WebView has received HTML, then returns
 * the action bar title and that HTML joined by "|". The tests cover the policy pages, feedback
 * posting, the SMS-code login with a wrong-code retry and device binding, the unknown-card login,
 * and MemberHelper's phone lookup and read-record return codes. Most checks read server or
 * preference state right after a click, or after one main-looper idle.
 */
package com.sollanex.hollo.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.time.Instant;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Jobs 2, 4 and 6 and MemberHelper's rules, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Runs before each test, so every test works against a server started from the target/standin
     * directory; tests add any extra cards they need themselves.
     */
    @Before
    public void startServer() {
        StandInServer.start("target/standin");
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds WebActivity with the URL as its "url" extra and runs it through setup, so the
     * activity starts its page load before the polling below.
     */
    private static String shownPage(String url) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // The wait is at most 10 seconds of wall time. Each pass sleeps 20 ms and then idles the
        // main looper so callbacks posted there can run, until loadDataWithBaseURL has been called
        // or the deadline passes.
        long end = Instant.now().toEpochMilli() + 10000;
        while (shadowOf(webView).getLastLoadDataWithBaseURL() == null && Instant.now().toEpochMilli() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the deadline passed without a load, getLastLoadDataWithBaseURL() is still null here,
        // so reading .data throws NullPointerException and the test fails.
        return activity.getSupportActionBar().getTitle() + "|" + shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void policyPagesAreShownInTheirCharsetWithTheirTitles() throws Exception {
        String agreement = shownPage("http://app.reader.example/agreement.html");
        // The part before "|" must be the page's own title, and the body must be decoded in the
        // page's charset for the Chinese phrase to match; the whole string is the failure message.
        assertTrue(agreement, agreement.startsWith("悦享阅读服务协议|") && agreement.contains("使用本应用即表示您同意"));
        String privacy = shownPage("http://app.reader.example/privacypolicy.html");
        assertTrue(privacy, privacy.startsWith("悦享阅读隐私政策|") && privacy.contains("会员卡号"));
        String child = shownPage("http://app.reader.example/child-privacy-policy.html");
        assertTrue(child, child.startsWith("悦享阅读儿童隐私政策|") && child.contains("监护人同意"));
    }

    @Test
    public void feedbackIsPostedThenTheFieldsAreCleared() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(activity, R.id.phoneInput, "13800000002");
        type(activity, R.id.contentInput, "第三页的声音太小");
        activity.findViewById(R.id.btn_send_feedback).performClick();
        // The toast and the cleared fields are checked straight after performClick, with no looper
        // idling, so posting and clearing must be finished by then.
        assertEquals("您反馈内容已举报成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.phoneInput));
        assertEquals("", text(activity, R.id.contentInput));
        // The newest report is the last element of reports(); its two fields must carry the typed
        // content and phone.
        Map<String, Object> report = StandInServer.reports().get(StandInServer.reports().size() - 1);
        assertEquals("第三页的声音太小", report.get("reportContent"));
        assertEquals("13800000002", report.get("tel"));
    }

    @Test
    public void loginSendsACodeCountsDownLetsAWrongCodeRetryAndBindsTheDevice() {
        // Registers the card with its phone on the server, and the cardNo preference tells
        // LoginActivity which card the login is for.
        StandInServer.addCard("8800020001", "13700000001");
        PreferenceHelper.setPreference(RuntimeEnvironment.getApplication(), "cardNo", "8800020001");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button send = activity.findViewById(R.id.btn_send_code);
        type(activity, R.id.phoneInput, "13700000001");
        send.performClick();
        // The idle lets the send-code handling posted to the main thread finish before the code
        // the server sent is read back.
        shadowOf(Looper.getMainLooper()).idle();
        String code = StandInServer.lastSmsCode("13700000001");
        assertNotNull(code);
        // A disabled button whose label starts with "已发送 " shows that the countdown has started.
        assertFalse(send.isEnabled());
        assertTrue(send.getText().toString(), send.getText().toString().startsWith("已发送 "));

        // Chooses a code that is certain to be wrong: "111111" if the real code is "000000",
        // otherwise "000000".
        type(activity, R.id.codeInput, code.equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.btn_login).performClick();
        // After a wrong code the login button is enabled again, the screen stays open and no
        // deviceId is stored, so the user can retry.
        assertTrue(activity.findViewById(R.id.btn_login).isEnabled());
        assertFalse(activity.isFinishing());
        assertEquals("", PreferenceHelper.getPreference(activity, "deviceId"));

        type(activity, R.id.codeInput, code);
        activity.findViewById(R.id.btn_login).performClick();
        // With the right code the activity returns RESULT_OK and finishes, and the deviceId it
        // stored must be the one the server bound to the card.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        String deviceId = PreferenceHelper.getPreference(activity, "deviceId");
        assertEquals(deviceId, StandInServer.boundDevice("8800020001"));
    }

    @Test
    public void anUnknownCardClearsTheCardNumberOnLogin() {
        // This card is never added to the server.
        PreferenceHelper.setPreference(RuntimeEnvironment.getApplication(), "cardNo", "8800099999");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.phoneInput, "13700000009");
        type(activity, R.id.codeInput, "123456");
        activity.findViewById(R.id.btn_login).performClick();
        // Logging in with an unknown card clears cardNo, finishes the screen and shows the
        // unknown-card toast.
        assertEquals("", PreferenceHelper.getPreference(activity, "cardNo"));
        assertTrue(activity.isFinishing());
        assertEquals("会员阅读卡不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memberHelperGivesErrorForAnUnknownCardAndCode3ForItsReadRecord() throws Exception {
        // A plain Activity only serves as the Context for PreferenceHelper and MemberHelper.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceHelper.setPreference(activity, "cardNo", "8800010003");
        // This card is not added by the test, so it must already be known to the server as started
        // from target/standin.
        assertEquals("13912345678", MemberHelper.getPhoneByCardNo(activity));
        PreferenceHelper.setPreference(activity, "cardNo", "8800099998");
        // For a card the server does not know, the lookup returns the literal string "error"
        // rather than throwing.
        assertEquals("error", MemberHelper.getPhoneByCardNo(activity));

        JSONObject record = new JSONObject().put("cardNo", "8800099998").put("deviceId", "d").put("page", "2");
        // An unknown card's read record gets code 3.
        assertEquals(3, MemberHelper.uploadReadRecordBlocking(activity, record, "2026-01-01 10:00:00", "00"));
        // A known card sent with the same "00" sign is refused with a code that differs from both
        // 0 and the unknown-card code 3.
        JSONObject badSign = new JSONObject().put("cardNo", "8800010003").put("deviceId", "d").put("page", "2");
        int code = MemberHelper.uploadReadRecordBlocking(activity, badSign, "2026-01-01 10:00:00", "00");
        assertTrue("a refused record is not 0 and not 3: " + code, code != 0 && code != 3);
    }
}
