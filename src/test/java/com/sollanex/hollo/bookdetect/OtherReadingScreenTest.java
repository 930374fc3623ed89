/*
 * Drives MainActivity end to end under Robolectric against StandInServer. The card is first bound
 * to a device, then pages of book b1001 are fed as image files through a directory named in the
 * bookreader.camera.frames property. Playback is checked by comparing the cache file current.mp3
 * with the page's mp3 from the book zip. Reading is checked through the records StandInServer
 * holds. The activity is then recreated, and battery, download failure and unpacking of a cut-off
 * zip are checked on the new instance.
 */
package com.sollanex.hollo.bookdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.opencv.samples.facedetect.UpdateTest.await;
import static org.opencv.samples.facedetect.UpdateTest.awaitDialog;
import static org.opencv.samples.facedetect.ReadingTest.swipe;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.sollanex.hollo.bookreader.MemberHelper;
import com.sollanex.hollo.bookreader.PreferenceHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.samples.facedetect.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Job 9: MainActivity, the other reading screen, reads a book, refuses a foreign update and reads on when made anew. */
@RunWith(RobolectricTestRunner.class)
public class OtherReadingScreenTest {

    private static final String CARD = "8800090001";
    private static final String PHONE = "13700090001";
    private static final File BOOK = new File("target/standin/books/b1001");

