/*
 * Tests the native DetectionBasedTracker library on pictures drawn with OpenCV. Both native
 * libraries are loaded once per class, and a fresh tracker is made for each test. picture() draws
 * seeded random shapes, so the three book pages and the foreign picture come out the same on every
 * run, and view() adds a turn, shrink and blur like a camera would. loadBook builds the model
 * files from ORB descriptors and must run before page recognition gives anything but "". The rest
 * checks HMAC-SHA256 signing against a Java computation with KEY, and that decode restores what
 * encode wrote.
 */
package org.opencv.samples.facedetect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.features2d.ORB;
import org.opencv.imgproc.Imgproc;

/** The native tracker library on pictures drawn here: a made-up three-page book and a foreign picture. */
public class DetectionBasedTrackerTest {
    /** The key constant of detection_based_tracker.cpp. */
    private static final byte[] KEY = "hollo-bookreader-tracker-key-2024".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DetectionBasedTracker tracker;
    /**
     * These fields are built when JUnit creates the instance for each test, which comes after
     * loadLibraries; Mat needs the native OpenCV library.
     */
    private final Mat[] pages = {picture(1), picture(2), picture(3)};
    private final Mat foreign = picture(99);

    @BeforeClass
    public static void loadLibraries() {
        System.loadLibrary("opencv_java460");
        System.loadLibrary("detection_based_tracker");
    }

    @Before
    public void setUp() {
        // A new tracker per test, so a book loaded in one test does not carry over to the next.
        tracker = new DetectionBasedTracker("", 0);
    }

    /** A gray page of random shapes and words, the same for the same seed. */
    private static Mat picture(long seed) {
        Random random = new Random(seed);
        // A 480x640 single-channel picture, filled with white.
        Mat mat = new Mat(480, 640, CvType.CV_8UC1, new Scalar(255));
        for (int i = 0; i < 40; i++) {
            Point a = new Point(random.nextInt(640), random.nextInt(480));
            Scalar gray = new Scalar(random.nextInt(200));
            // i % 4 cycles through four kinds of shape, ten of each over the 40 passes; rectangles
            // are filled because their thickness is -1.
            switch (i % 4) {
                case 0:
                    Imgproc.rectangle(mat, a, new Point(a.x + random.nextInt(120), a.y + random.nextInt(90)), gray, -1);
                    break;
                case 1:
                    Imgproc.circle(mat, a, 5 + random.nextInt(40), gray, 2 + random.nextInt(4));
                    break;
                case 2:
                    Imgproc.line(mat, a, new Point(random.nextInt(640), random.nextInt(480)), gray, 3);
                    break;
                default:
                    // The text is a random long written in base 36.
                    Imgproc.putText(mat, Long.toString(random.nextLong(), 36), a, Imgproc.FONT_HERSHEY_SIMPLEX,
                            0.6 + random.nextDouble(), gray, 2);
            }
        }
        return mat;
    }

    /** The page as the camera sees it: a little turned, smaller and blurred. */
    private static Mat view(Mat page) {
        Mat out = new Mat();
        // A rotation of 6 degrees about the centre at scale 0.9.
        Mat turn = Imgproc.getRotationMatrix2D(new Point(320, 240), 6, 0.9);
        // Corners uncovered by the warp are filled white, matching the page background.
        Imgproc.warpAffine(page, out, turn, page.size(), Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, new Scalar(255));
        Imgproc.GaussianBlur(out, out, new Size(3, 3), 0);
        return out;
    }

    /** Writes the book model (descriptors.yml, indices.txt, names.txt) of pages "1".."3" and loads it. */
    private void loadBook() throws IOException {
        StringBuilder data = new StringBuilder();
        StringBuilder indices = new StringBuilder();
        int rows = 0;
        for (int p = 0; p < pages.length; p++) {
            Mat desc = new Mat();
            // ORB keeps up to 1000 features per page, and each descriptor row is 32 bytes.
            ORB.create(1000).detectAndCompute(pages[p], new Mat(), new MatOfKeyPoint(), desc);
            // The buffer is sized rows * 32, so get copies the whole descriptor matrix.
            byte[] bytes = new byte[desc.rows() * 32];
            desc.get(0, 0, bytes);
            for (byte b : bytes) {
                // b & 0xff turns each signed byte into 0..255, as the "u" data type expects; a
                // comma goes before every value except the first.
                data.append(data.length() == 0 ? "" : ", ").append(b & 0xff);
            }
            // Writes one line with the page index for each descriptor row, so line k of
            // indices.txt names the page of row k; for example, 500 rows of page 0 add 500 lines
            // of "0".
            indices.append(String.valueOf(p + "\n").repeat(desc.rows()));
            rows += desc.rows();
        }
        File dir = tmp.newFolder("model");
        // An OpenCV FileStorage matrix of rows x 32 unsigned 8-bit values, holding the descriptors
        // of all three pages in page order.
        String yaml = "%YAML:1.0\n---\ndescriptors: !!opencv-matrix\n   rows: " + rows
                + "\n   cols: 32\n   dt: u\n   data: [ " + data + " ]\n";
        Files.writeString(new File(dir, "descriptors.yml").toPath(), yaml);
        Files.writeString(new File(dir, "indices.txt").toPath(), indices);
        // names.txt gives index 0..2 the page names "1".."3".
        Files.writeString(new File(dir, "names.txt").toPath(), "1\n2\n3\n");
        tracker.loadBook(dir + "/descriptors.yml", dir + "/indices.txt", dir + "/names.txt");
    }

