/*
 * Types text into EditTexts by id, clicks buttons and compares the latest toast with the expected
 * refusal message.
 */
package com.sollanex.hollo.bookreader;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 and 6: what the feedback and login screens refuse before any request. */
@RunWith(RobolectricTestRunner.class)
public class InputChecksTest {

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void feedbackRefusesAWrongPhoneAndAnEmptyText() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Ten digits, one short of the 11 in the number accepted below.
        type(activity, R.id.phoneInput, "1380000000");
        type(activity, R.id.contentInput, "字太小");
        activity.findViewById(R.id.btn_send_feedback).performClick();
        // getTextOfLatestToast gives the toast raised by the click just before.
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.phoneInput, "13800000001");
        // A valid phone with empty content leaves only the content check to fail.
        type(activity, R.id.contentInput, "");
        activity.findViewById(R.id.btn_send_feedback).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginRefusesABadPhoneAndAnEmptyCode() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.phoneInput, "1380000000");
        activity.findViewById(R.id.btn_send_code).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        // Login checks the phone before the code, so the phone message comes first.
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.phoneInput, "13800000001");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());
        // A refused login leaves the button enabled for another try.
        assertEquals(true, activity.findViewById(R.id.btn_login).isEnabled());
    }
}
