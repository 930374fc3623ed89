/*
 * Runs a camera-driven book reader. Camera frames are rotated into mRgba, and a background
 * recognition loop crops each one to grayscale, asks the native tracker which page of the loaded
 * book it shows, and starts that page's audio. Frames that do not settle on a page go through
 * processFrame, which compares local point counts and otherwise posts the frame to a remote cover
 * service. A match there can start downloadBook: FileDownloader fetches the cover and data zip,
 * unzipBook extracts it, and tryLoadBookData sets needsReload so the loop loads the model.
 * Playback runs through startDownloadPlay, downloadAndPlay, playAudioFile and
 * startPlaybackFromFile on the UI thread, and each finished page uploads a reading record. The
 * recognition thread, worker threads and UI thread coordinate only through shared fields such as
 * bookId, currentPage, isBusy, isDownloading, needsReload and needsRemoteId, while the activity
 * also checks for updates, dims the screen when idle and watches connectivity.
 */
package org.opencv.samples.facedetect;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.sollanex.hollo.bookreader.HelpActivity;
import com.sollanex.hollo.bookreader.MemberHelper;
import com.sollanex.hollo.bookreader.PreferenceHelper;
import com.sollanex.hollo.bookreader.R;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraActivity;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import model.MusicData;

import utils.ImageUtils;
import utils.InfoUtils;
import utils.ScreenUtils;

import widget.BackgourndAnimationRelativeLayout;
import widget.DiscView;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Receives camera frames through CvCameraViewListener2 and button clicks through onClick; the same
 * instance is registered as click listener for the play, replay, volume and help buttons.
 */
public class FdActivity extends CameraActivity implements CameraBridgeViewBase.CvCameraViewListener2,View.OnClickListener {

    private static final String    TAG                 = "OCVSample::Activity";

    /**
     * Set in onCreate so the static NetworkChangeReceiver can reach the live activity; it refers
     * to the most recently created instance.
     */
    public static FdActivity instance;

    private MediaPlayer mediaPlayer = null;
    private DiscView discView;
    private List<MusicData> musicDataList = new ArrayList<>();
    private BackgourndAnimationRelativeLayout backgroundLayout;
    private LinearLayout discLayout;
    private RelativeLayout loadingLayout;
    private ImageView coverImage;
    private ProgressBar loadingBar ;
    private TextView loadingText;
    private ImageView replayButton;
    private ImageView playButton;
    private ImageView volumeButton;
    private ImageView helpButton;

    private String[] pageNames;
    private Date startTime;

    private GestureDetector gestureDetector;

    /**
     * Read from preferences in onCreate and sent with every remote cover request and reading
     * record; static, so they outlive a single activity instance.
     */
    private static  String deviceId,cardNo;
    private NetworkChangeReceiver networkReceiver;

    /**
     * Allocated in onCameraViewStarted and released in onCameraViewStopped; the frames used for
     * recognition come from mRgba instead.
     */
    private Mat                    gray;
    /**
     * Overwritten by onCameraFrame on the camera thread with the rotated, mirrored frame and read
     * by captureFrame on the recognition thread; null until the camera view starts.
     */
    private Mat                    mRgba;
    private File                   cascadeFile;
    private CascadeClassifier      cascadeClassifier;
    /**
     * Created once in the OpenCV callback; because that callback runs on every onResume, the null
     * check around its creation is what keeps a second recognition thread from starting.
     */
    public DetectionBasedTracker tracker;
    private CameraBridgeViewBase cameraView;
    private TextView statusText,bookText,infoText;

    /**
     * Empty means no book is identified yet; recognitionLoop only tries page recognition when it
     * is set, and checkNetwork clears it after a long outage.
     */
    private String bookId = "";
    /**
     * Page whose audio was last requested; recognizePage compares against it so the same page is
     * not restarted on every frame, and "1" is the value used by waitAndPlayLocal.
     */
    private String currentPage = "";
    private boolean isFirstPage =false,isLastPage=false;
    /**
     * Toggled by a burst of more than ten taps in onTouchEvent; when true the three status texts,
     * the FPS meter and the crop rectangle overlay are shown.
     */
    private Boolean debugMode = false;

    private String[] detectorNames = {"Java", "Native (tracking)"};

    /**
     * Default per-page match threshold for recognizePage and the upper bound of counts that
     * checkContinuity considers; downloadBook can replace it with the stored book's matchNum.
     */
    int matchNum = 20;  //默认匹配阈值
    //裁剪比例
    float cropRatioTop = 0.2f,cropRatioBottom = 0.2f;

