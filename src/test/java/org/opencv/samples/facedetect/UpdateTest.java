/*
 * Follows an app update from FdActivity's start to the package installer, with StandInServer
 * serving the new version. After the update dialog is accepted, a progress dialog runs while the
 * package downloads. The unknown-sources settings screen is opened next with request code 15, and
 * once it returns with installs allowed an install dialog leads to a VIEW intent on a content URI.
 * A second download, of a package with a different signature, must be refused and deleted.
 * `await`, `awaitDialog` and `blankCamera` are static so other tests can use them, and they let
 * real time pass for background threads while the main looper runs.
 */
package org.opencv.samples.facedetect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sollanex.hollo.bookreader.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Job 8: the app update from FdActivity's start to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /** Idles the main looper until the value is there (real time passes for the background threads). */
    public static <T> T await(Supplier<T> value, long ms) throws InterruptedException {
        // Each round sleeps 50 ms and then runs every task due on the looper; null comes back if
        // the time runs out, so callers assert it is not null.
        long end = Instant.now().toEpochMilli() + ms;
        T got;
        while ((got = value.get()) == null && Instant.now().toEpochMilli() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return got;
    }

    /**
     * Matches only the newest dialog, and only if it is a showing AlertDialog whose title text
     * equals `title`; otherwise null is returned and the wait goes on.
     */
    public static AlertDialog awaitDialog(String title, long ms) throws InterruptedException {
        return await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) return null;
            TextView view = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            return view != null && title.contentEquals(view.getText()) ? (AlertDialog) dialog : null;
        }, ms);
    }

    /** A camera showing a blank page, so the reading screen stays idle. */
    static void blankCamera(File folder) throws Exception {
        folder.mkdirs();
        // A 480 by 640 frame filled in one colour everywhere, so it shows no page.
        BufferedImage page = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        page.getGraphics().fillRect(0, 0, 480, 640);
        ImageIO.write(page, "png", new File(folder, "blank.png"));
        // The frames property and the CAMERA grant let FdActivity start its camera on this folder.
        System.setProperty("bookreader.camera.frames", folder.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void theNewVersionIsDownloadedAndHandedToTheInstallerAfterTheUnknownSourcesSetting() throws Exception {
        StandInServer.start("target/standin");
        // Without mounted external storage the app would have nowhere to put the download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
        blankCamera(new File("target/update-camera"));
        FdActivity activity = Robolectric.buildActivity(FdActivity.class).setup().get();
        // The served package is signed like this app (the package manager's reading of it).
        File apk = new File(FileUtils.getAppPath(activity) + "updata.apk");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        PackageInfo installed = packages.getInternalMutablePackageInfo(activity.getPackageName());
        // The installed app and the archive at the apk path get the same signature, so the
        // downloaded package counts as signed like the app.
        installed.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = installed.signatures;
        packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive);

        // Up to 10 s for the update dialog, whose message must match exactly.
        AlertDialog update = awaitDialog("版本升级", 10000);
        assertNotNull("the update dialog", update);
        TextView message = update.findViewById(android.R.id.message);
        assertEquals("1. 识别绘本更快更准\r\n2. 修复已知问题", message.getText().toString());
        // Accepting starts the download, and the newest dialog is then the progress dialog.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Installs from unknown sources are not allowed yet: the settings screen comes first.
        IntentForResult settings = await(() -> shadowOf(activity).getNextStartedActivityForResult(), 15000);
        assertNotNull("the unknown-sources settings", settings);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(15, settings.requestCode);
        byte[] served = Files.readAllBytes(new File("target/standin/app/bookreader-" + StandInServer.NEW_VERSION + ".apk").toPath());
        // The file on disk must equal the served package byte for byte, and the progress bar must
        // end full at its length.
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        assertEquals(served.length, progress.getMax());
        assertEquals(served.length, progress.getProgress());
        // The progress dialog must be gone within 2 s.
        await(() -> progress.isShowing() ? null : true, 2000);

        // Back from the settings with the permission: the install dialog, then the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        AlertDialog install = awaitDialog("提示", 2000);
        assertNotNull("the install dialog", install);
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The installer intent carries the package mime type and a content URI under the app's
        // file authority, with read permission granted.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertEquals(activity.getString(R.string.file_authority), installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider serves the downloaded file under that URI.
        try (Cursor file = activity.getContentResolver().query(installer.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("updata.apk", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(served.length, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }

        // A package signed by someone else is refused and deleted.
        archive.signatures = new Signature[]{new Signature(new byte[]{4, 5, 6})};
        shadowOf(activity).clearNextStartedActivities();
        activity.downloadUpdate();
        String refused = "下载新版本失败:\r\n安装包签名与当前应用不一致";
        // Up to 15 s for the refusal toast; the apk is then deleted and no installer is started.
        assertNotNull(await(() -> refused.equals(ShadowToast.getTextOfLatestToast()) ? true : null, 15000));
        assertFalse(apk.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
