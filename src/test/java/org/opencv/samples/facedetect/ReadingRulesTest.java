/*
 * Robolectric tests of FdActivity's reading rules, with the real native tracker and private
 * methods called by reflection. activity() sets the MediaPlayer info, starts StandInServer and
 * builds an FdActivity that is only created, then gives it a fresh tracker. bookActivity also
 * copies book b1001's model out of the server's zip, loads it and sets needsRemoteId and isBusy.
 * The tests cover recognizePage's thresholds from matchNum and matchJson, its text check against
 * contentJson, downloadBook's failures, unzipBook, and startPlaybackFromFile with a stored record
 * of an unknown card.
 */
package org.opencv.samples.facedetect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.sollanex.hollo.bookreader.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Permission;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Job 7's rules: recognizePage's thresholds (the book's and matchs.json's) and its text check (content.json),
 *  the download and unpack errors. */
@RunWith(RobolectricTestRunner.class)
public class ReadingRulesTest {
    private static final String BOOKS = "http://cover.example:10321/books/b1001/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() {
        System.loadLibrary("opencv_java460");
        System.loadLibrary("detection_based_tracker");
    }

    private static FdActivity activity() {
        // the host's part, set again for each test (Robolectric resets it between tests)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        StandInServer.start("target/standin"); // inside the test, where its TLS finds the sandbox's providers
        // create() alone runs only onCreate, so the start and resume steps of the activity
        // lifecycle do not run.
        FdActivity activity = Robolectric.buildActivity(FdActivity.class).create().get();
        // Replaces whatever tracker onCreate set with a fresh one that has no book loaded.
        activity.tracker = new DetectionBasedTracker("", 0);
        return activity;
    }

    /**
     * Reflection reaches the private methods; any exception they throw comes back wrapped in
     * InvocationTargetException.
     */
    private static Object call(FdActivity activity, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = FdActivity.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(activity, args);
    }

    private static String recognize(FdActivity activity, Mat frame) throws Exception {
        // Calls recognizePage with no bitmap.
        return (String) call(activity, "recognizePage", new Class<?>[]{Mat.class, Bitmap.class}, frame, null);
    }

    /** recognizePage on a thread of its own: its text recognition awaits a task, which the main thread may not do. */
    private static String recognizeOffMain(FdActivity activity, Mat frame, Bitmap bitmap) throws Exception {
        // The one-element array carries either the result or the exception out of the lambda;
        // join() makes the thread's write visible before it is read.
        Object[] page = {null};
        Thread reader = new Thread(() -> {
            try {
                page[0] = call(activity, "recognizePage", new Class<?>[]{Mat.class, Bitmap.class}, frame, bitmap);
            } catch (Exception e) {
                page[0] = e;
            }
        });
        reader.start();
        reader.join();
        // A failure is rethrown on the test thread, still wrapped as InvocationTargetException.
        if (page[0] instanceof Exception) {
            throw (Exception) page[0];
        }
        return (String) page[0];
    }

    /** The reading screen with book b1001's model loaded, a page seen since the cover and a page's audio
     *  being prepared (nothing new starts). */
    private FdActivity bookActivity() throws Exception {
        File model = tmp.newFolder("model");
        // The four model files are read from the "model/" folder inside b1001.zip in the server's
        // directory; content.json is copied along but is not given to the tracker.
        try (ZipFile zip = new ZipFile("target/standin/books/b1001/b1001.zip")) {
            for (String name : new String[]{"descriptors.yml", "indices.txt", "names.txt", "content.json"}) {
                Files.copy(zip.getInputStream(zip.getEntry("model/" + name)), new File(model, name).toPath());
            }
        }
        FdActivity activity = activity();
        activity.tracker.loadBook(model + "/descriptors.yml", model + "/indices.txt", model + "/names.txt");
        activity.needsRemoteId = true;
        activity.isBusy = true;
        return activity;
    }

    /** Page 2 of b1001 as the camera loop hands it on: gray, 500 px high. */
    private static Mat pageTwo() {
        Mat frame = Imgcodecs.imread("target/standin/books/b1001/pages/2.png", Imgcodecs.IMREAD_GRAYSCALE);
        // Resizes in place to 375x500.
        Imgproc.resize(frame, frame, new Size(375, 500));
        return frame;
    }

    private static int votes(FdActivity activity, Mat frame) {
        // Also asserts that the tracker's best guess is page 2, and returns its vote count from
        // the second field.
        String[] result = activity.tracker.recognizeBookPage(frame).split(",");
        assertEquals("2", result[0]);
        return Integer.parseInt(result[1]);
    }

    @Test
    public void aPageNeedsTheBooksThresholdOrItsOwnFromMatchsJson() throws Exception {
        FdActivity activity = bookActivity();
        Mat frame = pageTwo();
        int votes = votes(activity, frame);
        // At least 20 votes are needed so that the default threshold in the next check can pass.
        assertTrue("votes " + votes, votes >= 20);

        assertEquals("the default threshold 20", "2", recognize(activity, frame));
        activity.matchNum = votes + 1; // the book's info asks for more
        // The votes are one short of matchNum, so the page is refused.
        assertEquals("", recognize(activity, frame));
        // A page threshold equal to the votes passes; for example, 35 votes against a threshold of
        // 35 gives "2", so the comparison is at least, not more than.
        activity.matchJson = new JSONObject().put("2", votes);
        assertEquals("the page's own threshold wins", "2", recognize(activity, frame));
        // A 0 for page 2 falls back to matchNum (votes + 1), so the page is refused; the entry for
        // "3" plays no part.
        activity.matchJson = new JSONObject().put("2", 0).put("3", 5);
        assertEquals("0 or no entry: the book's threshold", "", recognize(activity, frame));
        activity.matchNum = 20;
        // With matchNum back at 20, a page threshold above the book's still applies.
        activity.matchJson = new JSONObject().put("2", votes + 1);
        assertEquals("a page's own threshold can be higher", "", recognize(activity, frame));
    }

    @Test
    public void aWeakMatchCountsWhenTheFrameShowsThePagesTextFromContentJson() throws Exception {
        FdActivity activity = bookActivity();
        Mat frame = pageTwo();
        activity.matchNum = votes(activity, frame) + 1; // too few votes by themselves
        // content.json is the copy bookActivity put in the temporary model folder.
        activity.contentJson = new JSONObject(new String(Files.readAllBytes(
                new File(tmp.getRoot(), "model/content.json").toPath()), StandardCharsets.UTF_8));
        Bitmap bitmap = FdActivity.matToBitmap(frame);
        // The frame has too few votes, so only the text check can accept it, and that check must
        // run off the main thread.
        assertEquals("its text from content.json is read on the frame", "2", recognizeOffMain(activity, frame, bitmap));

        // The same frame checked against a different expected text is refused.
        activity.contentJson = new JSONObject().put("2", "弯弯的月亮像一只小船。");
        assertEquals("another text: refused", "", recognizeOffMain(activity, frame, bitmap));
    }

    @Test
    public void aFailedDownloadIsToldAndRecognitionGoesOn() throws Exception {
        FdActivity activity = activity();
        // With a missing info JSON nothing is downloaded: isDownloading stays false and no book
        // folder appears under Constants.rootPath.
        activity.downloadBook("b1001", BOOKS + "b1001.zip", BOOKS + "b1001.jpg", BOOKS + "none.json");
        assertFalse("no info, nothing to download", activity.isDownloading);
        assertFalse(new File(Constants.rootPath, "b1001").exists());

        activity.downloadBook("b1001", BOOKS + "none.zip", BOOKS + "b1001.jpg", BOOKS + "b1001.json");
        // Polls for up to 30 s, idling the main looper each time so callbacks posted there can
        // run, until the download ends.
        long end = Instant.now().toEpochMilli() + 30_000;
        while (activity.isDownloading && Instant.now().toEpochMilli() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(activity.isDownloading);
        // The failure toast names the book and the zip that failed.
        assertEquals("下载失败:b1001/none.zip", ShadowToast.getTextOfLatestToast());
        // A failed zip does not stop the cover from being saved.
        assertTrue("the cover still came", new File(Constants.rootPath, "b1001/jpg/b1001.jpg").isFile());
    }

    @Test
    public void unpackingSkipsEntriesOutsideTheBookEncodesTheAudioAndFailsOnACutOffZip() throws Exception {
        FdActivity activity = activity();
        byte[] audio = "ID3 b9 page 1".getBytes("US-ASCII");
        File zip = tmp.newFile("b9.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // "../outside.txt" would land outside the book folder and must be skipped; the two
            // other entries must be unpacked.
            for (String name : new String[]{"../outside.txt", "model/names.txt", "mp3/1.mp3"}) {
                out.putNextEntry(new ZipEntry(name));
                // The mp3 entry gets the audio bytes, and every other entry gets "1\n".
                out.write(name.endsWith(".mp3") ? audio : "1\n".getBytes("US-ASCII"));
            }
        }
        File book = tmp.newFolder("root", "b9");
        Class<?>[] types = {String.class, String.class};
        call(activity, "unzipBook", types, zip.getPath(), book.getPath());
        assertFalse(new File(book.getParentFile(), "outside.txt").exists());
        assertTrue(new File(book, "model/names.txt").isFile());
        // After unpacking, no .temp file is left, the kept mp3 does not contain the plain audio,
        // and decode restores the original bytes.
        assertFalse(new File(book, "mp3/1.mp3.temp").exists());
        File kept = new File(book, "mp3/1.mp3");
        assertFalse(new String(Files.readAllBytes(kept.toPath()), "US-ASCII").contains("page 1"));
        File played = tmp.newFile("played.mp3");
        activity.tracker.decode(kept.getPath(), played.getPath());
        assertArrayEquals(audio, Files.readAllBytes(played.toPath()));

        // a download cut off inside the audio fails to unpack, so its caller keeps the zip for the next try
        activity.isDownloading = true;
        byte[] whole = Files.readAllBytes(zip.toPath());
        // ISO-8859-1 maps each byte to one char, so the index is a byte offset. The first match is
        // the entry's local header name, and +12 is the 9-character name plus 3 more bytes, so the
        // cut falls inside the entry's data.
        int audioAt = new String(whole, "ISO-8859-1").indexOf("mp3/1.mp3") + 12;
        Files.write(zip.toPath(), Arrays.copyOf(whole, audioAt));
        try {
            call(activity, "unzipBook", types, zip.getPath(), tmp.newFolder("b10").getPath());
            fail("a cut-off zip unpacked");
        } catch (InvocationTargetException e) {
            // The unpack failure must come through as an IOException.
            assertTrue(e.getCause() instanceof IOException);
        }
        assertFalse(activity.isDownloading);
    }

    @Test
    public void aKeptRecordOfAnUnknownCardEndsTheAppBeforeThePagePlays() throws Exception {
        FdActivity activity = activity();
        // A stored record for a card the server does not know.
        PreferenceHelper.setPreference(activity, "lastReadRecord",
                new JSONObject().put("cardNo", "8800099990").put("deviceId", "d").put("page", "2").toString());
        // An empty file serves as the current audio path.
        activity.mp3Path = tmp.newFile("current.mp3").getPath();
        int[] exits = {0};
        // Allows every permission but counts each exit attempt and throws instead of letting it
        // end the JVM; the finally block removes the manager again.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits[0]++;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            call(activity, "startPlaybackFromFile", new Class<?>[]{String.class}, "2");
        } finally {
            System.setSecurityManager(null);
        }
        // Exactly one exit attempt, and the activity is finishing, with the stored record and the
        // deviceId both cleared.
        assertEquals(1, exits[0]);
        assertTrue(activity.isFinishing());
        assertEquals("", PreferenceHelper.getPreference(activity, "lastReadRecord"));
        assertEquals("", PreferenceHelper.getPreference(activity, "deviceId"));
    }
}