    /**
     * Once elapsedCount passes this value on a recognized, non-continuous page, recognitionLoop
     * skips the cover OCR and processFrame for that frame.
     */
    int maxRetryCount = 5;
    //加载Opencv初始化
    private BaseLoaderCallback openCvCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    Log.i(TAG, "OpenCV loaded successfully");
                    // Calling loadLibrary again for a library this class loader already loaded
                    // does nothing, so repeated onResume calls are harmless here.
                    System.loadLibrary("detection_based_tracker");
                    try {
                        if(tracker==null) {
                            // load cascade file from application resources
                            InputStream is = getResources().openRawResource(R.raw.lbpcascade_frontalface);
                            File cascadeDir = getDir("cascade", Context.MODE_PRIVATE);
                            cascadeFile = new File(cascadeDir, "lbpcascade_frontalface.xml");
                            FileOutputStream os = new FileOutputStream(cascadeFile);
                            // Streams the raw resource into the file in 4096-byte chunks until
                            // read returns -1.
                            byte[] buffer = new byte[4096];
                            int bytesRead;
                            while ((bytesRead = is.read(buffer)) != -1) {
                                os.write(buffer, 0, bytesRead);
                            }
                            is.close();
                            os.close();
                            cascadeClassifier = new CascadeClassifier(cascadeFile.getAbsolutePath());
                            // An empty classifier is dropped, but the tracker below is still built
                            // from the same file path whichever way this check goes.
                            if (cascadeClassifier.empty()) {
                                Log.e(TAG, "Failed to load cascade classifier");
                                cascadeClassifier = null;
                            } else
                                Log.i(TAG, "Loaded cascade classifier from " + cascadeFile.getAbsolutePath());
                            tracker = new DetectionBasedTracker(cascadeFile.getAbsolutePath(), 0);
                            startRecognitionThread();
                            }
                    }  catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "Failed to load cascade. Exception thrown: " + e);
                    }
                    // Placed after the try so the camera view starts even when the cascade copy or
                    // tracker creation threw.
                    cameraView.enableView();
                    break;
                default:
                    super.onManagerConnected(status);
                    break;
            }
        }
    };

    public FdActivity() {
        Log.i(TAG, "Instantiated new " + this.getClass());
    }

    /**
     * Must run on the UI thread; callers wrap it in runOnUiThread. The suffix shows elapsedCount,
     * the frame count since the last page start.
     */
    private void showBookText(String  text)
    {
        bookText.setText(text + " (" + elapsedCount + ")");
    }

    private void showInfoText(String  text)
    {
        infoText.setText(text + " (" + elapsedCount + ")");
    }

    /**
     * Shows the bar only while progress is below 100: 80 after the download shows it as 80%, and
     * the final reportProgress(100) after loading hides it.
     */
    private void updateLoadingProgress(int progress)
    {
        loadingBar.setProgress(progress);
        loadingText.setText("加载" + progress + "%");
        loadingLayout.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
    }

    /**
     * Levenshtein distance: dp[i][j] holds the fewest single-character edits turning the first i
     * characters of word1 into the first j of word2, with row and column zero seeded as pure
     * deletions or insertions. Memory and time grow with len1 times len2. Example: two
     * four-character strings differing in one character give 1.
     */
    public static int editDistance(String word1, String word2) {

        int len1 = word1.length();
        int len2 = word2.length();
        int[][] dp = new int[len1 + 1][len2 + 1];
        for (int i = 0; i <= len1; i++) {
            dp[i][0] = i;
        }

        for (int j = 0; j <= len2; j++) {
            dp[0][j] = j;
        }

        for (int i = 1; i <= len1; i++) {
            for (int j = 1; j <= len2; j++) {
                char c1 = word1.charAt(i - 1);
                char c2 = word2.charAt(j - 1);
                if (c1 == c2) {
                    dp[i][j] = dp[i - 1][j - 1];
                } else {
                    int replace = dp[i - 1][j - 1] + 1;
                    int insert = dp[i - 1][j] + 1;
                    int delete = dp[i][j - 1] + 1;

                    // Keeps the cheapest of the three edits; equal characters above take the
                    // diagonal value at no cost.
                    int min = replace > insert ? insert : replace;
                    min = delete > min ? min : delete;
                    dp[i][j] = min;
                }
            }
        }
        return dp[len1][len2];
    }

    /**
     * Looks only for rootPath/id/jpg/id.jpg; when present it shows the cover on the UI thread and
     * returns true, otherwise downloadBook falls back to fetching the cover.
     */
    private boolean tryLoadCover(String id) {
        //加载图片
        String coverPath = Constants.rootPath + id + "/jpg/" + id + ".jpg";
        File coverFile = new File(coverPath);
        if (!coverFile.exists()) {
            return false;
        }
        runOnUiThread(() -> showCover(coverPath));
        return true;
    }

    /**
     * A zip still on disk means download or extraction is unfinished, since the zip is deleted
     * after unzipping, so the book is reported as not ready. With all three model files present, a
     * different book sets bookId and needsReload for recognitionLoop to pick up, while the same
     * book plays its intro at once through waitAndPlayLocal, which sleeps a second on the calling
     * thread.
     */
    private boolean tryLoadBookData(String id) {
        //加载数据
        String path = Constants.rootPath + id + "/";

        String zipPath = path + id + ".zip";
        File zipFile = new File(zipPath);
        if (zipFile.exists()) {
            return false;
        }

        // path already ends with a separator; java.io.File collapses the doubled slash, so these
        // resolve to path/model/....
        File descFile = new File(path + "/model/descriptors.yml");
        File indexFile = new File(path + "/model/indices.txt");
        File nameFile = new File(path + "/model/names.txt");
        if (descFile.exists() && indexFile.exists() && nameFile.exists()) {
            if (!bookId.equals(id)) {
                needsReload = true;
                bookId = id;
            } else {
                waitAndPlayLocal(id);
            }
            // Cleared on both ready paths so recognitionLoop stops skipping frames.
            isDownloading = false;
            return true;
        }
        return false;
    }

    /**
     * On Lollipop and later the layout draws under a transparent status bar; on KitKat only the
     * translucent flag is available.
     */
    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Bitmap size matches the Mat; Utils.matToBitmap accepts 1-, 3- or 4-channel 8-bit Mats, which
     * covers the grayscale frames from captureFrame.
     */
    public static Bitmap matToBitmap(Mat image)
    {
        Bitmap bitmap = Bitmap.createBitmap(image.cols(), image.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(image, bitmap);
        return bitmap;
    }

    /**
     * Started once per tracker creation; the loop ends by itself after onDestroy because it polls
     * isDestroyed.
     */
    private void startRecognitionThread()
    {
        new Thread(() -> recognitionLoop()).start();
    }

    /**
     * Shown when the unknown-sources settings screen returns; confirming calls installApk again,
     * which repeats the signature and permission checks.
     */
    private  void showInstallDialog()
    {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle("提示");
        dlgBuilder.setMessage("如果您设置了“青葫芦读书”安装应用未知来源,请点击确定安装！");
        dlgBuilder.setNegativeButton("取消安装", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlgBuilder.setPositiveButton("确定安装", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Same location that downloadUpdate writes the package to.
                    String localPath = FileUtils.getAppPath(FdActivity.this);

                    File file = new File(localPath + "updata.apk");
                    installApk(file);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dlgBuilder.create().show();
    }

    //封面识别
    TextRecognizer ocrClient = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
    /**
     * Text of the last OCR pass, reduced to CJK characters and the listed punctuation;
     * recognizePage reads it right after recognizeCover returns.
     */
    String ocrText = "";
    /**
     * Result of the last recognizeCover call; recognitionLoop and the debug text in checkSameBook
     * read it.
     */
    Boolean coverDetected = false;
    /**
     * Set when an OCR pass starts and reset only at the top of each recognitionLoop iteration, so
     * at most one OCR runs per frame; a second call in the same iteration returns at once and the
     * earlier ocrText and coverDetected stand.
     */
    Boolean ocrRunning = false;
    /**
     * Runs ML Kit recognition and waits for it on the calling thread; Tasks.await refuses the main
     * thread, so this belongs on the recognition thread. It treats the frame as a cover when the
     * largest text block is at least three times the size of the smallest. Example: block sizes
     * 90, 40 and 25 give 90 ≥ 75, a cover; a single block can never pass, since h ≥ 3h fails.
     */
    private void recognizeCover(Bitmap bmp)
    {
        if(ocrRunning)
            return;
        long start = System.nanoTime();
        try {
            coverDetected = false;
            ocrText = "";
            ocrRunning = true;
            InputImage image = InputImage.fromBitmap(bmp, 0);
            Task<Text> ocrTask = ocrClient.process(image);
            Tasks.await(ocrTask);
            if (ocrTask.isSuccessful()) {
                Text resultWrapper = ocrTask.getResult();

                ocrText = resultWrapper.getText();
                // Spaces, newlines, digits and Latin letters vanish here, so similarity against
                // page text compares only Chinese text and the listed punctuation.
                ocrText = ocrText.replaceAll("[^\\u4E00-\\u9FA5，。？！：；、，]", "");

                Integer bookHeight = 0;
                String bookTitle = "";

                Integer disturbHeight = 0;
                String disturbTitle = "";

                for (Text.TextBlock block : resultWrapper.getTextBlocks()) {
                    String text = block.getText();
                    text = text.replaceAll("[^\\u4e00-\\u9fa5]", ""); // 移除所有非中文字符
                    if (text == null || text.trim().isEmpty()) {
                        continue; // 忽略空字符串或者全是非中文字符的情况
                    }
                    Integer width = block.getBoundingBox().width();
                    Integer height = block.getBoundingBox().height();

                    if(width==null || height==null){
                        continue;
                    }

                    // 取宽高中较小者作为文字高度
                    if(height<=width) {
                        width = height;
                    }

                    if(width > bookHeight){
                        bookHeight = width;
                        bookTitle = text;
                    }

                    // Zero doubles as "no block seen yet" so the first usable block always becomes
                    // the smallest.
                    if(disturbHeight==0 || width < disturbHeight){
                        disturbHeight = width;
                        disturbTitle = text;
                    }
                }

                // disturbHeight > 0 rules out frames where no block had Chinese text.
                if(bookHeight>=disturbHeight*3 && disturbHeight>0){
                    coverDetected = true;
                }
                long time = (System.nanoTime() - start)/1000000;
                if(!coverDetected && debugMode) {
                    String msg = "封面判断：" + coverDetected;
                    runOnUiThread(() -> showStatusInfo(msg));
                }
                String log = "封面：(" + coverDetected + ") " + ocrText + " " + bookTitle + " 高度:" + bookHeight + " 最小标题:"
                        + disturbTitle + " 最小高度:" + disturbHeight + " 耗时:" + time +"ms";
                Log.i("aiText", log);
            }

      }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Posts the pause only when the UI flag says audio is playing; pauseMediaOnUi flips the flag
     * on the UI thread.
     */
    private void pausePlayback(){
        if (isPlaying) {
            runOnUiThread(()->pauseMediaOnUi());
        }
    }

    /**
     * Normalizes the edit distance to 0..1 by the longer length, and returns 0 if either string is
     * empty. Example: two four-character texts one edit apart give 1 − 1/4 = 0.75, above the 0.4
     * that recognizePage accepts.
     */
    public static double textSimilarity(String word1, String word2) {
        if (word1.length() == 0 || word2.length() == 0)
            return 0;

        double distance = editDistance(word1, word2);
        int maxLen = Math.max(word1.length(), word2.length());

        return 1 - distance / maxLen;
    }

    private void resumePlayback(){
        if (!isPlaying) {
            runOnUiThread(()->resumeMediaOnUi());
        }
    }

    /**
     * Starts at construction, so the first battery check happens about two minutes after the
     * activity is created.
     */
    long lastBatteryCheck = System.nanoTime();

    /**
     * Throttled to one check per two minutes (elapsed nanoseconds divided by 10^6 give
     * milliseconds, compared with 120000). Below 10% capacity on Lollipop or later it plays the
     * low-battery sound and sleeps 16 seconds on the calling thread; an interrupt during that
     * sleep surfaces as a RuntimeException.
     */
    private void checkBatteryLevel()
    {
        //判断电量
        if ((System.nanoTime() - lastBatteryCheck) / 1000000 < 2 * 60 * 1000) {
            return;
        }
        lastBatteryCheck = System.nanoTime();

        BatteryManager batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);

        //判断电量
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) < 10) {
            try {
                showToastRes(R.raw.low_battery);
                Thread.sleep(16000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Plays the recognize sound, waits one second on the calling thread and requests page "1" of
     * the book. startDownloadPlay ignores the request while isBusy, and page "1" leaves
     * playingFromFile false, so no reading record is uploaded for it.
     */
    private void waitAndPlayLocal(String bookId)
    {
        showToastRes(R.raw.recognize);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        startDownloadPlay(bookId, "1");
    }

    /**
     * Keeps the full width and drops the top cropRatioTop of the height plus half of
     * cropRatioBottom at the bottom. Example: 640 rows give top 128 and height 640 − 128 − 64 =
     * 448, rows 128 to 575. Regions narrower or shorter than 10 pixels give null; before the
     * camera starts mRgba is null, and the exception is caught so null is returned as well.
     */
    private Rect getCropRect()
    {
        try {
            int top = 0;
            int bottom = 0;
            int w = mRgba.cols();
            int h = mRgba.rows();

            top = (int) (h * cropRatioTop);
            bottom = h - top - (int)(h*cropRatioBottom/2);

            if (bottom<10 || w < 10) return null;

            org.opencv.core.Rect cropRegion = new org.opencv.core.Rect(0, top, w, bottom);
            return cropRegion;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Plays pageNames[pageIndex] of the current book, or does nothing if its file is missing;
     * currentPage rather than the sub-page name is passed on, so playingFromFile keeps the value
     * chosen for the page.
     */
    private void playCurrentPage() {
        //播放当前页
        String pageName = pageNames[pageIndex];
        String audioPath = Constants.rootPath + bookId + "/mp3/" + pageName + ".mp3";
        File mp3File = new File(audioPath);
        if (mp3File.exists()) {
            // Off the UI thread, like every other playAudioFile call: it may wait for the low battery warning.
            new Thread(() -> playAudioFile(bookId, currentPage, mp3File)).start();
        }
    }

    /**
     * Decodes bounds first; images smaller than the screen in both dimensions load unscaled.
     * Otherwise inSampleSize starts at 2 and takes the larger integer ratio only when the smaller
     * one exceeds 1. Example on a 1080×1920 screen: 3000×2000 gives ratios 2 and 1, so 2 stays;
     * 4400×4000 gives 4 and 2, so 4. RGB_565 halves memory against ARGB_8888.
     */
    private Bitmap decodeResourceScaled(int resId) {
        int scaleBase = 2;
        int screenWidth = ScreenUtils.getScreenWidth(this);
        int screenHeight = ScreenUtils.getScreenHeight(this);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resId, options);
        int width = options.outWidth;
        int height = options.outHeight;

        if(width < screenWidth && height < screenHeight) {
                return BitmapFactory.decodeResource(getResources(), resId);
        }

        int widthScale = width / ScreenUtils.getScreenWidth(this);
        int heightScale = height / ScreenUtils.getScreenHeight(this);
        if(widthScale>heightScale && heightScale>1)
            scaleBase = widthScale;
        else if(heightScale>widthScale && widthScale>1)
            scaleBase = heightScale;

        options.inJustDecodeBounds = false;
        options.inSampleSize = scaleBase;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(getResources(), resId, options);
    }

    /**
     * Restarts the last decoded page file from the beginning and restarts the disc animation; it
     * does nothing before any page has played, while a download-play is in progress, or without a
     * current page. It leaves isPlaying and the play button icon unchanged.
     */
    private void startBookAudio()
    {
        if(currentPage.isEmpty())
            return;

        if (isBusy||mp3Path.isEmpty()) {
            return;
        }

        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(mp3Path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            discView.pause();
            discView.play();

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same sampling rules as decodeResourceScaled, applied to a file on disk.
     */
    private Bitmap decodeFileScaled(String filePath) {
        int scaleBase = 2;
        int screenWidth = ScreenUtils.getScreenWidth(this);
        int screenHeight = ScreenUtils.getScreenHeight(this);

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        int width = options.outWidth;
        int height = options.outHeight;

        if(width < screenWidth && height < screenHeight) {
            return BitmapFactory.decodeFile(filePath);
        }

        int widthScale = width / ScreenUtils.getScreenWidth(this);
        int heightScale = height / ScreenUtils.getScreenHeight(this);

        if(widthScale>heightScale && heightScale>1)
            scaleBase = widthScale;
        else if(heightScale>widthScale && widthScale>1)
            scaleBase = heightScale;

        options.inJustDecodeBounds = false;
        options.inSampleSize = scaleBase;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Cuts a centre strip with the screen's aspect ratio, then shrinks and blurs it into a dim
     * backdrop. Example: an 1000×800 bitmap on a 1080×1920 screen gives cropWidth 800 × 0.5625 =
     * 450 and left (1000 − 450)/2 = 275. The shrink targets one fiftieth of the uncropped bitmap's
     * size, here 20×16, before the radius-8 blur and the gray multiply that darkens it.
     */
    private Drawable getCoverDrawableRes(int resId) {
        double w = ScreenUtils.getScreenWidth(this);
        double h = ScreenUtils.getScreenHeight(this);
        Bitmap backgroundBitmap = decodeResourceScaled(resId);
        int cropWidth =(int)(backgroundBitmap.getHeight()*(float)(w/h));

        //裁剪图片，显示图片中部分
        int left = (int)((backgroundBitmap.getWidth()-cropWidth)/2.0);
        Bitmap cutBitmap = Bitmap.createBitmap(backgroundBitmap, left, 0,cropWidth,backgroundBitmap.getHeight());

        Bitmap bmp = Bitmap.createScaledBitmap(cutBitmap, backgroundBitmap.getWidth() / 50, backgroundBitmap.getHeight() / 50, false);
        Bitmap coverBitmap = ImageUtils.blur(bmp, 8, true);

        Drawable drawable = new BitmapDrawable(coverBitmap);
        drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        return drawable;
    }

    /**
     * isBusy is claimed and currentPage set here, before the worker starts, so recognizePage sees
     * the new page at once; startPlaybackFromFile clears isBusy in its finally block, and
     * downloadAndPlay or playAudioFile clear it on failure.
     */
    private void startDownloadPlay(final String bookId, final String page)
    {
        if (isBusy) {
            return;
        }

        isBusy = true;
        currentPage = page;

        new Thread(() -> downloadAndPlay(bookId, page)).start();
    }

    /**
     * Same crop, shrink, blur and darkening as getCoverDrawableRes, for a cover file on disk.
     */
    private Drawable getCoverDrawableFile(String filePath) {
        double w = ScreenUtils.getScreenWidth(this);
        double h = ScreenUtils.getScreenHeight(this);
        Bitmap backgroundBitmap = decodeFileScaled(filePath);
        int cropWidth =(int)(backgroundBitmap.getHeight()*(float)(w/h));

        //裁剪图片，显示图片中部分
        int left = (int)((backgroundBitmap.getWidth()-cropWidth)/2.0);
        Bitmap cutBitmap = Bitmap.createBitmap(backgroundBitmap, left, 0,cropWidth,backgroundBitmap.getHeight());

        Bitmap bmp = Bitmap.createScaledBitmap(cutBitmap, backgroundBitmap.getWidth() / 50, backgroundBitmap.getHeight() / 50, false);
        Bitmap coverBitmap = ImageUtils.blur(bmp, 8, true);

        Drawable drawable = new BitmapDrawable(coverBitmap);
        drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        return drawable;
    }

    /**
     * Marks playback as resumed, drops any pending 30-second reminder and runs the battery check,
     * which may sleep 16 seconds, so it must stay off the UI thread. The stored page file is
     * written by tracker.encode during unzipBook, so it goes through tracker.decode into
     * cache/current.mp3 before the UI thread prepares and starts it. A failure clears isBusy so
     * later pages can still be requested.
     */
    private void playAudioFile(String bookid, String page, final File audioFile) {

        resumePlayback();

        pageTimer.removeCallbacksAndMessages(null);

        checkBatteryLevel();

        try {
            //播放
            mp3Path = FileUtils.getCachePath(this) + "/current.mp3";

            tracker.decode(audioFile.getAbsolutePath(), new File(mp3Path).getAbsolutePath());
            runOnUiThread(()->startPlaybackFromFile(page));
        }
        catch (Exception e) {
            e.printStackTrace();
            isBusy = false;
        }
    }

    /**
     * Takes the last path segment and drops any query. Example: ".../b/123.zip?t=1" gives
     * "123.zip"; a string without "/" is used whole, since lastIndexOf returns -1.
     */
    private String getFileNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/") + 1).split("\\?")[0];
    }

    /**
     * Only prepares the view and listener; frames start arriving in onCameraFrame once the OpenCV
     * callback calls enableView.
     */
    private void initCamera() {
        // 初始化相机
        cameraView = findViewById(R.id.fd_activity_surface_view);
        cameraView.setCameraIndex(1);
        if (debugMode) {
            cameraView.enableFpsMeter();
        }
        cameraView.setVisibility(View.VISIBLE);
        cameraView.setCvCameraViewListener(this);
    }

    /**
     * Created with the activity on the main thread, so onPageTimeout runs there; it holds nothing
     * but that reminder, which removeCallbacksAndMessages(null) clears.
     */
    final Handler pageTimer = new Handler();

    /**
     * Replaces any pending reminder with one 30 seconds out; onPageTimeout reschedules itself, so
     * the reminder repeats every 30 seconds until new audio clears it.
     */
    private void scheduleNextCheck() {
        pageTimer.removeCallbacksAndMessages(null);
        pageTimer.postDelayed(()->onPageTimeout(), 30000);
    }

    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener((player, what, extra) -> onPlayerError(player, what, extra));
    }

    /**
     * Each connectivity broadcast calls checkNetwork through the static receiver; onDestroy
     * unregisters it.
     */
    private void registerNetworkReceiver() {
        //注册广播接收者
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }

    private void initLoadingViews() {
        loadingBar = findViewById(R.id.progress_loading);
        loadingLayout = findViewById(R.id.rl_loading);
        loadingText = findViewById(R.id.text_loading);
        loadingBar.setProgress(0);
        loadingBar.setMax(100);
        loadingText.setText("");
    }

    private long lastBackPress = 0L;

    /**
     * Taps within one second of the previous one extend the burst counted by tapCount;
     * tapCountValid lets a burst toggle debug mode only once.
     */
    private long lastTapTime = 0L;  // 上次点击的时间戳
    private int tapCount = 0;       // 点击次数
    private boolean tapCountValid = true;
    /**
     * UI-side play state, changed only in pauseMediaOnUi and resumeMediaOnUi; a page reaching its
     * end does not clear it.
     */
    private boolean isPlaying = false;
    /**
     * Queue for the dimming steps; restoreBrightness empties it to stop a dim in progress.
     */
    Handler brightnessHandler = new Handler();
    /**
     * Set when dimming reaches brightness 0 and cleared once restoreBrightness reaches
     * originalBrightness; updateDiscVisibility hides the disc while it is true.
     */
    boolean isDiscHidden = false;
    /**
     * The window's screenBrightness at startup. If that is the default override value of -1,
     * restoring stops after one step at -1 and dimming goes straight to 0 on its first step.
     */
    float originalBrightness = 1.0f;
    /**
     * brightnessStep itself waits another 500 ms, so dimming begins delay + 500 ms from now.
     */
    private void scheduleBrightnessDim(int delay) {
        brightnessHandler.postDelayed(()->brightnessStep(), delay);
    }

    /**
     * Captures the brightness to return to, then arms the first dim ten seconds out unless
     * debugging.
     */
    private void saveBrightnessAndSchedule() {
        originalBrightness = getWindow().getAttributes().screenBrightness; // 保存当前亮度
        if(!debugMode)
            scheduleBrightnessDim(10000);
    }

    /**
     * Raises brightness by 0.01 every 200 ms until it reaches originalBrightness, then shows the
     * disc again. Example: from 0 up to 1.0 takes 100 steps, about 20 seconds. With isDelayed the
     * next dim is armed ten seconds after the restore finishes; taps from onTouchEvent pass false
     * so the screen stays lit.
     */
    private void restoreBrightness(boolean isDelayed) {
        //恢复亮屏

        // 取消所有“变暗”的计划任务
        brightnessHandler.removeCallbacksAndMessages(null);

        // 逐渐增加亮度
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                layoutParams.screenBrightness = Math.min(layoutParams.screenBrightness + 0.01f, originalBrightness);
                getWindow().setAttributes(layoutParams);

                // 继续增加亮度，直到达到原来的亮度
                if (layoutParams.screenBrightness < originalBrightness) {
                    handler.postDelayed(this, 200);
                } else {
                    isDiscHidden = false;
                    // 亮度恢复完毕后，重新安排变暗计划
                    refreshDiscVisibility();
                    if (isDelayed && !debugMode) {
                        scheduleBrightnessDim(10000);
                    }
                }
            }
        };

        // 延迟生效
        handler.postDelayed(runnable, 200);
    }

    //刷新唱片UI
    final void refreshDiscVisibility() {
        // 确保在UI线程执行
        runOnUiThread(()->updateDiscVisibility());
    }

    /**
     * Request code that onActivityResult matches when the unknown-sources settings screen returns.
     */
    final int MANAGE_UNKNOWN_APP_SOURCES = 15; // 定义请求码

    // 检查是否允许安装应用
    private boolean canInstallPackages(Context context) {
        // canRequestPackageInstalls exists only from Android O; installApk calls this only on that
        // branch.
        if (context == null) return false;
        try {
            return context.getPackageManager().canRequestPackageInstalls();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 通过设置界面开启安装应用权限
    private void openUnknownSourcesSettings(Context context)
    {
        // The result returns through onActivityResult, which shows the install dialog whatever the
        // user chose.
        if (context == null) return;

        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        startActivityForResult(intent, MANAGE_UNKNOWN_APP_SOURCES);
    }

    /**
     * Re-measures totalCount with tracker.diff on this frame, with 0 if the call fails. A count
     * under minCount (200) returns true and resets localFailCount, so processFrame stops for this
     * frame without any remote request.
     */
    private Boolean checkCoverByCount(Mat mat)
    {
        totalCount = 0;

        try {
            totalCount = Integer.valueOf(tracker.diff(mat));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if(totalCount < minCount){
            localFailCount = 0;
            if(debugMode)
                runOnUiThread(()->showRemoteStatus());
            return true;
        }
        return false;
    }

    /**
     * Runs on the thread from startUpdateCheck. It reads Android.Version, ReleaseContent and
     * ReleaseUrl from the JSON; any version string that differs from the installed one, older or
     * newer, sends message 1, and any exception sends message 2.
     */
    private void checkUpdate() {

        //检查更新
        Message msg = new Message();
        try {
            String updateUrl = "http://update.example/app/AppInfo.json";
            URL url = new URL(updateUrl);

            // 打开URL链接
            URLConnection ucon = url.openConnection();
            ucon.setRequestProperty("accept", "*/*");
            ucon.setRequestProperty("connection", "Keep-Alive");

            // 设置用户代理 (User-Agent)
            ucon.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            ucon.setConnectTimeout(5000);
            ucon.connect();

            BufferedReader bufReader = new BufferedReader(new InputStreamReader(
                    ucon.getInputStream()));

            // Lines are joined without separators, which JSON parsing does not need.
            String line = null;
            String result = "";
            while ((line = bufReader.readLine()) != null) {
                result += line;
            }

            JSONObject root = new JSONObject(result);
            JSONObject androidObj = root.getJSONObject("Android");
            String ver = androidObj.getString("Version");
            releaseContent = androidObj.getString("ReleaseContent");
            releaseUrl = androidObj.getString("ReleaseUrl");
            String curver = this.getVersionName();
            if (ver.equals(curver))
                return;
            msg.what = 1;
            updateHandler.sendMessage(msg);
        } catch (Exception e) {
            msg.what = 2;
            updateHandler.sendMessage(msg);
            e.printStackTrace();
        }
    }

    String releaseContent = "";
    String releaseUrl = "";
    String versionName = "";

    /**
     * Created on the main thread with the activity, so handleMessage runs there: 1 opens the
     * update dialog, 2 reports that update info could not be fetched, 3 reports a failed download
     * or install using the "msg" string in the bundle.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    //弹出对话框
                    showUpdateDialog();
                    break;
                case 3:
                    // 弹出下载失败提示
                    String errormsg = msg.getData().getString("msg");
                    if (null == errormsg) {
                        errormsg = "";
                    }
                    Toast.makeText(FdActivity.this.getApplicationContext(), "下载新版本失败:\r\n"
                            + errormsg, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(FdActivity.this.getApplicationContext(), "获取服务器更新信息失败",
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    private void stopPlayer() {

        mediaPlayer.stop();
        mediaPlayer.reset();

    }

    /**
     * Keys are "bookId/fileName"; doInBackground adds its task and onPostExecute removes it, and
     * downloadBook skips starting a download whose key is present.
     */
    private Map<String, FileDownloader> downloadTasks = new HashMap<>();
    /**
     * Set by tryLoadBookData from whichever thread finishes the data, and consumed by
     * recognitionLoop, which loads the model for bookId.
     */
    Boolean needsReload = false;
    /**
     * True only while a page other than "1" is the source of the player; it decides whether
     * onPageComplete uploads a record and moves on, and playLocalSound clears it.
     */
    boolean playingFromFile = false;
    /**
     * Cache path of the last decoded page; startBookAudio replays it.
     */
    String mp3Path = "";
    /**
     * Position in pageNames, the sub-pages of the current page; reset by downloadAndPlay and moved
     * by onPageComplete and swipes.
     */
    private int pageIndex =0;
    /**
     * Every page name of the loaded book in comparator order; onPageComplete looks pages up in it
     * to set isFirstPage and isLastPage.
     */
    List<String> pageList = new ArrayList<>();

    //识别线程
    private void recognitionLoop(){
        // Runs until the activity is destroyed. Each pass grabs a frame, skips while a download is
        // running, loads a freshly downloaded book on the frame after needsReload is set, tries
        // page recognition when a book is known, and otherwise hands the frame to processFrame.
        while (!isDestroyed()) {
            try {
                Mat mat = captureFrame();
                // A null frame, before the camera starts or with a too-small crop, goes straight
                // to the next pass.
                if (mat == null) continue;

                // Resetting here gives each frame one OCR budget shared by recognizePage and the
                // cover check below.
                ocrRunning = false;
                //下载中跳过
                if (isDownloading) {
                  continue;
                }

                Bitmap bitmap = null;
                // With no book yet, page recognition is skipped and the frame goes to processFrame
                // for cover identification.
                if (!bookId.isEmpty()) {

                    // Loads the downloaded model into the tracker and takes descriptorCount from
                    // runTest on this frame as the baseline for checkSameBook. It then lists the
                    // page names from the mp3 folder, reads the optional per-page thresholds and
                    // page texts, sorts the pages and plays the intro.
                    if (needsReload) {
                        //加载新书
                        try {
                            // Stops the previous book's audio before the model switch.
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            try {
                                String dir = Constants.rootPath + bookId + "/";
                                File descFile = new File(dir + "/model/descriptors.yml");
                                File indexFile = new File(dir + "/model/indices.txt");
                                File nameFile = new File(dir + "/model/names.txt");

                                // The three paths match the files that tryLoadBookData checked
                                // before setting needsReload.
                                tracker.loadBook(descFile.getAbsolutePath(), indexFile.getAbsolutePath(), nameFile.getAbsolutePath());
                                descriptorCount = Integer.valueOf(tracker.runTest(mat));

                                //加载页码
                                pageList.clear();
                                File mp3Dir = new File(Constants.rootPath + bookId + "/mp3/");
                                // A missing mp3 folder makes list() return null and the sort
                                // throw; the catch below logs it and the finally still clears
                                // needsReload, so the book is not reloaded on every frame.
                                String[] pages = mp3Dir.list();
                                // Gives a case-insensitive base order; Collections.sort below is
                                // stable, so names the comparator sees as equal keep this order.
                                Arrays.sort(pages, String.CASE_INSENSITIVE_ORDER);
                                for (String f : pages) {
                                    if(f.toLowerCase().endsWith(".mp3")){
                                        f = f.substring(0, f.length()-4);
                                        pageList.add(f);
                                    }
                                }
                                // Cleared first so a book without this file does not inherit the
                                // previous book's thresholds; content.json is treated the same
                                // way.
                                matchJson = null;
                                File matchsFile = new File(dir + "/model/matchs.json");
                                if (matchsFile.exists()) {
                                    try (BufferedReader br = new BufferedReader(new FileReader(matchsFile))) {
                                        StringBuilder sb = new StringBuilder();
                                        String line;
                                        while ((line = br.readLine()) != null) {
                                            sb.append(line);
                                        }
                                        matchJson = new JSONObject(sb.toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                contentJson = null;
                                File contentFile = new File(dir + "/model/content.json");
                                if(contentFile.exists()){
                                    try (BufferedReader br = new BufferedReader(new FileReader(contentFile))) {
                                        StringBuilder sb = new StringBuilder();
                                        String line;
                                        while ((line = br.readLine()) != null) {
                                            sb.append(line);
                                        }
                                        contentJson = new JSONObject(sb.toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                try {
                                    // Plain integers compare numerically, so "9" comes before
                                    // "10".
                                    Comparator<String> c = new Comparator<String>() {
                                        @Override
                                        public int compare(String s1, String s2) {
                                            try {
                                                int i1 = Integer.parseInt(s1);
                                                int i2 = Integer.parseInt(s2);
                                                return i1 - i2;
                                            } catch (NumberFormatException e) {
                                                // Compares names as numbers after dropping "p" and "_" and turning "-" into a decimal
                                                // point, so "P1-5" reads as 1.5; other names compare as text.
                                                try {
                                                    return Double.compare(Double.parseDouble(s1.toLowerCase().replace("p", "").replace("-", ".").replace("_", "")), Double.parseDouble(s2.toLowerCase().replace("p", "").replace("-", ".").replace("_", "")));
                                                } catch (NumberFormatException e2) {
                                                    return s1.compareTo(s2);
                                                }
                                            }
                                        }
                                  };

                                    Collections.sort(pageList, c);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                waitAndPlayLocal(bookId);

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Runs even when loading failed, so a broken book is attempted
                                // only once per download.
                                needsReload = false;
                            }
                        } finally {
                            // Restarts the frame count shown in the debug texts after a load
                            // attempt.
                            elapsedCount = 0;
                        }
                        // The load frame is not used for recognition.
                        continue;
                    }

                    // The frame is the cropped grayscale Mat from captureFrame, so OCR and remote
                    // requests see the same crop as the tracker.
                    bitmap =matToBitmap(mat);
                    //识别
                    String page = recognizePage(mat,bitmap);

                    // Counts frames since the last page start or book load; recognizePage sets it
                    // to 0 when it starts a page, so 1 means the page started on this frame.
                    elapsedCount++;

                    //有页码
                    if (!page.isEmpty()) {
                        // After any recognized page, needsRemoteId makes the next same-book hit in
                        // processFrame replay the intro and the next remote match download again;
                        // the lost-title counters restart too.
                        needsRemoteId = true;
                        lostName = "";
                        lostCount = 0;

                        // A page that has just started resets localFailCount so processFrame's
                        // diffPage stage is not active for the new page.
                        if(elapsedCount==1){
                            localFailCount = 0;
                        }else if (elapsedCount > maxRetryCount && !isContinuous) {
                            continue;
                        }

                        // A page frame reaches processFrame only if OCR finds cover-like text; if
                        // recognizePage already ran OCR on this frame, recognizeCover returns at
                        // once and its earlier coverDetected decides.
                        if(!isContinuous){
                            recognizeCover(bitmap);
                            if(!coverDetected)
                                continue;
                        }
                    }
                }

                // coverOnly, set by recognizePage when the same book is seen on an already playing
                // page, skips the cover pipeline; frames without a book arrive here with bitmap
                // still null.
                if(!coverOnly){
                    if(bitmap==null)
                        bitmap = matToBitmap(mat);
                    processFrame(mat,bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Consecutive failed connectivity checks; checkNetwork uses it to debounce and to decide when
     * a reconnect resets the reader.
     */
    int offlineCount = 0;

    long elapsedCount = 0;

    /**
     * Optional per-book page texts keyed by page name, loaded in recognitionLoop and used for the
     * OCR fallback.
     */
    JSONObject contentJson=null;
    /**
     * Optional per-page match thresholds keyed by page name; with it present, continuity voting
     * becomes possible.
     */
    JSONObject matchJson = null;

    //检测封面与同书
    private void processFrame(Mat mat, Bitmap bitmap) throws InterruptedException
    {
        // While the last count is below minCount, a still-empty frame ends processing here.
        if(totalCount<minCount) {
            if (checkCoverByCount(mat))
                return;
        }

        //重新统计次数
        if (localFailCount > localThreshold) {
            //检查识别点与封面点比例
            int check = 0;
            try {
                check = Integer.valueOf(tracker.diffPage(mat));
            } catch (Exception e) {
                e.printStackTrace();
            }
            double ratio = (double) check / totalCount;
            if (ratio > this.matchRatio) {
                localFailCount++;
                if(debugMode) {
                    int checkCopy = check;
                    int p = (int) (ratio * 100);
                    runOnUiThread(() -> showLocalProgress(p, checkCopy));
                }
                return;
            }else{
                //防止多走一次
                localFailCount = localThreshold - 1;

                //检测封面（图书数太少）
                if (checkCoverByCount(mat))
                    return;

            }
        }

        //检测是否本书
        if(checkSameBook(mat,false)){
            localFailCount++;
            runOnUiThread(()->showLocalSameBook());

            if(needsRemoteId){
                needsRemoteId = false;
                waitAndPlayLocal(bookId);
            }
            return;
        }

        // One-element array so the worker lambda can hand back its status text.
        String[] statusHolder = {""};

        // 识别封面
        Thread th = new Thread(() -> requestRemoteCover(bitmap,mat,statusHolder));
        th.start();
        th.join();

        if(debugMode) {
            statusHolder[0] = "远程识别封面：" + statusHolder[0] + " (" + localFailCount + ")";
            runOnUiThread(() -> showRemoteResult(statusHolder));
        }
    }

    private void showStatusInfo(String  text)
    {
        infoText.setText(text + " (" + elapsedCount + ")");
    }

    //识别书页
    private String recognizePage(Mat mat,Bitmap bitmap)
    {
        String[] statusHolder = {""};
        String status = "";

        // Both flags describe only the current frame and are recomputed on every call.
        isContinuous = coverOnly = false;

        try {
            // The result is comma separated: parts[0] is a page name and parts[1] its match count,
            // and checkContinuity also reads a second name and count from parts[2] and parts[3].
            String result = tracker.recognizeBookPage(mat);
            if (!result.isEmpty()) {
                Log.i("testResult", result);
                String[] parts = result.split(",");

                //本地阈值
                int matchNum = Integer.valueOf(parts[1]);
                // A positive per-page entry in matchJson replaces the default threshold; a missing
                // key throws, is logged and leaves the default.
                int currentNum = this.matchNum;
                //需要单独设置
                if (matchJson != null) {
                    Integer num = 0;
                    try {
                        num = matchJson.getInt(parts[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (num > 0)
                        currentNum = num;
                }

                //尝试文字识别
                double aiSimilar =0;
                String aiOCR = "",pageText="";
                // OCR is tried only for near misses with page texts available: counts from 5 up to
                // one below the threshold. Example: threshold 20 and count 12 run OCR, and a
                // similarity of 0.5 to the stored text accepts the page.
                if(contentJson!=null && matchNum < currentNum && matchNum > 4) {
                    //识别文字
                    recognizeCover(bitmap);

                    //获取课文
                    try {
                        pageText = contentJson.getString(parts[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        pageText = "";
                    }

                    if (pageText != null && !pageText.isEmpty()) {
                        aiSimilar = textSimilarity(ocrText, pageText);
                        aiOCR = String.format("%.2f", aiSimilar);
                        Log.i("aiText", "书页：" + parts[0] + " 文本:" + ocrText + " " + aiOCR);
                    }
                }

                Boolean success = matchNum >= currentNum || aiSimilar>0.4;

                String seriesMsg = "";
                if( !success ){
                    // Continuity voting applies only to pages whose own threshold sits below the
                    // default matchNum.
                    if(matchJson!=null && currentNum < this.matchNum) {
                        String series = checkContinuity(parts);
                        if (series != "") {
                            success = true;
                            isContinuous = true;
                            parts[0] = series;
                            seriesMsg = "连续性检测 " + series;
                        }
                    }
                }

                if (success) {
                    // With needsRemoteId clear, a same-book check at half the usual ratio marks
                    // frames that show the book but not a new page.
                    if(!needsRemoteId) {
                        coverOnly = checkSameBook(mat, true);
                    }

                    statusHolder[0] = parts[0];
                    status = "书名:" + bookTitle + " 第" + statusHolder[0] + "页,匹配:" + matchNum + "/" + currentNum + " 成功" + seriesMsg;

                    // Playback starts only on a page change; if coverOnly holds, the result is
                    // blanked so the loop treats the frame as showing no page.
                    boolean needsPlay = !currentPage.equals(statusHolder[0]);
                    if (needsPlay) {
                        if(coverOnly){
                            status += ",还在封面";
                            statusHolder[0] = "";
                        }else{
                            // A new page clears the voting history, restarts the frame count and
                            // takes a new totalCount baseline from this frame for processFrame.
                            resultHistory = new ArrayList<>();
                            needsRemoteId = true;
                            startDownloadPlay(bookId, statusHolder[0]);
                            elapsedCount = 0;
                            totalCount = Integer.valueOf(tracker.diff(mat));
                        }
                    }
                } else {

                    // A rejected frame that still names the playing page is reported as that page,
                    // so the loop keeps treating it as recognized.
                    if(parts[0].equals(currentPage)) {
                        statusHolder[0] = parts[0];
                        status = "书名:" + bookTitle + " 第" + parts[0] + "页,匹配:" + matchNum + "/" + currentNum + " 降低" + seriesMsg;
                    }else {
                        status = "书名:" + bookTitle + " 第" + parts[0] + "页,匹配:" + matchNum + "/" + currentNum + " 丢弃" + seriesMsg;
                    }
                }
            } else {
                status = "书名:" + bookTitle + " 未识别书页";
            }

        } catch (Exception e) {
            e.printStackTrace();
            status = "书名:" + bookTitle + " 出错" + e.getMessage();
        }

        if(debugMode) {
            String finalStatus = status;
            runOnUiThread(() -> showBookText(finalStatus));
        }
        // Empty unless a page was accepted or matched the playing page.
        return statusHolder[0];
    }

    // 重试函数
    private void retryNetworkCheck() {
        // 防抖动，再次判断连接状态
        checkNetwork();
    }

    /**
     * Like retryNetworkCheck, it just calls checkNetwork, which counts another failure if the
     * network is still down.
     */
    private void retryNetworkCheckLater() {
        // 最后一次尝试
        checkNetwork();
    }

    /**
     * Counts remote requests and same-book hits; exceeding localThreshold switches processFrame to
     * its diffPage check, and a new page or a weak cover count resets it.
     */
    int localFailCount = 0;
    /**
     * Share of baseline points a frame needs in processFrame's diffPage check and in
     * checkSameBook, which halves it for playing-page checks.
     */
    double matchRatio = 0.4;
    /**
     * Baseline count from tracker.diff, set on a remote match or new page and re-measured by
     * checkCoverByCount.
     */
    int totalCount = 0;
    /**
     * Baseline from tracker.runTest, taken when a book loads or a remote match arrives;
     * checkSameBook divides by it.
     */
    int descriptorCount = 0;
    Boolean coverOnly = false;
    /**
     * checkContinuity votes only once this many results are stored and keeps at most three times
     * as many.
     */
    private int historySize = 4;
    private List<String[]> resultHistory = new ArrayList<>();
    Boolean isContinuous = false;
    /**
     * Title reported as lost by the server and how many replies in a row named it; both go back
     * with the next request.
     */
    String lostName = "";
    int lostCount = 0;
    /**
     * Title from the last remote match, shown in the debug texts.
     */
    String bookTitle = "";

    /**
     * Compares tracker.recognizeBookCover on this frame with descriptorCount. Example:
     * descriptorCount 500 and nowCount 150 give 0.3, below the general 0.4 but above the 0.2 used
     * for the playing page; descriptorCount 0 always fails.
     */
    private boolean checkSameBook(Mat mat,Boolean isCurrentPage) {
        if(bookId.isEmpty())
            return false;
        int nowCount = 0;
        try {
            nowCount = Integer.valueOf(tracker.recognizeBookCover(mat));
        } catch (Exception e) {
            e.printStackTrace();
        }
        double ratio = 0;
        if(descriptorCount >0)
            ratio = (double) nowCount / descriptorCount;

        double ratio2 = matchRatio;
        if(isCurrentPage)
            ratio2 = matchRatio/2;

        boolean success = false;
        if(ratio > ratio2)
            success = true;

        if(debugMode) {
            String status = "同书检测: " + String.format("%.2f", ratio) + "/" + String.format("%.2f", ratio2) + " 封面判断：" + coverDetected;
            runOnUiThread(() -> showInfoText(status));
        }
        return success;
    }

    /**
     * Minimum tracker.diff count below which a frame is taken to show no book.
     */
    int minCount = 200;

    /**
     * Returning false makes MediaPlayer go on to call its completion listener, so an error can
     * still lead into onPageComplete.
     */
    private boolean onPlayerError(MediaPlayer player, int what, int extra) {
        //出错时重置播放器
        mediaPlayer.reset();
        return false;
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    /**
     * Number of local attempts after which processFrame starts comparing frames against the
     * baseline before asking the server again.
     */
    int localThreshold = 5;

    //显示远程识别状态
    private void showRemoteStatus(){
        statusText.setText("远程识别封面(" + localFailCount + ") 无书：" + totalCount);
    }

    /**
     * Extracts into outputFolder, skipping entries that resolve outside it and creating folders as
     * needed. Audio entries go to a .temp file that tracker.encode writes to the real name, so
     * stored pages are in the form playAudioFile decodes. Progress continues from the download's
     * 80: 81 for the first entry, capped at 99. A failed entry write is logged and the loop moves
     * on; any other failure clears isDownloading and rethrows as IOException.
     */
    private void unzipBook(String zipPath, String outputFolder) throws IOException {
        //开始解压
        try {
            File folder = new File(outputFolder);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)))) {
                ZipEntry ze;
                byte[] buffer = new byte[1024];
                int count;

                int progress = 80;

                while ((ze = zis.getNextEntry()) != null) {
                    // Converts backslash separators so such archives still create subfolders.
                    String fileName = ze.getName().replace("\\", "/");
                    File file = new File(folder, fileName);
                    if (!isInsideFolder(folder, file)) {
                        continue;
                    }

                    if (ze.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }

                    File dir = file.getParentFile();
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    boolean mp3 = fileName.toLowerCase().endsWith(".mp3");

                    String extractName = fileName;
                    if(mp3)
                        extractName += ".temp";
                    File tempFile = new File(folder, extractName);

                    try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(tempFile))) {
                        while ((count = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, count);
                        }
                        fos.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(mp3){
                        tracker.encode(tempFile.getAbsolutePath(), file.getAbsolutePath());
                        tempFile.delete();
                    }

                    if (progress < 99) {
                        reportProgress(++progress);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isDownloading = false;
            throw new IOException(e);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing, and the prefix ends with a
     * separator so a sibling like "book2" is not taken as inside "book". Example: an entry
     * "../x.mp3" resolves above the folder and returns false.
     */
    public static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Runs on the UI thread, posted by tryLoadCover; it shows the book cover on the disc, swaps
     * the blurred backdrop and hides the logo.
     */
    private void showCover(String filePath) {
        discView.setBookCoverImage(filePath);
        //加载侧边图片
        Drawable background = getCoverDrawableFile(filePath);
        backgroundLayout.setForeground(background);
        backgroundLayout.beginAnimation();
        ImageView logoImageView = this.findViewById(R.id.logo);
        discLayout.setVisibility(View.VISIBLE);
        coverImage.setVisibility(View.VISIBLE);
        discView.refresh();
        refreshDiscVisibility();
        logoImageView.setVisibility(View.GONE);
    }
    /**
     * Progress values come from worker threads, so the view update is posted to the UI thread.
     */
    private void reportProgress(int progress) {
        runOnUiThread(()->updateLoadingProgress(progress));
    }

    /**
     * Keeps the disc animation, isPlaying flag, button icon and player in step; UI thread only.
     */
    private  void pauseMediaOnUi()
    {
        discView.pause();
        isPlaying = false;
        playButton.setImageResource(R.drawable.play);
        mediaPlayer.pause();
    }

    private  void resumeMediaOnUi()
    {
        discView.play();
        isPlaying = true;
        playButton.setImageResource(R.drawable.pause);
        mediaPlayer.start();
    }

    /**
     * Matches sub-page files named "<page>_..." ignoring case, e.g. page "12" matches "12_1.mp3"
     * but not "120_1.mp3".
     */
    private static boolean matchesBookPrefix(String prefix,File dir, String name) {
        return name.toLowerCase().startsWith(prefix + "_") && name.toLowerCase().endsWith(".mp3");
    }

    /**
     * An exact "<page>.mp3" becomes a one-entry pageNames. Otherwise every "<page>_*.mp3" file
     * becomes a sub-page, sorted as strings, and playback starts with the first. With neither,
     * isBusy is released and nothing plays.
     */
    private void downloadAndPlay(final String bookId, final String page) {
        // 定义MP3文件名的筛选条件
        String audioPath = Constants.rootPath + bookId + "/mp3/" + page + ".mp3";
        File file = new File(audioPath);
        if (file.exists()) {
            pageNames = new String[1];
            pageNames[0] = page;
        }else{

            File dir = new File(Constants.rootPath + bookId + "/mp3/");
            pageNames = dir.list((path, name) -> matchesBookPrefix(page,path,name));

            for (int i = 0; pageNames != null && i < pageNames.length; i++) {
                pageNames[i] = pageNames[i].replaceAll("\\.mp3$", "");
            }

            if (pageNames != null && pageNames.length > 0) {
                Arrays.sort(pageNames);
                String firstFile = pageNames[0];
                String nextPath = Constants.rootPath + bookId + "/mp3/" + firstFile + ".mp3";
                file = new File(nextPath);
            }else{
                isBusy = false;
                return;
            }
        }

        // Sub-page playback always starts at the first entry.
        pageIndex = 0;

        playAudioFile(bookId, page, file);
    }

    private void startUpdateCheck() {
        new Thread(() ->checkUpdate()).start();
    }

    /**
     * Set whenever a page is recognized and cleared by a remote match; while set, checkSameBook
     * hits replay the intro and remote matches of the same book download again.
     */
    boolean needsRemoteId = false;

    /**
     * For page "1" or sound prompts it only arms the 30-second reminder. Otherwise it uploads a
     * record with card, device, book, page and start and end times. Result 3 wipes the saved
     * record and device id and exits; 0 clears the saved record; anything else keeps it for
     * startPlaybackFromFile to retry. Then it plays the next sub-page or arms the reminder.
     */
    private void onPageComplete(MediaPlayer mp) {
        //停止播放
        stopPlayer();

        //非远程播放
        if(!playingFromFile){
            isLastPage =false;
            scheduleNextCheck();
            return;
        }

        // 获取当前时间
        Date endTime = new Date();
        // 定义日期格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 格式化日期
        String beginTimeStr = sdf.format(startTime);
        String endTimeStr = sdf.format(endTime);

        JSONObject progress = new JSONObject();

        try {
            // 保存阅读进度
            String pageName = pageNames[pageIndex];
            // Index in pageList, -1 if absent; index 1 is counted as the first page and the last
            // index as the last page.
            int page = pageList.indexOf(pageName);
            isFirstPage =page==1;
            isLastPage = page==pageList.size()-1;

            progress.put("cardNo", cardNo);
            progress.put("deviceId", deviceId);
            progress.put("bookId", bookId);
            progress.put("page", pageName);
            progress.put("isFirstPage", isFirstPage);
            progress.put("isLastPage", isLastPage);
            progress.put("beginTime",beginTimeStr);
            progress.put("endTime",endTimeStr);

            String json = progress.toString();

            // The signature is computed over its own fresh timestamp, not the page's beginTime.
            String beginTime = sdf.format(new Date());
            int res = MemberHelper.uploadReadRecordBlocking(FdActivity.this,progress, beginTime, tracker.signWith(cardNo,beginTime));
            if(res==3){
                //退出程序
                PreferenceHelper.setPreference(FdActivity.this, "lastReadRecord", "");
                PreferenceHelper.setPreference(FdActivity.this, "deviceId", "");
                finish();
                System.exit(0);
            }else if(res==0){
                PreferenceHelper.setPreference(FdActivity.this, "lastReadRecord", "");
            }else
                PreferenceHelper.setPreference(FdActivity.this, "lastReadRecord", json);


            //开始下一页
            if (pageIndex < pageNames.length - 1) {
                pageIndex++;
                playCurrentPage();
            }else{
                scheduleNextCheck();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread with isBusy held. It prepares current.mp3, stamps startTime for the
     * reading record and retries any saved record first. If that upload fails the page stays
     * prepared but silent, result 3 exits, and isBusy is released in every case.
     */
    private void startPlaybackFromFile(String page)
    {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(mp3Path);

            mediaPlayer.prepare();
            startTime = new Date();

            // Page "1" is the intro from waitAndPlayLocal, which never produces a reading record.
            playingFromFile = !page.equals("1");

            mediaPlayer.setOnCompletionListener(mp -> onPageComplete(mp));

            Boolean playNow = true;

            // 获取播放进度
            String lastProgressJson = PreferenceHelper.getPreference(FdActivity.this, "lastReadRecord");
            if(lastProgressJson!=null && !lastProgressJson.isEmpty()) {

                JSONObject progress = new JSONObject(lastProgressJson);
                String beginTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

                //上传未提交的进度
                int res = MemberHelper.uploadReadRecordBlocking(FdActivity.this,progress, beginTime, tracker.signWith(cardNo,beginTime));
                if (res == 0) {
                    PreferenceHelper.setPreference(FdActivity.this, "lastReadRecord", "");
               } else {

                    playNow = false;
                    if (res == 3) {
                        //退出程序
                        PreferenceHelper.setPreference(FdActivity.this, "lastReadRecord", "");
                        PreferenceHelper.setPreference(FdActivity.this, "deviceId", "");
                        finish();
                        System.exit(0);
                    }
                }
            }

            if(playNow){
                mediaPlayer.start();
                discView.pause();
                discView.play();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        finally {
            isBusy = false;
        }
    }

    protected void showUpdateDialog() {

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle("版本升级");
        // The release notes carry HTML line breaks that the dialog would show literally.
        releaseContent = releaseContent.replace("<br/>", "\r\n");

        dlgBuilder.setMessage(releaseContent);
        dlgBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                downloadUpdate();
            }
        });
        dlgBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlgBuilder.create().show();

    }

    /**
     * The progress dialog tracks bytes read against the reported content length, which is -1 when
     * unknown. Nothing downloads unless external storage is mounted, and the dialog is dismissed
     * either way. After saving, installApk runs from this worker thread; any exception becomes
     * message 3.
     */
    protected void downloadUpdate() {
        // 使用新线程下载并显示进度，失败时通过Handler提示

        final ProgressDialog pd = new ProgressDialog(
                FdActivity.this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        pd.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        URL url = new URL(releaseUrl);
                        // 创建连接
                        HttpURLConnection conn = (HttpURLConnection) url
                                .openConnection();
                        conn.setConnectTimeout(5 * 1000);
                        conn.connect();

                        // 获取文件大小
                        int length = conn.getContentLength();
                        pd.setMax(length);

                        // 创建输入流
                        InputStream is = conn.getInputStream();
                        //输出的文件流保存到本地文件
                        String localPath = FileUtils.getAppPath(FdActivity.this);
                        File file = new File(localPath + "updata.apk");
                        FileOutputStream fos = new FileOutputStream(file);
                        //为了加快速度，我们创建一个BufferedInputStream对象
                        BufferedInputStream bis = new BufferedInputStream(is);

                        //每次读取到的数据长度
                        int len;
                        //每次文件下载读取的总长度
                        int total = 0;
                        //当前读取的数据
                        byte[] buffer = new byte[1024];
                        while ((len = bis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            total += len;
                            //获取当前下载量
                            pd.setProgress(total);
                        }

                        fos.close();
                        bis.close();
                        is.close();

                        Thread.sleep(3000);
                        installApk(file);

                    }
                } catch (Exception e) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("msg", e.getMessage());
                    msg.what = 3;
                    msg.setData(bundle);
                    updateHandler.sendMessage(msg);
                    e.printStackTrace();
                }
                //取消下载对话框显示
                pd.dismiss();
            }
        }.start();

    }

    /**
     * Play toggles pause and resume, replay restarts the decoded page, volume mutes or unmutes the
     * player, and help opens HelpActivity; any other view registered with this listener restores
     * brightness and re-arms dimming.
     */
    @Override
    public void onClick(View view) {
        try {
            if (view == playButton) {
                //播放/暂停
                if (isPlaying) {
                    pausePlayback();
                } else {
                    resumePlayback();
                }
            } else if (view == replayButton) {
                // 从头播放本书
                    startBookAudio();
            } else if (view == volumeButton) {

                //静音、恢复音量
                if (mediaPlayer != null)
                    if (volumeOn) {
                        //静音
                        mediaPlayer.setVolume(0,0);
                        volumeOn = false;
                        volumeButton.setImageResource(R.drawable.mute);
                    } else {
                        //恢复音量
                        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                        //当前音量
                        float curV = ((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

                        // The player volume is set to the music stream's fraction of its maximum,
                        // e.g. 6 of 15 gives 0.4, applied on top of the stream volume itself.
                        mediaPlayer.setVolume(curV,curV);
                        volumeOn = true;
                        volumeButton.setImageResource(R.drawable.sound);
                    }
            }else if (view == helpButton) {
                //显示帮助
                Intent intent = new Intent(FdActivity.this, HelpActivity.class);
                startActivity(intent);
            } else {
                restoreBrightness(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code for the combined camera and storage permission request.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 0;

    boolean volumeOn = true;

    /**
     * Set by downloadBook and cleared when the book data is ready or any download or unzip step
     * fails; while true recognitionLoop skips frames.
     */
    boolean          isDownloading = false;

    /**
     * instance is set first so network broadcasts can reach this activity, rootPath is set before
     * any book path is built, and the update check starts in the background at once. The
     * permission request is asynchronous; the camera view only gets its permission flag in
     * onRequestPermissionsResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "called onCreate");
        super.onCreate(savedInstanceState);

        instance = this;
        startUpdateCheck();
        // 初始化各种变量和组件
        deviceId = PreferenceHelper.getPreference(this, "deviceId");
        cardNo = PreferenceHelper.getPreference(this, "cardNo");
        Constants.rootPath = FileUtils.getAppPath(this);

        // 设置内容视图
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 请求相机权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    CAMERA_PERMISSION_REQUEST);
        }

        // 初始化相机
        initCamera();
        backgroundLayout = this.findViewById(R.id.bgLayout);
        statusText = this.findViewById(R.id.status);
        bookText = this.findViewById(R.id.book);
        infoText = this.findViewById(R.id.info);
        if (!debugMode) {
            statusText.setVisibility(View.GONE);
            bookText.setVisibility(View.GONE);
            infoText.setVisibility(View.GONE);
        }
        discView = this.findViewById(R.id.disc_view);

        MusicData data = new MusicData(R.drawable.cover, R.drawable.cover, "0", "0");
        musicDataList.add(data);
        discView.setMusicDataList(musicDataList);

        // 初始化MediaPlayer
        initMediaPlayer();

        setupStatusBar();

        // 初始化UI并设置点击事件
        replayButton = this.findViewById(R.id.replay);
        volumeButton = this.findViewById(R.id.volume);
        playButton = this.findViewById(R.id.play);
        discLayout = this.findViewById(R.id.line1);
        coverImage = this.findViewById(R.id.showCover);
        volumeButton.setOnClickListener(this);
        replayButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        // Plays the startup prompt, replacing the MediaPlayer that initMediaPlayer just made.
        showToastRes(R.raw.good);

        // 设置亮度处理
        saveBrightnessAndSchedule();

        // 加载背景
        Drawable background = getCoverDrawableRes(R.drawable.cover);
        backgroundLayout.setForeground(background);
        // 开始动画
        backgroundLayout.beginAnimation();

        // 初始化加载进度视图
        initLoadingViews();

        // 设置帮助按钮监听
        helpButton = this.findViewById(R.id.help);
        helpButton.setOnClickListener(this);

        // 初始化手势监听
        gestureDetector = new GestureDetector(this, new MyGestureListener());

        // 注册网络变化广播接收器
        registerNetworkReceiver();
        
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)playButton.getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Side margins of the play button scale with screen width.
            int margin = (int)(ScreenUtils.getScreenWidth(this) * 0.07685185185185185);
            layoutParams.setMarginEnd(margin);
            layoutParams.setMarginStart(margin);
            playButton.setLayoutParams(layoutParams);
        }
    }

    /**
     * Past the last sub-page it replays the current decoded file instead of wrapping around.
     */
    public void nextPage() {
        if (pageNames.length == 0)
            return;
        if(pageIndex==pageNames.length-1)
            startBookAudio();
        else {
            pageIndex++;
            playCurrentPage();
        }
    }

    /**
     * Before the first sub-page it replays the current decoded file.
     */
    public void previousPage() {
        if (pageNames.length == 0)
            return;
        if (pageIndex == 0)
            startBookAudio();
        else {
            pageIndex--;
            playCurrentPage();
        }
    }

    // 自定义手势类，用于实现滑动切换章节播放
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum fling distance in pixels and speed in pixels per second for a horizontal swipe.
         */
        private static final int SWIPE_THRESHOLD = 100; // 滑动距离阈值
        private static final int SWIPE_VELOCITY_THRESHOLD = 100; // 滑动速度阈值

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // 单击事件处理
            if (isPlaying) {
                pausePlayback();
            } else {
                resumePlayback();
            }
            return true;
        }

        /**
         * Double tap brightens a dimmed screen, or starts dimming right away, which still begins
         * 500 ms later inside brightnessStep.
         */
        @Override
        // 确认双击
        public boolean onDoubleTap(MotionEvent event) {
            // 双击事件处理
            if (isDiscHidden)
                restoreBrightness(true);
            else
                scheduleBrightnessDim(1);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();

            // 如果水平滑动距离大于垂直滑动距离且水平速度和移动距离都超过阈值
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (distanceX > 0) {
                    // 从左到右的滑动，播放上一页
                    Log.i("onSwipe","onSwipeRight");
                    previousPage();
                } else {
                    // 从右到左的滑动，播放下一页
                    Log.i("onSwipe","onSwipeLeft");
                    nextPage();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * After this, isDestroyed returns true and the recognition loop ends on its next check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cameraView.disableView();
        unregisterNetworkReceiver();
    }

    /**
     * onResume reruns the OpenCV callback, which re-enables the camera view.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (cameraView != null)
            cameraView.disableView();
        try {
            pausePlayback();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The camera view gets its permission flag only when every requested permission, storage
     * included, was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            boolean permissionsGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    permissionsGranted = false;
                }
            }

            if (permissionsGranted) {
                cameraView.setCameraPermissionGranted();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    public void onResume() {
        super.onResume();

        // With the bundled library, the callback is invoked directly; otherwise the loader calls
        // it asynchronously. Either way it ends in enableView.
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("4.7.0", this, openCvCallback);
        } else {
            Log.d(TAG, "OpenCV library found inside package. Using it!");
            openCvCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }

        try {
            resumePlayback();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * ACTION_DOWN presses within one second of the last extend a burst. From the fifth press,
     * brightness is restored without re-arming dimming; the eleventh toggles debug mode once per
     * burst. Example: eleven presses half a second apart toggle on the eleventh and a twelfth does
     * not toggle again. Every event then goes to the gesture detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long currentTime = System.currentTimeMillis();
            // 如果点击的时间间隔超过设定的时间，则重置点击次数
            if (currentTime - lastTapTime > 1000) {
                tapCount = 1;
                tapCountValid = true;
            } else {
                tapCount++;
            }
            lastTapTime = currentTime;

            if (tapCount > 4) {
                Log.i("hulu", "always light");
                restoreBrightness(false);
            }

            // 连续点击超过10次时切换调试模式
            if (tapCount > 10 && tapCountValid) {
                tapCountValid = false;
                debugMode = !debugMode;
                if (debugMode) {
                    statusText.setVisibility(View.VISIBLE);
                    bookText.setVisibility(View.VISIBLE);
                    infoText.setVisibility(View.VISIBLE);
                    restoreBrightness(false);
                } else {
                    statusText.setVisibility(View.GONE);
                    bookText.setVisibility(View.GONE);
                    infoText.setVisibility(View.GONE);
                }
            }
        }

        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Reads a crop of mRgba, converts it to gray and scales it to 500 rows. The ROI shares mRgba's
     * data, but the one-channel conversion output cannot reuse that four-channel buffer, so OpenCV
     * allocates a new one and mRgba is left untouched. Example: a 448-row, 480-column crop scales
     * by about 1.116 to roughly 500×536.
     */
    public Mat captureFrame()
    {
        //裁剪
        Rect region = getCropRect();
        if(region == null)
            return null;

        Mat mat = new Mat(this.mRgba,region);

        //转为灰度并调整大小
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
        Size sz = new Size();
        double ratio = (double) 500 / mat.rows();

        Imgproc.resize(mat, mat, sz, ratio,ratio,Imgproc.INTER_LINEAR);

        return mat;
    }

    /**
     * Both Mats start empty; copyTo and cvtColor size them on first use.
     */
    @Override
    public void onCameraViewStarted(int width, int height) {
        //灰度图
        gray = new Mat();
        //彩色图
        mRgba = new Mat();
    }

    @Override
    public void onCameraViewStopped() {
        gray.release();
        mRgba.release();
    }

    /**
     * Rotates and mirrors the frame, then copies it into mRgba before the debug rectangle is
     * drawn, so the overlay appears only on screen and never in the recognition input.
     */
    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame frame) {
        Mat mat = frame.rgba();
        // 调整画面方向并保存当前帧
        Core.rotate(mat, mat, Core.ROTATE_90_COUNTERCLOCKWISE);
        Core.flip(mat, mat, 1);
        mat.copyTo(mRgba);
        if (debugMode) {
            Imgproc.rectangle(mat, getCropRect(), new Scalar(255.0, 0.0, 0.0), 2);
        }
        return mat;
    }

    /**
     * CameraActivity drives permission handling for the views returned here.
     */
    @Override
    protected List<? extends CameraBridgeViewBase> getCameraViewList() {
        return Collections.singletonList(cameraView);
    }

    /**
     * Called only for rejected page results. It stores the result, keeping the last twelve, and
     * votes once four are stored: each name whose count is 5 to matchNum − 1 and whose matchJson
     * threshold is positive gets one vote per pair. Example with matchNum 20: [12,8,13,6],
     * [12,9,13,3], [12,7,11,10], [13,6,12,2] give 12 three votes, 13 two and 11 one, so "12" wins.
     * Ties go to whichever entry the HashMap yields first.
     */
    public String checkContinuity(String[] result)
    {
        if(result.length!=4)
            return  "";

        resultHistory.add(result);

        if(resultHistory.size()>historySize*3)
            resultHistory.remove(0);

        if(resultHistory.size()<historySize)
            return  "";

        Map<String, Integer> counts = new HashMap<>();

        for (String[] sub : resultHistory) {

            if(matchJson!=null) {
                String n = sub[0];
                int m = Integer.parseInt(sub[1]);
                if(m>4 && m < matchNum) {
                    Integer value = 0;
                    try {
                        value = matchJson.getInt(n);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (value > 0) {
                        Integer count = 0;
                        if (counts.containsKey(n))
                            count = counts.get(n);

                        counts.put(n, count + 1);
                    }
                }
            }

            String n = sub[2];
            int m = Integer.parseInt(sub[3]);
            if(m>4 && m < matchNum) {

                if(matchJson==null) {
                    continue;
                }

                Integer value =0;
                try{
                    value = matchJson.getInt(n);
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(value >0) {
                    Integer count = 0;
                    if (counts.containsKey(n))
                        count = counts.get(n);

                    counts.put(n, count + 1);
                }
            }
        }

        Map.Entry<String, Integer> max = null;

        int maxCount = Integer.MIN_VALUE;

        for (Map.Entry<String, Integer> entry : counts.entrySet())
        {
            if (entry.getValue() > maxCount) {
                max = entry;
                maxCount = entry.getValue();
            }
        }

        return  max != null? max.getKey() : "";
    }

    /**
     * Any return from the unknown-sources settings screen reopens the install dialog, whatever its
     * result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MANAGE_UNKNOWN_APP_SOURCES:
                showInstallDialog();
        }
    }

    /**
     * A second press within two seconds finishes the activity and ends the process.
     */
    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackPress > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastBackPress = currentTime;
        } else {
            finish();
            System.exit(0);
        }
    }

    /**
     * Runs on the main thread from the receiver and its own delayed retries. Example offline
     * trace: the first check sets count 1 and retries after 4 s; the retry sets 2 and re-checks at
     * once, reaching 3, which plays the timeout sound and retries every 15 s with the sound while
     * still offline. Reconnecting after more than two failures resets the page state, and also
     * forgets the book unless a page was recognized since the last remote match.
     */
    public void checkNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            offlineCount++;
            if (offlineCount == 1) { // 首次断开连接
                new Handler().postDelayed(() -> retryNetworkCheck(), 4000); // 等待4秒
            } else if (offlineCount == 2) { // 防抖动再次断开连接
                checkNetwork();
            }else{
                showToastRes(R.raw.timeout);
                new Handler().postDelayed(() -> retryNetworkCheckLater(), 5 * 3 * 1000);
            }
        } else {
            // 网络重新连接时，重置计数
            if(offlineCount>2) {
                localFailCount = 0;
                currentPage = "";
                if(!needsRemoteId) {
                    bookId = "";
                    showToastRes(R.raw.good);
                }
            }
            offlineCount = 0;
        }
    }

    /**
     * Looked up once and cached; on failure it returns the empty string, which checkUpdate then
     * compares against.
     */
    public String getVersionName() {
        try {

            if(versionName=="")
                versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Plays a raw audio resource through playLocalSound on the UI thread, so it is safe to call
     * from worker threads.
     */
    public void showToastRes(int res){
        runOnUiThread(()->playLocalSound(res));
    }

    /**
     * Releases the current player, page audio included, and creates a new one from the resource;
     * the new player has no completion listener until startPlaybackFromFile sets one. Creation
     * failures are logged only.
     */
    private void playLocalSound(int res) {
        try {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            mediaPlayer = MediaPlayer.create(this, res);
            playingFromFile = false;
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e("hulu-reader", "播放本地音频出错", e);
        }
    }

    /**
     * True from startDownloadPlay until startPlaybackFromFile finishes or the download-play path
     * fails; while set, new page requests and startBookAudio are ignored.
     */
    boolean isBusy = false;

    /**
     * Plays the last-page or repeat prompt only while playback is marked as playing, and keeps
     * rescheduling itself every 30 seconds either way.
     */
    private void onPageTimeout() {

        //暂停就不用检索了
        if(isPlaying)
            showToastRes(isLastPage?R.raw.last:R.raw.repeat);

        //下一次页面检查
        scheduleNextCheck();
    }

    /**
     * Lowers brightness by 0.01 every 500 ms; from 1.0 that is 100 steps, about 50 seconds, before
     * the disc is hidden.
     */
    private void brightnessStep() {
        // 逐渐降低亮度，降到最低后隐藏唱片
        brightnessHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                layoutParams.screenBrightness = Math.max(layoutParams.screenBrightness - 0.01f, 0.0f);
                getWindow().setAttributes(layoutParams);
                if (layoutParams.screenBrightness > 0.0f) {
                    brightnessHandler.postDelayed(this, 500);
                } else {
                    isDiscHidden = true;
                    refreshDiscVisibility();
                }
            }
        }, 500);
    }

    /**
     * Hiding always applies; showing applies only once a book is identified, otherwise the views
     * stay as they are.
     */
    private void updateDiscVisibility() {
        int visibility;
        if (isDiscHidden) {
            visibility = View.GONE;
        } else {
            if (bookId.isEmpty())
                return;
            visibility = View.VISIBLE;
        }
        discView.setVisibility(visibility);
        discLayout.setVisibility(visibility);
    }

    //本地识别状态
    private void showLocalProgress(int ratio,int points){
        // Debug line for processFrame's diffPage check: match percent against the required
        // percent, then points against the baseline.
        statusText.setText("本地识别封面: 同页: " + ratio + "%/" + (int)(matchRatio*100) + "% " + points + "/" + totalCount + " (" + localFailCount + ")");
    }

    //本地识别同书
    private void showLocalSameBook(){
        statusText.setText("本地识别封面: 同书 (" + localFailCount + ")");
    }

    //远程识别状态
    private void showRemoteRecognizing(){
        statusText.setText("远程识别封面...(" + localFailCount + ")");
    }

    //远程识别封面
    private void requestRemoteCover(Bitmap bitmap, Mat mat, String[] statusHolder) {
        // Counts the attempt first so every remote request moves localFailCount toward and past
        // localThreshold.
        try {
            localFailCount++;
            if (debugMode) {
                runOnUiThread(() -> showRemoteRecognizing());
            }
            String model;
            try {
                // Spaces in the model name are replaced because it is placed unescaped into the
                // query string.
                model = Build.MODEL.replace(" ", "_");
            } catch (Exception e) {
                e.printStackTrace();
                model = "";
            }
            byte[] imageBytes = ImageTools.toBytes(bitmap);
            Log.i("imgsize", imageBytes.length / 1024 + "kb");
            long start = System.currentTimeMillis();
            // The query carries the tracker.sign result for the device, the card number, the lost
            // title and its count, the model and the app version.
            String coverUrl = "http://cover.example:10321/bookcover?" + tracker.sign(deviceId) + "&cardno=" + cardNo
                    + "&lost=" + lostName + "&count=" + lostCount + "&model=" + model + "&ver=android_" + getVersionName();
            Log.i("bookcover", coverUrl);
            MediaType mediaType = MediaType.get("image/png");
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            bodyBuilder.addFormDataPart("files", "ai_test", RequestBody.create(mediaType, imageBytes));
            MultipartBody body = bodyBuilder.build();
            Request request = new Request.Builder().url(coverUrl).post(body).build();
            OkHttpClient client = new OkHttpClient();
            Response response = client.newCall(request).execute();
            String cost = " 耗时:" + (System.currentTimeMillis() - start) + "ms";
            if (response.isSuccessful()) {
                JSONObject object = new JSONObject(response.body().string());
                int code = object.getInt("code");
                String name = object.getString("name");
                int remoteMatch = object.getInt("matchNum");
                // A match clears the lost counters and currentPage, so the next recognized page
                // plays even if it is the same one. It takes new descriptorCount and totalCount
                // baselines from this frame and sets localFailCount to localThreshold + 1 (6), so
                // the next frame goes through the diffPage check first.
                if (code == 0 && !name.isEmpty()) {
                    lostName = "";
                    lostCount = 0;
                    currentPage = "";
                    descriptorCount = Integer.valueOf(tracker.runTest(mat));
                    totalCount = Integer.valueOf(tracker.diff(mat));
                    localFailCount = localThreshold + 1;
                    bookTitle = object.getString("title");
                    statusHolder[0] = name + " 匹配：" + remoteMatch + cost;
                    // Downloads when the book changed, or when a page was recognized since the
                    // last match; downloadBook then loads or plays what is already on disk.
                    if (!name.equals(bookId) || needsRemoteId) {
                        String zipUrl = object.getString("zip");
                        String coverImageUrl = object.getString("cover");
                        String info = object.getString("info");
                        elapsedCount = 0;
                        needsRemoteId = false;
                        downloadBook(name, zipUrl, coverImageUrl, info);
                    }
                }
                // With no match, the server's lost title is counted across consecutive replies and
                // echoed back on the next request.
                if (name.isEmpty()) {
                    String lost = object.getString("lostName");
                    if (!lost.isEmpty()) {
                        if (lost.equals(lostName)) {
                            lostCount++;
                        } else {
                            lostName = lost;
                            lostCount = 1;
                        }
                        statusHolder[0] = "未匹配:" + lost + " 匹配：" + remoteMatch + cost;
                    } else {
                        statusHolder[0] = "未匹配:" + name + " 匹配：" + remoteMatch + cost;
                    }
                }
            } else {
                statusHolder[0] = "Api失败 " + response.code() + cost;
            }
            response.close();
            // A new client is built per request, so its dispatcher threads and pooled connections
            // are shut down here.
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
        } catch (Exception e) {
            e.printStackTrace();
            statusHolder[0] = "出错 " + e.getMessage();
        }
    }

    private void showRemoteResult(String[] statusHolder) {
        statusText.setText(statusHolder[0]);
    }

    //下载书籍封面与数据
    public void downloadBook(String id, String zipUrl, String coverUrl, String info) {
        if (isDownloading) {
            return;
        }
        isDownloading = true;
        try {
            String infoJson = InfoUtils.getInfo(info);
            if (infoJson.isEmpty()) {
                isDownloading = false;
                return;
            }
            String infoPath = Constants.rootPath + id + "/" + id + ".json";
            File infoFile = new File(infoPath);
            if (infoFile.exists()) {
                String newVer = new JSONObject(infoJson).getString("ver");
                try (BufferedReader br = new BufferedReader(new FileReader(infoFile))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    JSONObject oldInfo = new JSONObject(sb.toString());
                    String oldVer = oldInfo.getString("ver");
                    try {
                        // A missing key keeps the current matchNum; 0 falls back to the default
                        // 20.
                        matchNum = oldInfo.getInt("matchNum");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (matchNum == 0) {
                        matchNum = 20;
                    }
                    //版本不同则删除旧数据
                    if (!oldVer.equals(newVer)) {
                        FileUtils.deleteDir(new File(Constants.rootPath + id + "/"));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                FileUtils.deleteDir(new File(Constants.rootPath + id + "/"));
            }
            File parentDir = infoFile.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            try (FileWriter writer = new FileWriter(infoPath)) {
                writer.write(infoJson);
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The cover download goes into the book's jpg subfolder, where tryLoadCover looks.
            if (!tryLoadCover(id)) {
                String key = id + "/" + getFileNameFromUrl(coverUrl);
                if (!downloadTasks.containsKey(key)) {
                    new FileDownloader().execute(new String[]{coverUrl, id, "jpg"});
                }
            }
            // When data is not ready, the zip goes to the book's root folder, with the downloading
            // prompt played first.
            if (!tryLoadBookData(id)) {
                showToastRes(R.raw.downloading);
                String key = id + "/" + getFileNameFromUrl(zipUrl);
                if (!downloadTasks.containsKey(key)) {
                    new FileDownloader().execute(new String[]{zipUrl, id, ""});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isDownloading = false;
        }
    }

    /**
     * params are URL, book id and subfolder, where empty means the book root. The body goes to a
     * ".temp" file that onPostExecute renames on the UI thread, so a partial file never sits under
     * the name tryLoadCover and tryLoadBookData check. Zip downloads report progress 0 to 80.
     */
    class FileDownloader extends AsyncTask<String, Void, Boolean> {
        private String taskKey="";
        private String targetPath="";
        private String folderPath = "";
        private String downloadBookId = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String downloadUrl = params[0];
                downloadBookId = params[1];
                String type = params[2];

                String fileName = getFileNameFromUrl(downloadUrl);
                boolean isZip = fileName.toLowerCase().endsWith(".zip");

                taskKey = downloadBookId + "/" + fileName;
                downloadTasks.put(taskKey,this);

                OkHttpClient httpclient = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(downloadUrl)
                        .build();
                Response response = httpclient.newCall(request).execute();

                if(!response.isSuccessful())
                    return false;

                // contentLength is -1 when the server sends no length. Example: 5 MB read of 10 MB
                // gives progress 40.
                long size = response.body().contentLength();

                Tools.ensureFile(Constants.rootPath);
                folderPath = Constants.rootPath + downloadBookId + "/";
                Tools.ensureFile(folderPath);
                if(type != null && !type.equals(""))
                {
                    folderPath = folderPath + type + "/";
                    Tools.ensureFile(folderPath);
                }

                InputStream is = response.body().byteStream();
                targetPath = folderPath + getFileNameFromUrl(fileName);
                OutputStream os = new FileOutputStream(targetPath + ".temp");
                byte[] buffer = new byte[4096];

                int bytes;
                long total = 0;
                while ((bytes = is.read(buffer)) != -1) {
                    total += bytes;
                    os.write(buffer, 0, bytes);

                    //只有zip显示进度
                    if(isZip)
                        reportProgress((int) (total * 1f / size * 80.0f));
                }

                is.close();
                os.close();

                return true;
            }
            catch (IOException e)
            {
                e.printStackTrace();

                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Freeing the key lets downloadBook request this file again later.
            if(downloadTasks.containsKey(taskKey)) {
                downloadTasks.remove(taskKey);
            }

            // Extensions are checked on the lower-cased key, so ".ZIP" and ".JPG" are handled too.
            String fileName=taskKey.toLowerCase();

            if(!result){
                if(fileName.endsWith(".zip")) {
                    isDownloading = false;
                }
                Toast.makeText(FdActivity.this.getApplication(), "下载失败:" + taskKey, Toast.LENGTH_SHORT).show();
            }
            else{
                try {

                    File tempFile = new File(targetPath + ".temp");
                    File targetFile = new File(targetPath);
                    // An older file with the same name is removed so the rename onto it can
                    // succeed.
                    if (targetFile.exists())
                        targetFile.delete();
                    tempFile.renameTo(targetFile);

                    if (fileName.endsWith(".jpg")) {
                        tryLoadCover(downloadBookId);
                    } else  if (fileName.endsWith(".zip")) {
                        // Extraction runs on its own thread because onPostExecute is on the UI
                        // thread; the zip is deleted afterwards, since tryLoadBookData treats a
                        // zip on disk as unfinished, and progress 100 hides the loading bar.
                        new Thread(() -> {
                            try {
                                unzipBook(targetPath, folderPath);
                                new File(targetPath).delete();
                                if(!tryLoadBookData(downloadBookId)) {
                                    isDownloading = false;
                                }

                                reportProgress(100);
                            } catch (IOException e) {
                                Log.e("hulu-reader", "解压zip出错", e);
                                isDownloading = false;
                            }
                        }).start();
                    }
                }  catch (Exception e) {
                    e.printStackTrace();

                    if(fileName.endsWith(".zip")) {
                        isDownloading = false;
                    }
                }
            }
        }
    }

    /**
     * Static, so it reaches the activity only through instance.
     */
    public static class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 检查网络连接状态
            instance.checkNetwork();
        }
    }

    /**
     * The package must pass the signature check or it is deleted and reported through message 3.
     * On Android O and later without install permission it opens the settings screen and returns;
     * onActivityResult brings back the install dialog. From Nougat a FileProvider content URI with
     * read permission is used, before that a plain file URI.
     */
    protected void installApk(File file) {
        if (!isSignedLikeInstalledApp(this, file)) {
            file.delete();
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("msg", "安装包签名与当前应用不一致");
            msg.what = 3;
            msg.setData(bundle);
            updateHandler.sendMessage(msg);
            return;
        }

        Intent intent = new Intent();
        //执行动作
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(!canInstallPackages(FdActivity.this)){
                openUnknownSourcesSettings(FdActivity.this);
                return;
            }
            uri = FileProvider.getUriForFile(this, getResources().getString(R.string.file_authority), file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 执行的数据类型
            uri = FileProvider.getUriForFile(this, getResources().getString(R.string.file_authority), file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // 执行的数据类型
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Requires the archive to carry this app's package name and a non-empty signature array equal
     * element by element to the installed one; unreadable archives and any exception give false.
     */
    public static boolean isSignedLikeInstalledApp(Context context, File file) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