    @Test
    public void recognisesTheRightPageAndNothingOnABlankFrame() throws IOException {
        Mat blank = new Mat(480, 640, CvType.CV_8UC1, new Scalar(255));
        // Before a book is loaded, recognition returns an empty string.
        assertEquals("", tracker.recognizeBookPage(pages[0]));
        loadBook();
        for (int p = 0; p < pages.length; p++) {
            // The split limit -1 keeps trailing empty fields, so the four-part check still holds
            // when the last field is empty. Field 0 is the page name, and field 1 must beat 5 *
            // field 3 + 20; for example, field 3 = 10 needs more than 70.
            String[] parts = tracker.recognizeBookPage(view(pages[p])).split(",", -1);
            assertEquals(4, parts.length);
            assertEquals(String.valueOf(p + 1), parts[0]);
            assertTrue(Integer.parseInt(parts[1]) > 5 * Integer.parseInt(parts[3]) + 20);
        }
        assertEquals("", tracker.recognizeBookPage(blank));
        // runTest gives "0" on a blank frame and more than 100 on a book page.
        assertEquals("0", tracker.runTest(blank));
        assertTrue(Integer.parseInt(tracker.runTest(pages[0])) > 100);
    }

    @Test
    public void countsAreHighForTheBooksOwnPagesAndLowForAForeignPicture() throws IOException {
        loadBook();
        // The foreign picture's cover count is the baseline each page's count must beat by the
        // same 5x + 20 margin.
        int foreignCover = Integer.parseInt(tracker.recognizeBookCover(view(foreign)));
        for (Mat page : pages) {
            assertTrue(Integer.parseInt(tracker.recognizeBookCover(view(page))) > 5 * foreignCover + 20);
            assertTrue(Integer.parseInt(tracker.diff(page)) > 100);
            int foreignPage = Integer.parseInt(tracker.diffPage(view(foreign)));
            assertTrue(Integer.parseInt(tracker.diffPage(view(page))) > 5 * foreignPage + 20);
        }
    }

    @Test
    public void signsWithTheKey() throws Exception {
        String sign = tracker.signWith("A0001", "2024-05-06 07:08:09");
        // signWith must equal the lowercase hex HMAC of the text and time joined by "|", and must
        // change when either of them changes.
        assertEquals(hmac("A0001|2024-05-06 07:08:09"), sign);
        assertNotEquals(sign, tracker.signWith("A0002", "2024-05-06 07:08:09"));
        assertNotEquals(sign, tracker.signWith("A0001", "2024-05-06 07:08:10"));
        // sign returns a query string that carries the device id and its HMAC.
        assertEquals("deviceid=dev-42&sign=" + hmac("dev-42"), tracker.sign("dev-42"));
    }

    private static String hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            // Two lowercase hex digits per byte, so a SHA-256 MAC gives 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void decodeUndoesEncode() throws IOException {
        // 5001 random bytes, an odd length, from a fixed seed.
        byte[] plain = new byte[5001];
        new Random(7).nextBytes(plain);
        File temp = tmp.newFile("1.mp3.temp");
        File encoded = tmp.newFile("1.mp3");
        File cache = tmp.newFile("cache.mp3");
        Files.write(temp.toPath(), plain);
        // The target is first filled with 9000 zero bytes; after encode it has exactly the plain
        // length, so encode replaces the file rather than writing over its start.
        Files.write(encoded.toPath(), new byte[9000]);
        tracker.encode(temp.getPath(), encoded.getPath());
        byte[] stored = Files.readAllBytes(encoded.toPath());
        assertEquals(plain.length, stored.length);
        // The stored bytes must differ from the plain ones, and decode must restore them exactly.
        assertFalse(Arrays.equals(plain, stored));
        tracker.decode(encoded.getPath(), cache.getPath());
        assertArrayEquals(plain, Files.readAllBytes(cache.toPath()));
    }
}
