/*
 * Plays one whole reading session against StandInServer and checks every step from the camera's
 * first frame to the read records on the server. The test first binds the device to a card. It
 * then points the app's camera at a folder whose page.png it swaps to turn pages, and runs
 * FdActivity on a paused looper clock. The media player shadow reports each source the app opens
 * into `heard` and each player it creates into `players`, so `playing` can tell what is sounding
 * now. Background work runs in real time while `idle` moves the looper clock on. `waitFor` joins
 * the two by sleeping and idling in turns until a condition holds.
 */
package org.opencv.samples.facedetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollanex.hollo.bookreader.HelpActivity;
import com.sollanex.hollo.bookreader.MemberHelper;
import com.sollanex.hollo.bookreader.PreferenceHelper;
import com.sollanex.hollo.bookreader.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.StandInServer;

/** Job 7: reading with a bound device, from the camera's frames of a cover to the read records. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    /**
     * Every media item reports this length in milliseconds, so idle(DURATION) moves the looper
     * clock past the end of the item that is playing and lets its completion run.
     */
    private static final int DURATION = 20_000;

    /**
     * Holds the camera's frames folder and the staging copy that showPage moves into it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One label per data source the player asked media info for, in order; playing() reads only
     * the newest entry.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every MediaPlayer the shadow creates, in order; the last one is taken as the player now in
     * use.
     */
    private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    /**
     * The folder named by the bookreader.camera.frames property; its page.png is the frame the
     * camera sees.
     */
    private File frames;
    /**
     * Path of current.mp3 in the app's cache, which label() reads to tell which page was decoded
     * into it.
     */
    private String decoded;

    /** What a data source sounds like: a decoded page ("b1001 page 2") or a raw sound's name. */
    private String label(DataSource source) {
        // Reads the bytes as ISO-8859-1 so each byte maps to one char and the ASCII page marker
        // can be matched, e.g. "b1001 page 4_1"; any other source is compared with an
        // android.resource URI built from each R.raw field's id, and that field's name is
        // returned.
        try {
            if (source.equals(DataSource.toDataSource(decoded))) {
                byte[] bytes = Files.readAllBytes(new File(decoded).toPath());
                Matcher m = Pattern.compile("b\\d+ page [\\d_]+").matcher(new String(bytes, StandardCharsets.ISO_8859_1));
                return m.find() ? m.group() : "undecoded";
            }
            String resources = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/";
            for (Field f : R.raw.class.getFields()) {
                if (source.equals(DataSource.toDataSource(resources + f.getInt(null)))) {
                    return f.getName();
                }
            }
        } catch (Exception e) {
            // Reflection or file errors end the test here rather than yielding a label.
            throw new AssertionError(e);
        }
        // A source that is neither the decoded file nor a raw resource.
        return "?";
    }

    /**
     * True only when the newest label equals `what` and the newest player is playing, so an
     * earlier page that finished does not count.
     */
    private boolean playing(String what) {
        return !heard.isEmpty() && heard.get(heard.size() - 1).equals(what)
                && players.get(players.size() - 1).isPlaying();
    }

    /**
     * Runs every main-looper task due within the next `ms` of the shadow clock, which stays paused
     * otherwise.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper in real time until the condition holds. */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The limit is 60 s of real time; each round sleeps 20 ms so background threads advance,
        // then moves the looper 1 ms, and a timeout prints `heard` to show how far playback got.
        long end = Instant.now().toEpochMilli() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting: " + what + " " + heard, Instant.now().toEpochMilli() < end);
            Thread.sleep(20);
            idle(1);
        }
    }

    /** The reader turns to that page of b1001 under the camera. */
    private void showPage(int page) throws Exception {
        // The copy is staged beside the frames folder and then moved atomically, so the camera
        // reads either the old page or the whole new one, never a half-written file.
        File next = new File(tmp.getRoot(), "next.png");
        Files.copy(new File("target/standin/books/b1001/pages/" + page + ".png").toPath(), next.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Files.move(next.toPath(), new File(frames, "page.png").toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * The event is at height 400 with no meta state; `down` is the gesture's start time and `at`
     * this event's time, and the event is recycled once delivered.
     */
    private static void touch(Activity activity, int action, long down, long at, float x) {
        MotionEvent event = MotionEvent.obtain(down, at, action, x, 400, 0);
        activity.onTouchEvent(event);
        event.recycle();
    }

    /**
     * Three events over 100 ms: down at `from`, a move at the midpoint, up at `to`; swipe(600,
     * 100) passes 600, 350 and 100 and so moves left.
     */
    public static void swipe(Activity activity, float from, float to) {
        long now = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, now, now, from);
        touch(activity, MotionEvent.ACTION_MOVE, now, now + 50, (from + to) / 2);
        touch(activity, MotionEvent.ACTION_UP, now, now + 100, to);
    }

    /**
     * Down and up at x 200, 50 ms apart, with no move in between.
     */
    private static void tap(FdActivity activity) {
        long now = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, now, now, 200);
        touch(activity, MotionEvent.ACTION_UP, now, now + 50, 200);
    }

    /**
     * The 100 ms of looper time between the taps is what makes them a double tap rather than two
     * single ones.
     */
    private static void doubleTap(FdActivity activity) {
        tap(activity);
        idle(100);
        tap(activity);
    }

    /**
     * The resource id the ImageView's current drawable was made from, as the shadow recorded it.
     */
    private static int image(FdActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Returns an empty map when no record exists yet, so a get() on it yields null and the assert
     * fails instead of throwing.
     */
    private static Map<String, Object> lastRecord() {
        List<Map<String, Object>> records = StandInServer.readRecords();
        return records.isEmpty() ? Collections.emptyMap() : records.get(records.size() - 1);
    }

    @Test
    public void aCoverIsNamedItsBookDownloadedAndEachPagePlaysAndIsRecorded() throws Exception {
        // The pages that showPage copies come from target/standin/books/b1001/pages.
        StandInServer.start("target/standin");
        Application app = RuntimeEnvironment.getApplication();
        // the member's earlier steps: the card scanned and this device bound to it
        String card = "8800070001", phone = "13700070001";
        StandInServer.addCard(card, phone);
        PreferenceHelper.setPreference(app, "cardNo", card);
        PreferenceHelper.setPreference(app, "tel", phone);
        // A phone code is sent and the one the server issued is replayed; a result of 0 from
        // binding is taken as success, and the binding stores deviceId.
        assertTrue(MemberHelper.sendPhoneCodeBlocking(app, phone));
        String code = StandInServer.lastSmsCode(phone);
        assertEquals(0, MemberHelper.bindDeviceBlocking(app, phone, code));
        String deviceId = PreferenceHelper.getPreference(app, "deviceId");

        // page.png and the frames property are set before the activity is created, so the first
        // frame is already the cover.
        frames = tmp.newFolder("frames");
        showPage(1);
        System.setProperty("bookreader.camera.frames", frames.getPath());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        BatteryManager battery = app.getSystemService(BatteryManager.class);
        // Battery at 80 keeps the low battery warning off until the swipe step lowers it to 5.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        decoded = FileUtils.getCachePath(app) + "/current.mp3";
        // Runs for every player the app creates, so `players` keeps pace with the sources in
        // `heard`.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            heard.add(label(source));
            return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        });

        ShadowChoreographer.setPaused(true); // the clock moves only with idle(ms), not with the disc's animation
        ActivityController<FdActivity> controller = Robolectric.buildActivity(FdActivity.class).create();
        FdActivity activity = controller.get();
        // Every text the loading view takes, in order, collected by the watcher below.
        List<String> loading = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.text_loading)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s) {
                loading.add(s.toString());
            }
        });
        // Driving the activity up to visible starts the camera and the recognition.
        controller.start().postCreate(null).resume().visible();

        // the cover: named by the cover server, its book downloaded and unpacked, page 1 plays
        waitFor("page 1 plays", () -> playing("b1001 page 1"));
        // The heard sounds must be "good", then "downloading", then "recognize" with anything in
        // between, ending with page 1.
        assertTrue(heard.toString(), String.join(",", heard).matches("good,.*downloading,.*recognize,b1001 page 1"));
        // One loading text must show 0 to 80 percent and another 81 to 99 percent, and the last
        // must show 100.
        assertTrue(loading.toString(), loading.stream().anyMatch(s -> s.matches("加载([1-7]?[0-9]|80)%")));
        assertTrue(loading.toString(), loading.stream().anyMatch(s -> s.matches("加载(8[1-9]|9[0-9])%")));
        assertEquals("加载100%", loading.get(loading.size() - 1));
        assertEquals(View.GONE, activity.findViewById(R.id.rl_loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.logo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.line1).getVisibility());
        // After unpacking, the book folder keeps its json, cover image and model, and the zip is
        // removed.
        File book = new File(Constants.rootPath, "b1001");
        assertTrue(new File(book, "b1001.json").isFile());
        assertTrue(new File(book, "jpg/b1001.jpg").isFile());
        assertTrue(new File(book, "model/descriptors.yml").isFile());
        assertFalse(new File(book, "b1001.zip").exists());
        assertEquals(5, new File(book, "mp3").list().length); // pages 1 to 3, and page 4 in two parts
        for (File part : new File(book, "mp3").listFiles()) {
            // No stored part contains the plain page marker; only the decoded current.mp3 does.
            byte[] kept = Files.readAllBytes(part.toPath());
            assertFalse(part + " is kept encoded", new String(kept, StandardCharsets.ISO_8859_1).contains("b1001 page"));
        }

        // the reader listens with the cover under the camera, then turns to page 2
        long until = Instant.now().toEpochMilli() + 3000;
        while (Instant.now().toEpochMilli() < until) {
            Thread.sleep(20);
            idle(1);
        }
        idle(DURATION);
        assertTrue("the cover's audio makes no record", StandInServer.readRecords().isEmpty());
        showPage(2);
        waitFor("page 2 plays", () -> playing("b1001 page 2"));
        idle(DURATION);
        // Page 2 ends after idle(DURATION); it is the first page read, and an empty lastReadRecord
        // means nothing is waiting to be sent.
        Map<String, Object> record = lastRecord();
        assertEquals(card, record.get("cardNo"));
        assertEquals(deviceId, record.get("deviceId"));
        assertEquals("b1001", record.get("bookId"));
        assertEquals("2", record.get("page"));
        assertEquals(Boolean.TRUE, record.get("isFirstPage"));
        assertEquals("", PreferenceHelper.getPreference(app, "lastReadRecord"));

        // meanwhile the card is bound to another device: page 3's record is refused and kept ...
        MemberHelper.runBindDevice(card, code, "another-device", phone, "m", "v", "x", new int[1], app, new String[1]);
        showPage(3);
        waitFor("page 3 plays", () -> playing("b1001 page 3"));
        idle(DURATION);
        // The newest record on the server is still page 2 after page 3 ends, and page 3's record
        // is saved as JSON in lastReadRecord.
        assertEquals("2", lastRecord().get("page"));
        assertEquals("设备未绑定此会员阅读卡", ShadowToast.getTextOfLatestToast());
        assertEquals("3", new JSONObject(PreferenceHelper.getPreference(app, "lastReadRecord")).getString("page"));
        // ... and sent before the next page plays, once this device is bound again
        MemberHelper.runBindDevice(card, code, deviceId, phone, "m", "v", "x", new int[1], app, new String[1]);
        showPage(4);
        waitFor("page 4 plays", () -> playing("b1001 page 4_1"));
        assertEquals("3", lastRecord().get("page"));
        assertEquals("", PreferenceHelper.getPreference(app, "lastReadRecord"));

        // a tap pauses and resumes
        tap(activity);
        idle(400);
        assertFalse(players.get(players.size() - 1).isPlaying());
        assertEquals(R.drawable.play, image(activity, R.id.play));
        tap(activity);
        idle(400);
        assertTrue(playing("b1001 page 4_1"));
        assertEquals(R.drawable.pause, image(activity, R.id.play));

        // a swipe left plays the page's next part, a swipe right the previous one; replay starts it again.
        // With low battery, checked every 2 minutes, the part waits for the warning while the screen goes on.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 5);
        // Moving the last check back by 120 s in nanoseconds, the 2 minute interval, makes a check
        // due on the next swipe.
        activity.lastBatteryCheck -= 120_000_000_000L; // its clock, System.nanoTime, runs in real time here
        long swiped = System.nanoTime();
        swipe(activity, 600, 100);
        // The swipe must come back within 2 s of real time even though the part then waits for the
        // warning.
        assertTrue("the swipe returns at once", System.nanoTime() - swiped < 2_000_000_000L);
        waitFor("the low battery warning", () -> playing("low_battery"));
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        waitFor("part 2", () -> playing("b1001 page 4_2"));
        swipe(activity, 100, 600);
        waitFor("part 1", () -> playing("b1001 page 4_1"));
        // Replay asks for the same part again, adding exactly one label, and it plays.
        int count = heard.size();
        activity.findViewById(R.id.replay).performClick();
        assertEquals(count + 1, heard.size());
        assertTrue(playing("b1001 page 4_1"));

        // mute and back
        activity.findViewById(R.id.volume).performClick();
        assertEquals(R.drawable.mute, image(activity, R.id.volume));
        assertEquals(0f, shadowOf(players.get(players.size() - 1)).getLeftVolume(), 0);
        activity.findViewById(R.id.volume).performClick();
        assertEquals(R.drawable.sound, image(activity, R.id.volume));

        // The help button starts HelpActivity.
        activity.findViewById(R.id.help).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());

        // the first part ends and the second follows; when the last page ends, 30 s later its prompt plays
        idle(DURATION);
        assertEquals("4_1", lastRecord().get("page"));
        assertEquals(Boolean.FALSE, lastRecord().get("isLastPage"));
        waitFor("part 2 follows", () -> playing("b1001 page 4_2"));
        idle(DURATION);
        assertEquals("4_2", lastRecord().get("page"));
        assertEquals(Boolean.TRUE, lastRecord().get("isLastPage"));
        idle(30_000);
        assertEquals("last", heard.get(heard.size() - 1));

        // the screen has dimmed and hidden the disc: a double tap brightens it, another dims it again
        idle(10_500);
        assertEquals(View.GONE, activity.findViewById(R.id.disc_view).getVisibility());
        doubleTap(activity);
        idle(300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disc_view).getVisibility());
        doubleTap(activity);
        idle(600);
        assertEquals(View.GONE, activity.findViewById(R.id.disc_view).getVisibility());
        assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0);

        // Showing page 3 again starts its audio again.
        showPage(3);
        waitFor("page 3 plays again", () -> playing("b1001 page 3"));

        // lost network: its sound after the checks 4 s apart
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 41; i++) {
            idle(100);
        }
        assertEquals("timeout", heard.get(heard.size() - 1));

        // more than 10 quick taps show the debug texts, which then follow the recognition
        for (int i = 0; i < 11; i++) {
            tap(activity);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.status).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info).getVisibility());
        TextView bookText = activity.findViewById(R.id.book);
        assertEquals(View.VISIBLE, bookText.getVisibility());
        // The book text has to catch up with the recognition of page 3, so it is waited for rather
        // than read at once.
        waitFor("the debug text names the page",
                () -> bookText.getText().toString().startsWith("书名:小熊过河 第3页"));
    }
}
