/*
 * Runs the app for a fixed minute of real time instead of testing it. `run` first prepares the
 * host and launches the manifest's launcher activity. It then loops: sleep 100 ms, advance the
 * main looper 100 ms, and launch any explicit intent the current activity started. `report` runs
 * after each step and prints only what changed since the last call. `current`, `lastScreen`,
 * `lastDialog` and `toastCount` carry that state between `run`, `launch` and `report`.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/**
 * The app's start here: brings up the server stand-in, starts the manifest's launcher activity in
 * Robolectric and keeps the main looper going for a minute, printing what the screens show as they
 * change. It does the host's part only: media info for the player, a mounted external storage, the
 * looper, and starting the activities that the app asks for. Run with the README's start command; not
 * part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * One minute of real time, each step moving the looper by the same 100 ms it slept.
     */
    private static final long RUN_MILLIS = 60_000;

    /**
     * The activity launched last; started intents are read from it alone.
     */
    private Activity current;
    /**
     * The last screen, dialog and toast count printed, so each change is printed once.
     */
    private String lastScreen = "";
    private Dialog lastDialog;
    private int toastCount;

    @Test
    public void run() throws Exception {
        StandInServer.start("target/standin");
        // A frames folder given on the command line is kept; otherwise the camera sees the book's
        // page images.
        if (System.getProperty("bookreader.camera.frames") == null) {
            System.setProperty("bookreader.camera.frames", "target/standin/books/b1001/pages");
        }
        // Every media item reports 3000 ms, so sounds end on the looper clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity resolved for the launcher intent; get(0) throws if the manifest
        // declares none.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launch(launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name));

        long end = Instant.now().toEpochMilli() + RUN_MILLIS;
        while (Instant.now().toEpochMilli() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Only intents naming a component are launched; implicit ones such as settings screens
            // are ignored.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                launch(next);
            }
            report();
        }
        System.out.println("[start] stopped after " + RUN_MILLIS / 1000 + " s");
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws ClassNotFoundException {
        // The activity class is loaded by name and built through its full lifecycle with the
        // intent attached.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        current = Robolectric.buildActivity(type, intent).setup().get();
    }

    private void report() {
        // The support action bar's title when the activity has one, else the activity's own title.
        CharSequence title = current instanceof AppCompatActivity && ((AppCompatActivity) current).getSupportActionBar() != null
                ? ((AppCompatActivity) current).getSupportActionBar().getTitle() : current.getTitle();
        String screen = current.getClass().getSimpleName() + " \"" + title + "\"" + (current.isFinishing() ? " (finished)" : "");
        if (!screen.equals(lastScreen)) {
            System.out.println("[screen] " + screen);
            lastScreen = screen;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is printed once, the first time a new instance is seen showing.
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            List<String> texts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            System.out.println("[dialog] " + String.join(" | ", texts));
            lastDialog = dialog;
        }
        // Comparing the count rather than the text prints a repeated toast too.
        if (ShadowToast.shownToastCount() != toastCount) {
            toastCount = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Walks the tree depth first and keeps each visible, non-empty text with its line breaks
     * turned into spaces, so "a\r\nb" becomes "a b"; only the view's own visibility is checked,
     * not its parents'.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace("\r\n", " ").replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