    private static void show(File camera, String page) throws Exception {
        // The page is copied under a temporary name and then moved onto page.png, so page.png is
        // only ever replaced by a complete copy.
        File next = new File(camera, "next.tmp");
        Files.copy(new File(BOOK, "pages/" + page + ".png").toPath(), next.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.move(next.toPath(), new File(camera, "page.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** True when the audio now handed to the player is that page's audio from the book's zip. */
    private static Boolean playing(Activity activity, String page) {
        try (ZipFile zip = new ZipFile(new File(BOOK, "b1001.zip"))) {
            // A missing entry or file throws, and that counts as not yet, the same as a mismatch;
            // null stands for not yet, as in every condition given to await here.
            byte[] audio = zip.getInputStream(zip.getEntry("mp3/" + page + ".mp3")).readAllBytes();
            File current = new File(FileUtils.getCachePath(activity) + "/current.mp3");
            return current.exists() && Arrays.equals(audio, Files.readAllBytes(current.toPath())) ? true : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void itReadsTheBookPageByPageAndRefusesAnUpdateSignedByOthers() throws Exception {
        StandInServer.start("target/standin");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every clip reports a length of 2000 ms; the 2500 ms idle below is measured against this.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        StandInServer.addCard(CARD, PHONE);
        // A bare Activity serves only as the Context for preferences and the binding calls.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceHelper.setPreference(app, "cardNo", CARD);
        PreferenceHelper.setPreference(app, "tel", PHONE);
        MemberHelper.sendPhoneCodeBlocking(app, PHONE);
        // The device is bound with the SMS code StandInServer last issued to PHONE, and 0 is
        // expected back.
        assertEquals(0, MemberHelper.bindDeviceBlocking(app, PHONE, StandInServer.lastSmsCode(PHONE)));

        File camera = new File("target/other-camera");
        camera.mkdirs();
        show(camera, "1");
        // The property is set before MainActivity is built, with page 1, the cover, already in
        // place.
        System.setProperty("bookreader.camera.frames", camera.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // The update: its dialog, the download, then the refusal of a package signed by someone else.
        AlertDialog update = awaitDialog("版本升级", 10000);
        assertNotNull("the update dialog", update);
        // Accepts the update, then runs the main-thread work that the click queued.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String refused = "下载新版本失败:\r\n安装包签名与当前应用不一致";
        assertNotNull(await(() -> refused.equals(ShadowToast.getTextOfLatestToast()) ? true : null, 15000));
        // The refused package must not remain in the app directory, and no activity may be started
        // for it.
        assertFalse(new File(FileUtils.getAppPath(activity) + "updata.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The cover names the book: its package is downloaded and the cover's audio plays.
        assertNotNull("the cover's audio", await(() -> playing(activity, "1"), 60000));
        show(camera, "2");
        assertNotNull("page 2's audio", await(() -> playing(activity, "2"), 30000));
        // Runs the looper past the 2000 ms clip length before looking for page 2's read record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Map<String, Object> record = await(() -> StandInServer.readRecords().stream()
                .filter(r -> CARD.equals(r.get("cardNo"))).findFirst().orElse(null), 5000);
        assertNotNull("the read record of page 2", record);
        assertEquals("b1001", record.get("bookId"));
        assertEquals("2", record.get("page"));
        // The record must carry the deviceId stored in preferences.
        assertEquals(PreferenceHelper.getPreference(activity, "deviceId"), record.get("deviceId"));

        // Made anew, as after turning the device, the screen goes on recognising: the cover, then page 3.
        MainActivity again = controller.recreate().get();
        // The new instance is shown the cover first again.
        show(camera, "1");
        assertNotNull("the cover's audio again", await(() -> playing(again, "1"), 60000));
        show(camera, "3");
        assertNotNull("page 3's audio", await(() -> playing(again, "3"), 30000));

        // With low battery a swipe back to page 4's first part returns at once; the part follows the warning.
        show(camera, "4");
        // Page 4 plays in two parts, 4_1 then 4_2; the count of 4_1 records is taken once 4_2 is
        // playing.
        assertNotNull("page 4's second part", await(() -> playing(again, "4_2"), 30000));
        long firstParts = partsRead("4_1");
        shadowOf(again.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 5);
        // 120_000_000_000 ns is 120 s; moving the last check back that far makes the next swipe
        // read the battery.
        again.lastBatteryCheck -= 120_000_000_000L; // checked every 2 minutes of System.nanoTime
        long swiped = System.nanoTime();
        swipe(again, 100, 600);
        // 2_000_000_000 ns is 2 s of wall time.
        assertTrue("the swipe returns at once", System.nanoTime() - swiped < 2_000_000_000L);
        // The count is compared with the one taken before the swipe.
        assertNotNull("page 4's first part again", await(() -> partsRead("4_1") > firstParts ? true : null, 30000));

        // A book package that fails to download is told, and the frames are watched again.
        String books = "http://cover-service.example:10321/books/b1002/";
        // downloadBookPackage is called directly with a package path that the test expects to
        // fail.
        again.downloadBookPackage("b1002", books + "none.zip", books + "b1002.jpg", books + "b1002.json");
        String failed = "下载失败:b1002/none.zip";
        assertNotNull(await(() -> failed.equals(ShadowToast.getTextOfLatestToast()) ? true : null, 15000));
        // The downloading flag must be back to false after the failure.
        assertFalse(again.downloading);

        // A package cut off in its download fails to unpack, so its caller keeps the zip for the next try.
        File cut = new File("target/other-cut.zip");
        byte[] whole = Files.readAllBytes(new File(BOOK, "b1001.zip").toPath());
        // Only the first half of the bytes is kept, so a 1000-byte zip becomes 500 bytes.
        Files.write(cut.toPath(), Arrays.copyOf(whole, whole.length / 2));
        // unzipBook is reached by reflection and is given the zip path and then the target
        // directory.
        Method unzip = MainActivity.class.getDeclaredMethod("unzipBook", String.class, String.class);
        unzip.setAccessible(true);
        try {
            unzip.invoke(again, cut.getPath(), "target/other-cut");
            fail("a cut-off zip unpacked");
        } catch (InvocationTargetException e) {
            // The reflective call wraps the method's exception, and its cause must be an
            // IOException.
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    private static long partsRead(String page) {
        // Counts the read records StandInServer holds for CARD and the given page.
        return StandInServer.readRecords().stream().filter(r -> CARD.equals(r.get("cardNo")) && page.equals(r.get("page"))).count();
    }
}
