/*
 * End-to-end Robolectric test of the first start: LaunchActivity's agreement dialog, the card scan
 * in CaptureActivity, LoginActivity and finally FdActivity. page() writes frame.png into
 * target/card-camera, and the test points the bookreader.camera.frames system property at that
 * folder. The running capture activity is then shown three frames in turn: no code, an unknown
 * card, and the registered card. Each frame must be written before the await that expects its
 * effect, and the login's result is fed back to the capture activity by hand, which then starts
 * the reading screen.
 */
package com.zxing.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.opencv.samples.facedetect.UpdateTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.sollanex.hollo.bookreader.LaunchActivity;
import com.sollanex.hollo.bookreader.LoginActivity;
import com.sollanex.hollo.bookreader.PreferenceHelper;
import com.sollanex.hollo.bookreader.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.samples.facedetect.FdActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Job 5: from the first start through the card scan and the login to the reading screen. */
@RunWith(RobolectricTestRunner.class)
public class CardScanTest {

    /**
     * The card registered on the server together with PHONE; the other card used below is never
     * registered.
     */
    private static final String CARD = "8800050001";
    private static final String PHONE = "13700050001";

    /** A white page, with the card's Data Matrix code in the middle when text is not null. */
    private static void page(File file, String text) throws Exception {
        // fillRect covers the whole 480x640 image, which gives the white page; modules are later
        // painted black by setting pixels to 0.
        BufferedImage page = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        page.getGraphics().fillRect(0, 0, 480, 640);
        if (text != null) {
            // Width and height 0 ask the writer for the code at its minimal size, one matrix cell
            // per module.
            BitMatrix code = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0);
            // Each module becomes a 10x10 pixel block, and the code is centred; for example, a
            // 12-module-wide code is 120 px wide, so left = (480 - 120) / 2 = 180.
            int scale = 10, left = (480 - code.getWidth() * scale) / 2, top = (640 - code.getHeight() * scale) / 2;
            for (int y = 0; y < code.getHeight() * scale; y++)
                for (int x = 0; x < code.getWidth() * scale; x++)
                    if (code.get(x / scale, y / scale)) page.setRGB(left + x, top + y, 0);
        }
        ImageIO.write(page, "png", file);
    }

    @Test
    public void aScannedCardLeadsThroughTheLoginToTheReadingScreen() throws Exception {
        StandInServer.start("target/standin");
        StandInServer.addCard(CARD, PHONE);
        File camera = new File("target/card-camera");
        camera.mkdirs();
        File frame = new File(camera, "frame.png");
        page(frame, null);
        System.setProperty("bookreader.camera.frames", camera.getPath());
        // Grants CAMERA to the application before any screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Advances the main looper by 1.3 s of virtual time, after which the agreement dialog is
        // the latest dialog shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the agreement makes LaunchActivity start CaptureActivity for a result, and
        // that intent is reused to build the capture screen.
        agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent scan = shadowOf(launch).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        // A page without a code keeps the scanner scanning.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // await polls for up to 1500 ms; a null result means no activity was started while the
        // blank page was in view.
        assertNull(await(() -> shadowOf(capture).getNextStartedActivityForResult(), 1500));
        assertEquals("", PreferenceHelper.getPreference(capture, "cardNo"));

        // An unknown card held under the camera is looked up once: one toast, and scanning goes on.
        page(frame, "8800059999");
        // The unknown card stays in view for the whole 3000 ms, yet exactly one toast appears, and
        // its number is still saved as cardNo.
        assertNull(await(() -> shadowOf(capture).getNextStartedActivityForResult(), 3000));
        assertEquals("8800059999", PreferenceHelper.getPreference(capture, "cardNo"));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("会员阅读卡不存在", ShadowToast.getTextOfLatestToast());

        page(frame, CARD);
        // For the registered card, up to 10 s are allowed for LoginActivity to be started; by then
        // both cardNo and tel have been saved.
        IntentForResult login = await(() -> shadowOf(capture).getNextStartedActivityForResult(), 10000);
        assertNotNull("the login screen", login);
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(CARD, PreferenceHelper.getPreference(capture, "cardNo"));
        assertEquals(PHONE, PreferenceHelper.getPreference(capture, "tel"));

        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        // The login notice must show the card's phone number.
        assertTrue(((TextView) loginActivity.findViewById(R.id.login_notice)).getText().toString().contains(PHONE));
        ((EditText) loginActivity.findViewById(R.id.phoneInput)).setText(PHONE);
        loginActivity.findViewById(R.id.btn_send_code).performClick();
        ((EditText) loginActivity.findViewById(R.id.codeInput)).setText(StandInServer.lastSmsCode(PHONE));
        loginActivity.findViewById(R.id.btn_login).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(loginActivity).getResultCode());
        String deviceId = PreferenceHelper.getPreference(loginActivity, "deviceId");
        assertEquals(deviceId, StandInServer.boundDevice(CARD));

        // Hands LoginActivity's RESULT_OK and result intent back to the capture activity, which
        // then starts FdActivity and finishes.
        shadowOf(capture).receiveResult(login.intent, Activity.RESULT_OK, shadowOf(loginActivity).getResultIntent());
        Intent reading = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(FdActivity.class.getName(), reading.getComponent().getClassName());
        assertTrue(capture.isFinishing());
    }
}
