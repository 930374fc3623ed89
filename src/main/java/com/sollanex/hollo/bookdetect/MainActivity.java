/*
 * Runs a camera-driven book reader. A background detection loop takes the middle band of each
 * camera frame and first tries to match it against the loaded book's pages with the native
 * tracker. When no page matches and the camera is held still, it posts the frame to a remote cover
 * service. A matched cover downloads the book's info, cover image and zipped model; the model is
 * unzipped with its MP3s encoded by the tracker, then loaded by the loop. A matched page decodes
 * that page's audio into a cache file and plays it, chains through the numbered parts, and uploads
 * a signed reading record as each part ends. Fields such as bookId, currentPage, downloading,
 * reloadPending, pageLoading, needsCoverLookup and the counters are shared by the camera callback,
 * the detection thread, download threads and the UI thread; screen dimming, a network watcher and
 * an app update check sit around this.
 */
package com.sollanex.hollo.bookdetect;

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

import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.sollanex.hollo.bookreader.HelpActivity;
import com.sollanex.hollo.bookreader.MemberHelper;
import com.sollanex.hollo.bookreader.PreferenceHelper;
import com.sollanex.hollo.bookreader.R;

import utils.ImageUtils;
import utils.InfoUtils;
import utils.ScreenUtils;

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

import model.MusicData;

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

import org.opencv.samples.facedetect.Constants;
import org.opencv.samples.facedetect.DetectionBasedTracker;
import org.opencv.samples.facedetect.FdActivity;
import org.opencv.samples.facedetect.FileUtils;
import org.opencv.samples.facedetect.ImageTools;
import org.opencv.samples.facedetect.Tools;

import widget.BackgourndAnimationRelativeLayout;
import widget.DiscView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

public class MainActivity extends CameraActivity implements CameraBridgeViewBase.CvCameraViewListener2, View.OnClickListener {
    /**
     * Native matcher created once in the OpenCV callback; the code uses it to load book models,
     * recognize pages and covers, sign requests and encode or decode MP3 files, so each of these
     * paths needs OpenCV to have connected first.
     */
    public DetectionBasedTracker tracker = null;
    /**
     * Set in onCreate so the static NetworkChangeReceiver can reach the running activity; it holds
     * the most recently created instance.
     */
    public static MainActivity activeInstance = null;


    private CameraBridgeViewBase cameraView;
    private TextView loadingText;
    private TextView resultText, statusText, coverInfoText;
    private ProgressBar loadingBar;
    private RelativeLayout loadingLayout;
    private BackgourndAnimationRelativeLayout backgroundLayout;
    private ImageView startButton, playButton, volumeButton, actionButton, helpButton;
    private LinearLayout controlLayout;

    /**
     * Latest rotated and mirrored camera frame, written by onCameraFrame and read by the detection
     * thread through getRoi and the capture methods; it is allocated in onCameraViewStarted.
     */
    private Mat frameMat;
    /**
     * Crop band cached from the first non-empty frame and reused afterwards, so a later change of
     * frame size does not recompute it.
     */
    private Rect roiRect = null;

    /**
     * Book whose model is loaded or being prepared; it is the name the cover service returns and
     * names the book's folder under Constants.rootPath. Empty means no book, and the detection
     * loop then skips page matching.
     */
    private String bookId = "";
    /**
     * Page whose audio is playing or loading; onPageCompleted compares it to stop chaining once a
     * different page has started.
     */
    private String currentPage = "";

    private boolean isFirstPage = false;
    private boolean isLastPage = false;
    private Date pageStartTime;

    /**
     * Part names of the current page without ".mp3", e.g. ["12_1", "12_2"]; mp3Index points into
     * it for playback, swipes and chaining at completion.
     */
    private String[] mp3Names;
    private int mp3Index = 0;
    String currentMp3Path = "";
    boolean downloading = false;
    /**
     * Raised when a page is recognized; it makes the next local cover match replay the intro and
     * lets a remote match reload even the same book.
     */
    boolean needsCoverLookup = false;
    /**
     * mainPlayer carries page audio and local prompts, soundPlayer the short start and finish
     * effects, so an effect can overlap page audio; both are replaced with new instances by the
     * play methods further down.
     */
    private MediaPlayer mainPlayer = null;
    private MediaPlayer soundPlayer = null;

    private List<MusicData> musicDataList = new ArrayList<MusicData>();
    private DiscView discView;

    /**
     * Toggled by eleven quick taps; it shows the status texts, draws the crop band on the preview
     * and keeps the screen from dimming again.
     */
    private Boolean debugMode = false;
    private NetworkChangeReceiver networkReceiver;
    /**
     * Loaded from preferences in onCreate and sent with cover lookups and reading records.
     */
    private static String deviceId;
    private static String cardNo;

    /**
     * Carries the dim steps and scheduled dims; restoreScreenBrightness clears every callback on
     * it to stop a dim in progress.
     */
    Handler uiHandler = new Handler();
    int tapCount = 0;
    private long lastTapTime = 0L;
    private boolean debugToggleArmed = true;
    private GestureDetector gestureDetector;

    /**
     * Name the cover service reported as unmatched and how often in a row; both go into the next
     * lookup's query and are reset on a match or when the camera moves.
     */
    int lostBookCount = 0;
    String lostBookName = "";

    /**
     * Previous cover-sized gray frame, the reference for motion detection in isStillFrame.
     */
    private Mat previousFrame = null;
    TextRecognizer recognizerClient = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());

    String lastStatus = "";
    String bookTitle = "";
    private String[] detectorNames = new String[]{"Java", "Native (tracking)"};


    /**
     * On success it loads the native library, creates the tracker and starts the detection loop
     * only when the tracker is still null, then enables the camera. onResume reaches this on every
     * resume, so the null check is what keeps a single detection thread.
     */
    private BaseLoaderCallback openCvCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    Log.i("MainActivity", "OpenCV loaded successfully");

                    System.loadLibrary("detection_based_tracker");

                    try {

                        if (tracker == null) {
                            tracker = new DetectionBasedTracker("", 0);
                            startDetectionLoop();
                        }
                    }

                    catch (Exception e) {
                        e.printStackTrace();
                        Log.e("MainActivity", "Failed to load cascade. Exception thrown: " + e);
                    }

                    cameraView.enableView();
                    break;
                default:
                    super.onManagerConnected(status);
                    break;
            }
        }
    };

    /**
     * Raised by isBookModelReady when a different book's model is on disk; loadBookModel does
     * nothing until it is set and clears it whatever the outcome.
     */
    Boolean reloadPending = false;

    /**
     * Gives the OpenCV CameraActivity base class the one camera view this screen uses.
     */
    @Override
    protected List<? extends CameraBridgeViewBase> getCameraViewList() {
        return Collections.singletonList(cameraView);
    }

    /**
     * Stops camera frames and pauses page audio; the detection thread keeps looping until the
     * activity is destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (cameraView != null)
            cameraView.disableView();

        try {
            pausePlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the OpenCV library bundled in the package when initDebug succeeds and calls the
     * callback directly, otherwise initializes through the OpenCV Manager asynchronously; then
     * resumes audio if it was paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!OpenCVLoader.initDebug()) {
            Log.d("MainActivity", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("4.7.0", this, openCvCallback);
        } else {
            Log.d("MainActivity", "OpenCV library found inside package. Using it!");
            openCvCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }

        try {
            resumePlayback();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * The first dim step runs 500 ms later; each ScreenDimStep reposts itself on uiHandler until
     * brightness reaches 0.
     */
    private void startDimAnimation() {
        uiHandler.postDelayed(new ScreenDimStep(this), 500);
    }


    public MainActivity() {
        Log.i("MainActivity", "Instantiated new " + getClass());
    }

    /**
     * Order matters here: activeInstance is set before the network receiver is registered,
     * Constants.rootPath before any book path is built, and the media players are created before
     * the first prompt, because playLocalAudio resets the existing mainPlayer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("MainActivity", "called onCreate");
        super.onCreate(savedInstanceState);

        activeInstance = this;

        // Runs on its own thread; results come back through messageHandler.
        startUpdateCheck();
        deviceId = PreferenceHelper.getPreference(this, "deviceId");
        cardNo = PreferenceHelper.getPreference(this, "cardNo");

        // Base folder for book data: each book gets <root><book>/ with model, mp3 and jpg
        // sub-folders, the downloaded zip and the S_<book>.json info file.
        Constants.rootPath = FileUtils.getAppPath(this);

        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasCameraPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA);

            // Request code 0 is matched in onRequestPermissionsResult, which marks the camera
            // permission granted only when all three permissions are granted.
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        0);

            }
        }

        initCameraView();

        backgroundLayout = findViewById(R.id.bgLayout);

        statusText = findViewById(R.id.status);
        resultText = findViewById(R.id.book);
        coverInfoText = findViewById(R.id.info);
        // Debug texts start hidden; onTouchEvent shows them when debug mode is toggled on.
        if (!debugMode) {
            statusText.setVisibility(View.GONE);
            resultText.setVisibility(View.GONE);
            coverInfoText.setVisibility(View.GONE);
        }


        discView = findViewById(R.id.disc_view);
        // Placeholder entry so the disc view has the default cover before any book is recognized.
        MusicData data = new MusicData(R.drawable.cover, R.drawable.cover, "0",
                "0");
        musicDataList.add(data);
        discView.setMusicDataList(musicDataList);
        initMediaPlayers();

        setTransparentStatusBar();

        startButton = findViewById(R.id.replay);
        volumeButton = findViewById(R.id.volume);
        playButton = findViewById(R.id.play);
        controlLayout = findViewById(R.id.line1);
        actionButton = findViewById(R.id.showCover);
        volumeButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        playButton.setOnClickListener(this);


        // The ready prompt goes through mainPlayer, which is why initMediaPlayers must run first.
        playLocalAudioOnUi(R.raw.good);
        // Saves the current brightness and, outside debug mode, schedules the first dim 10 s from
        // now.
        saveScreenBrightness();


        try {
            Drawable coverDrawable = createCoverDrawableFromResource(R.drawable.cover);
            backgroundLayout.setForeground(coverDrawable);
            backgroundLayout.beginAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }

        initLoadingViews();

        helpButton = findViewById(R.id.help);
        helpButton.setOnClickListener(this);


        // Double tap toggles dimming, single tap toggles playback and a horizontal fling moves
        // between page parts.
        gestureDetector = new GestureDetector(this, new GestureListener());

        registerNetworkReceiver();

        LinearLayout.LayoutParams playButtonParams = (LinearLayout.LayoutParams) playButton.getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // side margins of the play button: 83/1080 of the screen width
            double offset = ScreenUtils.getScreenWidth(this) * 0.07685185185185185;
            playButtonParams.setMarginEnd((int) offset);
            playButtonParams.setMarginStart((int) offset);
            playButton.setLayoutParams(playButtonParams);

        }


        if (!OpenCVLoader.initDebug()) {
            Log.e("OpenCV", "初始化失败");
        }
    }

    /**
     * Progress runs 0–80 while the zip downloads, 81–99 while it is unzipped and 100 at the end;
     * any value below 100 keeps the loading overlay visible and 100 hides it.
     */
    private void setLoadingProgress(int progress) {
        loadingBar.setProgress(progress);
        loadingText.setText("加载" + progress + "%");

        loadingLayout.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
    }

    /**
     * isDestroyed turning true also ends the detection loop on its next pass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cameraView.disableView();
        unregisterNetworkReceiver();
    }

    /**
     * Set when ScreenDimStep has brought brightness to 0; while true, updateControlsVisibility
     * hides the disc and controls.
     */
    boolean screenDimmed = false;

    /**
     * Target for restoreScreenBrightness, saved in onCreate before any dimming.
     */
    float originalBrightness = 1.0f;


    /**
     * Runs on the detection thread before each page recognition and returns false at once unless
     * reloadPending. It pauses page audio, plays the intro with page 1, loads the three model
     * files into the tracker, rebuilds pageList from the book's mp3 folder, reads per-page
     * thresholds from matchs.json and sorts pageList numerically. The finally block clears
     * reloadPending and recognitionCount in every case, so a failed load is not retried until
     * isBookModelReady raises the flag again.
     */
    private boolean loadBookModel() {
        if (!reloadPending) {
            return false;
        }

        try {

            try {
                if (mainPlayer.isPlaying())
                    mainPlayer.pause();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                // Blocks the detection thread for about one second while the start sound, page 1
                // audio and finish sound are queued, before the model is loaded.
                startBookLoading(bookId, true);
                String basePath = Constants.rootPath + bookId + "/";

                final File trainingDataFile = new File(basePath + "/model/descriptors.yml");
                final File indicesFile = new File(basePath + "/model/indices.txt");
                final File pageListFile = new File(basePath + "/model/names.txt");
                final File coverKeyPtsFile = new File(basePath + "/model/keypts.yml");
                final File coverImageFile = new File(basePath + "/model/cover.yml");
                final File coverKeyPtsFile2 = new File(basePath + "/model/coverkeypts.yml");

                // These are the same three files isBookModelReady requires before it flags a
                // reload.
                tracker.loadBook(trainingDataFile.getAbsolutePath(), indicesFile.getAbsolutePath(),
                           pageListFile.getAbsolutePath());


                this.pageList.clear();
                // Page names come from the audio file names, e.g. "12_1.mp3" becomes "12_1"; list
                // returns null when the folder is absent and pageList then stays empty.
                String[] mp3Files = new File(Constants.rootPath + bookId +
                        "/mp3/").list();
                if (mp3Files != null) {
                    Arrays.sort(mp3Files, String.CASE_INSENSITIVE_ORDER);
                    for (String mp3PageName : mp3Files) {
                        if (mp3PageName.toLowerCase().endsWith(".mp3")) {
                            mp3PageName = mp3PageName.substring(0, mp3PageName.length() - 4);
                            this.pageList.add(mp3PageName);
                        }
                    }
                }

                try {
                    // Cleared first so a book without matchs.json does not inherit the previous
                    // book's per-page thresholds.
                    matchConfig = null;
                    File jsonFile = new File(basePath +
                            "/model/matchs.json");
                    if (jsonFile.exists()) {
                        try (BufferedReader reader = new BufferedReader(new FileReader(jsonFile))) {
                            StringBuilder jsonString = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                jsonString.append(line);
                            }
                            matchConfig = new JSONObject(jsonString.toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    File contentFile = new File(basePath +
                            "/model/content.json");
                    if (contentFile.exists()) {
                        try (BufferedReader reader = new BufferedReader(new FileReader(contentFile))) {
                            StringBuilder jsonString = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                jsonString.append(line);
                            }
                            new JSONObject(jsonString.toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Maps a page name to a number: lowercase, "p" becomes "1", "-" becomes "."
                    // and "_" is dropped, so "3-2" sorts as 3.2, "12_1" as 121 and "p2" as 12. A
                    // name that does not parse throws, and the catch leaves the case-insensitive
                    // order from above; startPagePlayback reads first and last page from this
                    // order.
                    Comparator<String> numberComparator = new Comparator<String>() {
                        @Override
                        public int compare(String s1, String s2) {
                            return Double.compare(Double.parseDouble(s1.toLowerCase().replace("p", "1").replace("-", ".").replace("_", "")),
                                    Double.parseDouble(s2.toLowerCase().replace("p", "1").replace("-", ".").replace("_", "")));
                        }
                    };
                    Collections.sort(this.pageList, numberComparator);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Stops any effect sound still playing from before the model load.
                stopEffectSoundOnUi();
                reloadPending = false;
                recognitionCount = 0;
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            reloadPending = false;
            recognitionCount = 0;
        }
        return false;
    }

    int networkRetryCount = 0;

    /**
     * A book counts as ready only when its zip is gone and the three model files exist. When ready
     * it switches bookId, raising reloadPending only on an actual change, and clears downloading
     * so the detection loop resumes.
     */
    private boolean isBookModelReady(String book) {
        String bookDir = Constants.rootPath + book + "/";
        String zipPath = bookDir + book + ".zip";
        // The zip is deleted after a successful unzip, so one still on disk means extraction has
        // not finished.
        if (new File(zipPath).exists()) return false;

        File modelData = new File(bookDir + "/model/descriptors.yml");
        File modelIndex = new File(bookDir + "/model/indices.txt");
        File modelNames = new File(bookDir + "/model/names.txt");
        boolean ready = modelData.exists() && modelIndex.exists() && modelNames.exists();
        if (!ready) return false;

        if (!bookId.equals(book)) {
            reloadPending = true;
            bookId = book;
        }
        downloading = false;
        return true;
    }

    /**
     * From Lollipop on, the layout draws behind a transparent status bar; on KitKat the bar is
     * only made translucent.
     */
    private void setTransparentStatusBar() {
        int apiVersion = Build.VERSION.SDK_INT;
        if (apiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);

        } else if (apiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

    }

    /**
     * The bitmap takes the Mat's size, so a 224-row gray cover frame becomes a 224-pixel-high ARGB
     * image for upload.
     */
    public static Bitmap convertMatToBitmap(Mat input) {
        Bitmap bmp = Bitmap.createBitmap(input.cols(), input.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(input, bmp);
        return bmp;
    }

    /**
     * The loop runs until the activity is destroyed; onManagerConnected starts it only when it
     * first creates the tracker.
     */
    private void startDetectionLoop() {
        new Thread(() -> detectionLoop()).start();
    }

    // Compares the frame with the previous one; true when only few pixels changed.
    private boolean isStillFrame(Mat gray) {
        // On the first call the frame is compared with a copy of itself, so the first frame always
        // counts as still.
        if (previousFrame == null)
            gray.copyTo(previousFrame = new Mat());
        Mat diff = new Mat();
        Core.absdiff(previousFrame, gray, diff);

        Mat mask = new Mat();
        // A pixel counts as changed when its gray level moved by more than 25; with
        // maxNonZeroCount at 3000 and a 280x224 frame of 62,720 pixels, up to about 4.8% of the
        // pixels may change.
        Imgproc.threshold(diff, mask, 25, 255, Imgproc.THRESH_BINARY);
        int nonZeroCount = Core.countNonZero(mask);
        Log.i("cover:nonZeroCount", nonZeroCount + "");
        // The current frame becomes the reference, so motion is measured between consecutive cover
        // frames only.
        gray.copyTo(previousFrame);
        if (nonZeroCount > maxNonZeroCount) {
            return false;
        }
        return true;
    }

    /**
     * Called from worker threads as well as the UI, so the change is posted to the UI thread; the
     * playing flag skips a second pause.
     */
    private void pausePlayback() {
        if (!playing) {
            return;
        }

        runOnUiThread(this::pauseMusic);
    }

    /**
     * Counterpart of pausePlayback; it is skipped when the playing flag is already set.
     */
    private void resumePlayback() {
        if (playing) {
            return;
        }

        runOnUiThread(this::resumeMusic);
    }

    /**
     * Disc, flag and button are updated before the player call, so the UI shows paused even when
     * mainPlayer throws and the exception is only logged.
     */
    private void pauseMusic() {
        try {
            discView.pause();
            playing = false;
            playButton.setImageResource(R.drawable.play);
            mainPlayer.pause();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void resumeMusic() {
        try {
            discView.play();
            playing = true;
            playButton.setImageResource(R.drawable.pause);
            mainPlayer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Page recognitions since the last reset; model load, a page change and a remote cover match
     * reset it, and detectionLoop uses the value 1 to restart the cover search.
     */
    long recognitionCount = 0;

    /**
     * Fractions of the frame height cut from top and bottom; with 0.2 each a 640-row frame keeps
     * rows 128 to 511.
     */
    float roiTopRatio = 0.2f;
    float roiBottomRatio = 0.2f;
    /**
     * False for page 1 and for local prompts; onPageCompleted uploads a record and chains to the
     * next part only when it is true.
     */
    boolean trackingEnabled = false;
    /**
     * Set by loadPageAudio and cleared when playback starts or preparation stops early; while
     * true, new page audio and startPlayback are ignored.
     */
    boolean pageLoading = false;


    /**
     * Returns a full-width band between the two ratios, e.g. a 480x640 frame gives Rect(0, 128,
     * 480, 384). It returns null before the first frame or when the band is under 10 pixels in
     * either direction, and callers then skip the frame.
     */
    private Rect getRoi() {
        if (frameMat == null || frameMat.empty()) return null;

        if (roiRect != null) {
            return roiRect;
        }

        try {
            int frameWidth = frameMat.cols();
            int frameHeight = frameMat.rows();

            int roiHeight = (int) (frameHeight * roiTopRatio);

            int bottomOffset = (int) (frameHeight * roiBottomRatio);

            roiHeight = frameHeight - roiHeight - bottomOffset;

            if (roiHeight < 10 || frameWidth < 10) return null;

            roiRect = new Rect(0, (int) (frameHeight * roiTopRatio), frameWidth, roiHeight);


        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return roiRect;
    }

    /**
     * Starts at construction, so the first battery check happens two minutes after start.
     */
    long lastBatteryCheck = System.nanoTime();

    /**
     * Checks at most once per 120,000 ms. Between 1% and 9% it plays the warning and sleeps 16 s
     * on the calling thread, delaying that page's audio.
     */
    private void throttleOnLowBattery() {
        if ((System.nanoTime() - lastBatteryCheck) / (1000L * 1000L) < 120000) {
            return;
        }

        lastBatteryCheck = System.nanoTime();
        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int batteryPct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if (batteryPct < 10 && batteryPct > 0) {
                try {
                    playLocalAudioOnUi(R.raw.low_battery);
                    Thread.sleep(16000L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Reads the bounds first to choose a sample size. Images smaller than the screen in both
     * directions load as they are; otherwise the size is 2 unless one whole-number ratio is larger
     * and the other exceeds 1, e.g. a 6000x5000 image on a 1080x2340 screen gives ratios 5 and 2
     * and loads at sample size 5 in RGB_565.
     */
    private Bitmap decodeScaledResource(int resId) {
        int screenWidth = ScreenUtils.getScreenWidth(this);
        int screenHeight = ScreenUtils.getScreenHeight(this);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resId, options);
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        if (outWidth < screenWidth && outHeight < screenHeight) {
            return BitmapFactory.decodeResource(getResources(), resId);
        }
        int sampleSize = 2;
        int widthRatio = outWidth / ScreenUtils.getScreenWidth(this);
        int heightRatio = outHeight / ScreenUtils.getScreenHeight(this);
        if (widthRatio > heightRatio && heightRatio > 1) {
            sampleSize = widthRatio;
        } else if (heightRatio > widthRatio && widthRatio > 1) {
            sampleSize = heightRatio;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(getResources(), resId, options);
    }

    /**
     * Sleeps on the calling worker thread: the start sound is posted, after 500 ms page 1 audio is
     * queued, and after another 500 ms the finish sound when withEndSound. loadPageAudio skips
     * page 1 silently if another page is still loading.
     */
    private void startBookLoading(String book, boolean withEndSound) {
        runOnUiThread(this::playStartSound);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        loadPageAudio(book, "1");
        if (withEndSound) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            runOnUiThread(this::playFinishSound);
        }
    }

    /**
     * Same sampling rule as decodeScaledResource, applied to an image file such as the downloaded
     * cover.
     */
    private Bitmap decodeScaledFile(String imgFile) {
        int screenWidth = ScreenUtils.getScreenWidth(this);
        int screenHeight = ScreenUtils.getScreenHeight(this);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgFile, options);
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        if (outWidth < screenWidth && outHeight < screenHeight) {
            return BitmapFactory.decodeFile(imgFile);
        }
        int sampleSize = 2;
        int widthRatio = outWidth / ScreenUtils.getScreenWidth(this);
        int heightRatio = outHeight / ScreenUtils.getScreenHeight(this);
        if (widthRatio > heightRatio && heightRatio > 1) {
            sampleSize = widthRatio;
        } else if (heightRatio > widthRatio && widthRatio > 1) {
            sampleSize = heightRatio;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(imgFile, options);
    }

    /**
     * Replays the already decoded current.mp3 from the start; it does nothing before a page has
     * been decoded or while another page loads. The replay button and swipes past either end of
     * the part list use it.
     */
    private void startPlayback() {
        if (currentPage.isEmpty() || pageLoading || currentMp3Path.isEmpty()) {
            return;
        }

        try {
            // reset returns the player to idle, which setDataSource requires when it still holds
            // the previous part.
            mainPlayer.reset();
            mainPlayer.setDataSource(currentMp3Path);
            mainPlayer.prepare();
            mainPlayer.start();
            discView.pause();
            discView.play();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sorted page names of the loaded book, built in loadBookModel; the position of the playing
     * part in it sets isFirstPage and isLastPage.
     */
    List<String> pageList = new ArrayList<String>();
    /**
     * True when the first page's decoded audio is under 40 KB; recognizePage then doubles the page
     * match threshold.
     */
    boolean blankPage = false;
    Handler playHandler = new Handler();

    /**
     * Clamps mp3Index into the part list, e.g. 3 with two parts becomes 1, then plays that part
     * when its file exists.
     */
    private void playCurrentPage() {
        try {
            if (mp3Names.length == 0) {
                return;
            }
            if (mp3Index > mp3Names.length - 1){
                mp3Index = mp3Names.length - 1;
            }
            else if (mp3Index < 0) {
                mp3Index = 0;
            }
            String name = mp3Names[mp3Index];
            String fileName = Constants.rootPath + bookId + "/mp3/" + name + ".mp3";
            File mp3File = new File(fileName);
            if (mp3File.exists()) {
                // Off the UI thread, like every other playAudioFile call: it may wait for the low battery warning.
                new Thread(() -> playAudioFile(bookId, currentPage, mp3File)).start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The one-element array lets the lookup thread hand back its status text. Joining makes the
     * detection loop wait for the reply, so lookups never overlap and status[0] is final before it
     * is shown.
     */
    private void recognizeCoverRemotely(Mat gray, Bitmap cameraBitmap) throws InterruptedException {
        String[] status = {""};
        Thread networkTask = new Thread(() -> lookupCoverOnline(cameraBitmap, status));
        networkTask.start();
        networkTask.join();

        if (debugMode) {
            status[0] = "远程识别封面：" + status[0] + " (" + coverSearchCount + ")";
            runOnUiThread(() -> showLookupResult(status));
        }
    }

    /**
     * Builds the blurred background: crops the centre of the image to the screen's aspect, shrinks
     * it by 50, blurs it with radius 8 and darkens it with a gray multiply. With a 1080x2340
     * screen and a 1000x1500 cover, the crop is 692 wide at offset 154 and the result is 20x30
     * pixels.
     */
    private  Drawable createCoverDrawableFromFile(String imgFile)
    {
        double screenWidth = ScreenUtils.getScreenWidth(this);
        double screenHeight = ScreenUtils.getScreenHeight(this);
        Bitmap bitmap = decodeScaledFile(imgFile);

        int cropWidth = (int) ((float) (screenWidth / screenHeight) * bitmap.getHeight());
        int offset = (int) ((bitmap.getWidth() - cropWidth) / 2.0);
        // An image narrower than the screen's aspect would give a negative offset, so it starts at
        // the left edge.
        if (offset < 0){
            offset=0;
        }
        int sampling=50;
        Bitmap cropped = Bitmap.createBitmap(bitmap, offset, 0, cropWidth, bitmap.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, bitmap.getWidth() / sampling, bitmap.getHeight() / sampling, false);
        Bitmap blurred = ImageUtils.blur(scaled, 8, true);
        Drawable coverDrawable = new BitmapDrawable(blurred);
        coverDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        return coverDrawable;
    }

    /**
     * Same steps for a drawable resource; onCreate uses it for the default cover background.
     */
    private  Drawable createCoverDrawableFromResource(int resId)
    {
        double screenWidth = ScreenUtils.getScreenWidth(this);
        double screenHeight = ScreenUtils.getScreenHeight(this);
        Bitmap bitmap = decodeScaledResource(resId);

        int cropWidth = (int) ((float) (screenWidth / screenHeight) * bitmap.getHeight());
        int offset = (int) ((bitmap.getWidth() - cropWidth) / 2.0);
        if (offset < 0){
            offset=0;
        }
        int sampling=50;
        Bitmap cropped = Bitmap.createBitmap(bitmap, offset, 0, cropWidth, bitmap.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, bitmap.getWidth() / sampling, bitmap.getHeight() / sampling, false);
        Bitmap blurred = ImageUtils.blur(scaled, 8, true);
        Drawable coverDrawable = new BitmapDrawable(blurred);
        coverDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        return coverDrawable;
    }

    /**
     * Keeps the text after the last "/" and drops any query, e.g. "a/b/c.zip?t=1" gives "c.zip".
     */
    private String getFileNameFromUrl(String url) {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        return fileName.split("\\?")[0];
    }

    /**
     * Shown after returning from the unknown-sources settings screen; confirming calls installApk
     * again with the saved updata.apk, which repeats the signature and permission checks.
     */
    private void showUnknownSourcesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("如果您设置了“小书童”安装应用未知来源,请点击确定安装！");
        builder.setNegativeButton("取消安装", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("确定安装", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String apkPath = FileUtils.getAppPath(MainActivity.this) + "updata.apk";
                    installApk(new File(apkPath));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        builder.create().show();
    }
    /**
     * Request code 15 is the one openUnknownSourcesSettings starts the settings screen with.
     */
    @Override
    protected void onActivityResult(int requestCode, int  resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 15:
                showUnknownSourcesDialog();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 matches the request in onCreate; if any of the three permissions is
        // denied the camera view is not marked as granted.
        if (requestCode == 0) {
            boolean allGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    allGranted = false;
                }
            }
            if (allGranted) {
                cameraView.setCameraPermissionGranted();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Runs 4 s after the first failed check and simply repeats it.
     */
    private void retryNetworkCheckShort() {
        checkNetworkConnection();
    }

    /**
     * Opens the system screen that lets this app install packages, with request code 15 so
     * onActivityResult can offer the install again.
     */
    private void openUnknownSourcesSettings(Context  context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        startActivityForResult(intent, 15);
    }

    /**
     * Runs every 15 s while the network stays down after the third failed check.
     */
    private void retryNetworkCheckLong() {
        checkNetworkConnection();
    }

    /**
     * Runs on the UI thread: it sets the disc image and the blurred background from the cover
     * file, shows the controls and hides the logo; a failure such as an unreadable image is only
     * logged.
     */
    private void showBookCover(String imgPath) {
        try {
            discView.setBookCoverImage(imgPath);
            Drawable coverDrawable = createCoverDrawableFromFile(imgPath);
            backgroundLayout.setForeground(coverDrawable);
            backgroundLayout.beginAnimation();
            ImageView coverImage = findViewById(R.id.logo);
            controlLayout.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
            discView.refresh();
            refreshControlsVisibility();
            coverImage.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves to the next part of the current page; on the last part it replays the decoded audio
     * through startPlayback. A left fling calls it.
     */
    public void nextPage() {
        if (mp3Names.length == 0) {
            return;
        }

        if (mp3Index == mp3Names.length - 1) {
            startPlayback();
        } else {
            ++mp3Index;
            playCurrentPage();
        }
    }

    /**
     * Mirror of nextPage for a right fling, replaying the audio on the first part.
     */
    public void previousPage() {
        if (mp3Names.length == 0) {
            return;
        }

        if (mp3Index == 0) {
            startPlayback();
        } else {
            --mp3Index;
            playCurrentPage();
        }
    }

    /**
     * Every connectivity broadcast forwards to the activity held in activeInstance.
     */
    public static class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.activeInstance.checkNetworkConnection();
        }
    }
    private Map<String, DownloadTask> pendingDownloads=new HashMap<>();
    /**
     * Brings update results from background threads to the main thread: 1 shows the update dialog,
     * 2 reports that update information could not be fetched, 3 reports a failed download or
     * install with the text from the "msg" extra.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    showUpdateDialog();
                    break;
                case 2:
                    Toast.makeText(getApplicationContext(), "获取服务器更新信息失败", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Bundle bundle = msg.getData();
                    String error = bundle.getString("msg");
                    if (error == null) {
                        error = "";
                    }
                    Toast.makeText(getApplicationContext(), "下载新版本失败:\r\n" + error, Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };
    /**
     * Filled by checkAppUpdate and read by the update dialog and downloadUpdate.
     */
    String releaseContent = "";
    String releaseUrl = "";




    /**
     * Reads the "Android" object of the JSON reply and compares versions as integers with the dots
     * removed, e.g. "2.0.1" becomes 201 against an installed "1.9.9" as 199, so message 1 is sent.
     * Any exception, including a version that does not parse, sends message 2.
     */
    private void checkAppUpdate() {
        Message msg = new Message();
        try {
            URL url = new URL("http://update-service.example/config/AppInfo.json");
            URLConnection conn = url.openConnection();
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            conn.setConnectTimeout(5000);
            conn.connect();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            JSONObject obj = new JSONObject(sb.toString()).getJSONObject("Android");
            String newVersion = obj.getString("Version");
            releaseContent = obj.getString("ReleaseContent");
            releaseUrl = obj.getString("ReleaseUrl");
            int newVersionCode = Integer.parseInt(newVersion.replace(".", ""));
            if (Integer.parseInt(getVersionName().replace(".", "")) >= newVersionCode) {
                return;
            } else {
                msg.what = 1;
                messageHandler.sendMessage(msg);
            }

        } catch (Exception ex) {
            msg.what = 2;
            messageHandler.sendMessage(msg);
            ex.printStackTrace();
        }
    }


    String versionName = "";

    /**
     * Reads the installed version once and caches it; after a failure it stays empty and is read
     * again on the next call.
     */
    public String getVersionName() {
        try {
            if (versionName == "") {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
                versionName = packageInfo.versionName;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * A file that FdActivity.isSignedLikeInstalledApp rejects is deleted and reported as message
     * 3. On Android O and later the app also needs the install-packages permission, otherwise the
     * settings screen opens and the install stops; from Nougat on the file is shared through the
     * FileProvider authority with a read grant, and earlier versions use a plain file URI.
     */
    protected void installApk(File file) {
        if (!FdActivity.isSignedLikeInstalledApp(this, file)) {
            file.delete();
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("msg", "安装包签名与当前应用不一致");
            msg.what = 3;
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!canInstallPackages(this)) {
                openUnknownSourcesSettings(this);
                return;
            }
            uri = FileProvider.getUriForFile(this, getResources().getString(R.string.file_authority), file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, getResources().getString(R.string.file_authority), file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        String type = "application/vnd.android.package-archive";
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private boolean canInstallPackages(Context context) {
        if (context == null) return false;
        try {
            return context.getPackageManager().canRequestPackageInstalls();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Turns "<br/>" in the release notes into line breaks; confirming starts downloadUpdate.
     */
    protected void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("版本升级");
        releaseContent = releaseContent.replace("<br/>", "\r\n");
        builder.setMessage(releaseContent);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadUpdate();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();
    }

    /**
     * Streams the APK to updata.apk in the app folder on a background thread, with the dialog's
     * maximum set to the content length, then waits 3 s and calls installApk. Nothing is
     * downloaded when external storage is not mounted. Any exception is reported as message 3, and
     * the dialog is dismissed in every case.
     */
    protected void downloadUpdate() {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        pd.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    String storageState = Environment.getExternalStorageState();
                    File file = null;
                    if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                        URL url = new URL(releaseUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(5000);
                        conn.connect();
                        pd.setMax(conn.getContentLength());
                        InputStream is = conn.getInputStream();
                        String appPath = FileUtils.getAppPath(MainActivity.this);
                        file = new File(appPath + "updata.apk");
                        FileOutputStream fos = new FileOutputStream(file);
                        BufferedInputStream bis = new BufferedInputStream(is);
                        byte[] buffer = new byte[1024];
                        int downloaded = 0;
                        int len = 0;
                        while ((len = bis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            downloaded += len;
                            pd.setProgress(downloaded);
                        }
                        fos.close();
                        bis.close();
                        is.close();

                        Thread.sleep(3000);

                        installApk(file);
                    }
                } catch (Exception ex) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("msg", ex.getMessage());
                    msg.what = 3;
                    msg.setData(bundle);
                    messageHandler.sendMessage(msg);

                    ex.printStackTrace();
                }
                pd.dismiss();
            }
        }.start();
    }

    /**
     * Counts still frames in the current cover search; detectionLoop uses it to send a burst of
     * lookups and then thin them out.
     */
    int coverSearchCount = 0;

    /**
     * On each pass it idles while a download runs. With a book set it first tries a page and skips
     * the cover step on success. Otherwise it takes a smaller cover frame and, only if the camera
     * is still, sends remote lookups: one per frame while coverSearchCount is 0–4, none for 5–10,
     * and at 11 it drops to 3 and increments to 4, so afterwards one lookup goes out every 8 still
     * frames. An exception only costs a 10 ms pause.
     */
    private void detectionLoop() {

        while (!isDestroyed()) {
            try {
                if (downloading) {
                    Thread.sleep(10);
                    continue;
                }
                if (!bookId.isEmpty()) {
                    Mat data = captureFrameForPage();
                    if (data == null) {
                        Thread.sleep(10);
                        continue;
                    }

                    // New models are loaded here, on the detection thread, once isBookModelReady
                    // has flagged them.
                    loadBookModel();
                    String recognizedPage = recognizePage(data);
                    ++recognitionCount;
                    if (!recognizedPage.isEmpty()) {
                        needsCoverLookup = true;
                        lostBookName = "";
                        lostBookCount = 0;

                        // The first success after a reset clears the cover search count, so a
                        // fresh burst of lookups starts once the page is lost.
                        if (recognitionCount == 1) {
                            coverSearchCount = 0;
                        }
                        continue;
                    }
                }
                Mat data = captureFrameForCover();
                if (data == null) {
                    Thread.sleep(10);
                    continue;
                }
                // Any movement restarts the burst and forgets the unmatched name.
                if (!isStillFrame(data)) {
                    coverSearchCount = 0;
                    lostBookCount = 0;
                    lostBookName = "";
                    continue;
                }

                // A successful lookup sets coverSearchCount to 6, which ends the burst at once.
                if (coverSearchCount < coverFrameThreshold) {
                    Bitmap imgCover = convertMatToBitmap(data);
                    recognizeCoverRemotely(data, imgCover);
                } else if (coverSearchCount > coverFrameThreshold * 2) {
                    coverSearchCount = coverFrameThreshold - 2;
                }
                coverSearchCount++;
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Callable from any thread; the visibility change is posted to the UI thread.
     */
    final void refreshControlsVisibility() {
        runOnUiThread(this::updateControlsVisibility);
    }

    /**
     * restoreScreenBrightness cancels this by clearing uiHandler.
     */
    private void scheduleScreenDim(int delayMillis) {
        uiHandler.postDelayed(this::startDimAnimation, delayMillis);
    }

    /**
     * Number of consecutive still frames that get a remote lookup in a fresh burst.
     */
    int coverFrameThreshold = 5;
    /**
     * Largest number of changed pixels for a frame to still count as still.
     */
    int maxNonZeroCount = 3000;


    private long lastBackPressTime = 0;

    /**
     * The first press only shows a toast; a second press within 2 s finishes the activity and ends
     * the process.
     */
    @Override
    public void onBackPressed() {
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }

    }

    /**
     * Runs on the camera thread. The frame is rotated 90 degrees counterclockwise and mirrored
     * around the vertical axis; the copy in frameMat is what the detection thread reads, and the
     * returned frame is what the preview shows. On failure an empty Mat is returned.
     */
    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        try {
            Mat frame = inputFrame.rgba();
            if (frame == null || frame.empty()) {
                Log.e("Camera", "Failed to capture frame");
                return new Mat();
            }
            Core.rotate(frame, frame, Core.ROTATE_90_COUNTERCLOCKWISE);
            Core.flip(frame, frame, 1);
            if (debugMode) {
                Rect roi = getRoi();
                if (roi != null)
                    Imgproc.rectangle(frame, roi, new Scalar(255, 0, 0), 2);
            }
            // copyTo allocates frameMat to the frame's size when it differs, so the first frame
            // sets its size.
            frame.copyTo(frameMat);
            return frame;
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Mat();
        }
    }

    /**
     * frameMat must exist before the first frame arrives, since onCameraFrame copies into it.
     */
    @Override
    public void onCameraViewStarted(int width, int height) {
        frameMat = new Mat();
    }

    @Override
    public void onCameraViewStopped() {
        frameMat.release();
    }


    /**
     * Counts taps that follow each other within 1 s. From the fifth tap on, brightness is restored
     * without rescheduling the dim, so the screen stays lit; the eleventh tap toggles debug mode
     * once, and debugToggleArmed blocks further toggles until a pause longer than 1 s starts a new
     * series.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long touchTime = System.currentTimeMillis();
            if (touchTime - lastTapTime > 1000) {
                tapCount = 1;
                debugToggleArmed = true;
            } else {
                ++tapCount;
            }
            lastTapTime = touchTime;

            if (tapCount>4) {
                Log.i("reader","always light");
                restoreScreenBrightness(false);
            }

            if (tapCount > 10 && debugToggleArmed) {
                debugToggleArmed = false;
                debugMode = !debugMode;
                if (debugMode) {
                    statusText.setVisibility(View.VISIBLE);
                    resultText.setVisibility(View.VISIBLE);
                    coverInfoText.setVisibility(View.VISIBLE);
                    restoreScreenBrightness(false);
                } else {
                    statusText.setVisibility(View.GONE);
                    resultText.setVisibility(View.GONE);
                    coverInfoText.setVisibility(View.GONE);
                }
            }
        }
        // Every touch still goes to the gesture detector, so taps and flings keep working
        // alongside the counting.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * A swipe needs more than 100 px of horizontal travel, more horizontal than vertical travel,
     * and more than 100 px/s horizontally.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * Restores a dimmed screen and reschedules dimming; otherwise dimming starts after 1 ms.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e){
            if (screenDimmed) {
                restoreScreenBrightness(true);
            } else {
                scheduleScreenDim(1);
            }
            return true;
        }

        /**
         * Toggles page audio the same way as the play button.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if(playing){
                pausePlayback();
            }
            else{
                resumePlayback();
            }

            return true;
        }


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // A right swipe goes to the previous part, a left swipe to the next.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            Log.i("onSwipe","onSwipeRight");
                            previousPage();
                        } else {
                            Log.i("onSwipe","onSwipeLeft");
                            nextPage();
                        }
                        return true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
    }


    /**
     * Accepts the part files of a page, e.g. "12_1.mp3" for page "12"; only the file name is
     * lowercased, so the page name must match in lowercase.
     */
    private static boolean matchesPagePrefix(String pageName, File dir, String name) {
        return (name.toLowerCase().startsWith(pageName + "_") && name.toLowerCase().endsWith(".mp3"));
    }

    /**
     * A request is dropped while another page is loading, and later frames pick the page up again.
     * currentPage is set before the thread starts, so recognizePage sees the new page at once.
     */
    private void loadPageAudio(String bookId, String pageName) {

        if (pageLoading) {

            return;
        }

        pageLoading = true;
        currentPage = pageName;

        new Thread(() -> prepareAndPlayPage(bookId, pageName)).start();
    }

    /**
     * Plays "<page>.mp3" when it exists; otherwise it collects the "<page>_*.mp3" parts, strips
     * the extension, sorts them and starts with the first. With no file at all it only clears
     * pageLoading and the page stays silent. The part list and index are replaced here, which
     * moves swipes and chaining to the new page.
     */
    private void prepareAndPlayPage(String bookId, String pageName) {
        File mp3File = new File(Constants.rootPath + bookId + "/mp3/" + pageName +
                ".mp3");
        if (!mp3File.exists()) {
            mp3Names = new File(Constants.rootPath + bookId +
                    "/mp3/").list((dir, name) -> matchesPagePrefix(pageName, dir, name));
            for (int i = 0; mp3Names != null && i < mp3Names.length; i++) {
                mp3Names[i] = mp3Names[i].replaceAll("\\.mp3$", "");
            }
            if (mp3Names == null || mp3Names.length == 0) {
                pageLoading = false;
                return;
            }
            Arrays.sort(mp3Names);
            mp3File = new File(Constants.rootPath + bookId + "/mp3/" +
                    mp3Names[0] + ".mp3");
        } else {
            mp3Names = new String[]{pageName};
        }

        mp3Index = 0;
        playAudioFile(bookId, pageName, mp3File);
    }


    /**
     * Runs off the UI thread. For page 1 the effect sound keeps playing, so the start sound queued
     * by startBookLoading is not cut short.
     */
    private void playAudioFile(String bookId, String pageName, File mp3File) {


        if (!pageName.equals("1")) {
            stopEffectSoundOnUi();
        }
        // Puts the UI into the playing state before the audio is ready.
        resumePlayback();

        playHandler.removeCallbacksAndMessages(null);

        // May sleep 16 s here when the battery is low.
        throttleOnLowBattery();



        try {
            currentMp3Path = FileUtils.getCachePath(MainActivity.this) + "/current.mp3";
            {
                Log.i("reader_pay_mp3", currentMp3Path );
            }
            // Stored MP3s are written by tracker.encode in unzipBook; tracker.decode writes a
            // playable copy to current.mp3 in the cache folder, which each part overwrites and
            // every playback reads.
            tracker.decode( mp3File.getAbsolutePath(), new File(currentMp3Path).getAbsolutePath());


            // The player is prepared and started on the UI thread.
            runOnUiThread(() -> startPagePlayback(pageName));
        } catch (Exception ex) {
            ex.printStackTrace();
            pageLoading = false;
        }
    }


    /**
     * Prepares current.mp3, sets the page flags and completion handler, and starts the audio only
     * after any stored reading record has uploaded; pageLoading is cleared in the finally block
     * whatever happens.
     */
    private void startPagePlayback(String pageName) {
        try {
            mainPlayer.reset();
            mainPlayer.setDataSource(currentMp3Path);
            mainPlayer.prepare();
            pageStartTime = new Date();

            String mp3Name = mp3Names[mp3Index];
            // Position of the part in the sorted pageList: index 1 sets isFirstPage and the last
            // index sets isLastPage, e.g. with 10 entries a part at index 9 is last; a name absent
            // from a non-empty list gives -1 and neither flag.
            final int idx = pageList.indexOf(mp3Name);
            isFirstPage = (idx == 1);
            isLastPage = (idx == (pageList.size() - 1));
            long blankMp3MaxKb = 40;

            File mp3File = new File(currentMp3Path);
            long sizeKb = mp3File.length() / 1024;
            // A first page whose decoded audio is under 40 KB, e.g. 30 KB, counts as blank.
            blankPage = (sizeKb < blankMp3MaxKb && isFirstPage );
            Log.i("mIsBlankMp3", "size=" + sizeKb + "kb mIsBlankMp3=" + blankPage);

            // Page 1 is not tracked, so its completion uploads nothing and does not chain.
            trackingEnabled = !pageName.equals("1");
            String originalPage = currentPage;
            // The handler captures the part name and the page at start, so onPageCompleted can
            // tell whether a different page started meanwhile.
            mainPlayer.setOnCompletionListener(player -> this.onPageCompleted(mp3Name, originalPage, player));


            Boolean isPlay = true;
            // A record that failed to upload earlier is retried before each part: result 0 clears
            // it and the part plays, 3 wipes the record and device id and ends the process, and
            // any other result keeps it and leaves the audio prepared but silent. The upload call
            // is made on the UI thread.
            String lastReadRecord = PreferenceHelper.getPreference(this, "lastReadRecord");
            if (lastReadRecord != null && !lastReadRecord.isEmpty()) {
                JSONObject lastReadObj = new JSONObject(lastReadRecord);
                SimpleDateFormat timeDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String now = timeDateFormat.format(new Date());
                String sign = tracker.signWith(cardNo, now);

                int result = MemberHelper.uploadReadRecordBlocking(MainActivity.this, lastReadObj, now, sign);
                if (result == 0) {
                    PreferenceHelper.setPreference(this, "lastReadRecord", "");
                } else {
                    isPlay = false;
                    if (result == 3) {
                        PreferenceHelper.setPreference(this, "lastReadRecord", "");
                        PreferenceHelper.setPreference(this, "deviceId", "");
                        finish();
                        System.exit(0);
                    }
                }
            }

            if (isPlay) {
                mainPlayer.start();

                discView.pause();

                discView.play();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Cleared here so a failure in prepare or in the upload still lets the next page load.
            pageLoading = false;

        }
    }



    /**
     * For tracked pages it builds a reading record spanning pageStartTime to now and uploads it
     * signed with the card number and the current time: 0 clears the stored record, 3 wipes the
     * record and device id and exits, anything else stores the record for a retry in
     * startPagePlayback. It then plays the next part unless a different page has started, and
     * stops after the last part.
     */
    private void onPageCompleted(String originalMp3Name, String originalPage, MediaPlayer player) {

        stopPlayer();

        if (!trackingEnabled) {
            isLastPage = false;
            onPlaybackComplete();
            return;
        }

        SimpleDateFormat timeDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startTimeStr = timeDateFormat.format(pageStartTime);
        String endTimeStr = timeDateFormat.format(new Date());
        JSONObject readObj = new JSONObject();
        try {
            readObj.put("cardNo", cardNo);
            readObj.put("deviceId", deviceId);
            readObj.put("bookId", bookId);
            readObj.put("page", originalMp3Name);
            readObj.put("isFirstPage", isFirstPage);
            readObj.put("isLastPage", isLastPage);
            readObj.put("beginTime", startTimeStr);
            readObj.put("endTime", endTimeStr);
            String lastReadRecord = readObj.toString();
            String now = timeDateFormat.format(new Date());
            String sign = tracker.signWith(cardNo, now);
            int result = MemberHelper.uploadReadRecordBlocking(MainActivity.this, readObj, now, sign);
            if (result == 3) {
                PreferenceHelper.setPreference(this, "lastReadRecord", "");
                PreferenceHelper.setPreference(this, "deviceId", "");
                finish();
                System.exit(0);
            }
            else if (result == 0) {
                PreferenceHelper.setPreference(this, "lastReadRecord", "");
            } else {
                PreferenceHelper.setPreference(this, "lastReadRecord", lastReadRecord);
            }

            // A newer page started while this part played, so the chain stops here.
            if (!currentPage.equals(originalPage)) {
                Log.i("payMp3", "change pape,stop pay next mp3");
                return;
            }
            if (mp3Index < mp3Names.length - 1) {
                ++mp3Index;
                playCurrentPage();
            } else {
                onPlaybackComplete();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Resets the player after an error; returning false lets MediaPlayer call the completion
     * listener as well.
     */
    private boolean onMainPlayerError(MediaPlayer mediaPlayer, int what, int extra) {
        mainPlayer.reset();
        return false;
    }

    private boolean onEffectPlayerError(MediaPlayer mediaPlayer, int what, int extra) {
        soundPlayer.reset();
        return false;
    }

    /**
     * Leaves the player idle, ready for the next setDataSource.
     */
    private void stopPlayer() {
        mainPlayer.stop();
        mainPlayer.reset();
    }

    private void stopEffectSoundOnUi() {
        runOnUiThread(this::stopEffectSound);
    }

    private void onPlaybackComplete() {

    }

    /**
     * Keeps the network request of checkAppUpdate off the main thread.
     */
    private void startUpdateCheck() {
        new Thread(() -> checkAppUpdate()).start();
    }

    /**
     * Each player resets itself on error; the play methods later replace these instances with new
     * ones.
     */
    private void initMediaPlayers() {
        mainPlayer = new MediaPlayer();
        mainPlayer.setOnErrorListener(this::onMainPlayerError);

        soundPlayer = new MediaPlayer();
        soundPlayer.setOnErrorListener(this::onEffectPlayerError);
    }

    /**
     * Camera index 1 is opened, and its frames go to this activity's onCameraFrame.
     */
    private void initCameraView() {
        cameraView = findViewById(R.id.fd_activity_surface_view);
        cameraView.setCameraIndex(1);

        if (debugMode)
            cameraView.enableFpsMeter();

        cameraView.setVisibility(View.VISIBLE);
        cameraView.setCvCameraViewListener(this);
    }

    /**
     * The bar works on a 0–100 scale; setLoadingProgress shows and hides the overlay.
     */
    private void initLoadingViews() {
        loadingBar = findViewById(R.id.progress_loading);
        loadingLayout = findViewById(R.id.rl_loading);
        loadingText = findViewById(R.id.text_loading);

        loadingBar.setProgress(0);
        loadingBar.setMax(100);
        loadingText.setText("");
    }

    /**
     * Mirrors the play button state; only pauseMusic and resumeMusic change it, on the UI thread.
     */
    private boolean playing = false;
    boolean volumeOn = true;

    /**
     * Play toggles audio, replay restarts the decoded part, volume mutes or unmutes mainPlayer
     * only, and help opens HelpActivity.
     */
    @Override
    public void onClick(View v) {
        try {
            if (v == playButton) {
                if(playing){
                    pausePlayback();
                }
                else{
                    resumePlayback();
                }
            } else if (v == startButton) {
                startPlayback();
            }
            else if (v == volumeButton){
                if (mainPlayer != null){
                    if(volumeOn) {
                        mainPlayer.setVolume(0, 0);
                        volumeOn = false;
                        volumeButton.setImageResource(R.drawable.mute);
                    }
                    else{
                        // Unmuting uses the music stream's level as a fraction, e.g. level 9 of 15
                        // gives 0.6 on both channels.
                        AudioManager audioManager =(AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                        float curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        float value = curVolume / maxVolume;
                        mainPlayer.setVolume(value, value);
                        volumeOn = true;
                        volumeButton.setImageResource(R.drawable.sound);
                    }
                }
            }
            else if (v == helpButton) {
                Intent help = new Intent(this, HelpActivity.class);
                startActivity(help);
            } else {
                restoreScreenBrightness(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy; each broadcast runs checkNetworkConnection.
     */
    private void registerNetworkReceiver() {
        networkReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    private void saveScreenBrightness() {

        // A window without a brightness override reports -1; a dim step then goes straight to 0,
        // and a restore ends at -1 and hands brightness back to the system setting.
        originalBrightness = getWindow().getAttributes().screenBrightness;
        if (!debugMode)
            scheduleScreenDim(10000);
    }

    /**
     * Steps brightness up by 0.01 every 200 ms until it reaches originalBrightness, e.g. from 0 to
     * 1.0 in 100 steps or about 20 s. At the end the screen counts as undimmed, the controls come
     * back and, when reschedule is set outside debug mode, the next dim is scheduled in 10 s.
     */
    private void restoreScreenBrightness(boolean reschedule) {
        // Stops a running dim and any scheduled one; the restore steps run on their own Handler,
        // so this does not cancel them.
        uiHandler.removeCallbacksAndMessages(null);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams layout = MainActivity.this.getWindow().getAttributes();
                layout.screenBrightness = Math.min(layout.screenBrightness + 0.01f, originalBrightness);
                MainActivity.this.getWindow().setAttributes(layout);
                if (layout.screenBrightness < originalBrightness) {
                    handler.postDelayed(this, 200);
                } else {
                    screenDimmed = false;
                    refreshControlsVisibility();
                    if (reschedule && !debugMode)
                        scheduleScreenDim(10000);
                }
            }
        }, 200);
    }

    /**
     * Errors, e.g. from a player that was never started, are only logged.
     */
    private void stopEffectSound() {
        try {
            soundPlayer.stop();
            soundPlayer.reset();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showRemoteCoverStatus() {
        statusText.setText("远程识别封面...(" + coverSearchCount + ")");
    }

    private void showCoverIsbn(String isbn) {
        coverInfoText.setText("当前封面：" + bookTitle + " ISBN：" + isbn);

    }


    /**
     * Runs on the thread started by recognizeCoverRemotely and writes its outcome into status[0].
     * It posts the frame as a multipart "files" part, with a signed device query, card number, the
     * unmatched name and count, device model and app version. A reply with code 0 and a non-empty
     * name is a match: the name becomes the book id, and the book is downloaded when it differs
     * from bookId or a page was recognized since. An empty name tracks repeated unmatched names.
     */
    private void lookupCoverOnline(Bitmap imgCover, String[] status) {
        try {

            if (debugMode)
                runOnUiThread(() -> showRemoteCoverStatus());

            String model="";
            try {
                // Spaces become underscores so the model can sit in the query string as it is.
                model = Build.MODEL.replace(" ","_");
            }
            catch (Exception e){
                e.printStackTrace();
                model = "";
            }

            byte[] compressedData = ImageTools.toBytes(imgCover);
            Log.i("imgsize", compressedData.length / 1024+"kb");

            long beginTime = System.currentTimeMillis();


            String url = "http://cover-service.example:10321/bookcover?" + tracker.sign(deviceId) + "&cardno=" + cardNo + "&lost=" + lostBookName + "&count=" + lostBookCount + "&model=" + model + "&ver=android_" + getVersionName();
            // Only the part before "?" is logged, which keeps the signed query out of the log.
            Log.i("bookcover", url.split("\\?")[0]);

            MediaType mediaType = MediaType.get("image/png");
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            bodyBuilder.addFormDataPart("files", "ai_test", RequestBody.create(mediaType, compressedData));
            MultipartBody requestBody = bodyBuilder.build();
            Request request = new Request.Builder().url(url).post(requestBody).build();
            OkHttpClient httpClient = new OkHttpClient();

            Response response = httpClient.newCall(request).execute();

            String elapsedTimeStr = " 耗时:" + (System.currentTimeMillis() - beginTime) + "ms";
            if (response.isSuccessful()) {
                JSONObject js = new JSONObject(response.body().string());

                int code = js.getInt("code");

                String isbnStr = js.getString("name");

                int matchNum = js.getInt("matchNum");

                if (code == 0 && !isbnStr.isEmpty()) {
                    lostBookName = "";
                    lostBookCount = 0;
                    // Clearing currentPage makes the next recognized page start its audio even
                    // when it is the same page as before.
                    currentPage = "";
                    // 6 is above coverFrameThreshold, which ends the current burst of lookups.
                    coverSearchCount = coverFrameThreshold + 1;

                    bookTitle = js.getString("title");
                    status[0] = isbnStr + " 匹配：" + matchNum + elapsedTimeStr;

                    // A repeat match of the loaded book downloads only when a page was recognized
                    // since the last lookup; downloadBookPackage then reuses local files that are
                    // current.
                    if (!isbnStr.equals(bookId) || needsCoverLookup) {

                        String zip = js.getString("zip");
                        String cover = js.getString("cover");
                        String info = js.getString("info");

                        recognitionCount = 0;
                        needsCoverLookup = false;

                        downloadBookPackage(isbnStr, zip, cover, info);
                        if (debugMode)
                            runOnUiThread(() -> showCoverIsbn(isbnStr));
                    }

                }
                // Also runs when the code is non-zero and the name is empty.
                if(isbnStr.isEmpty()) {
                    String lostName = js.getString("lostName");
                    if (!lostName.isEmpty()) {
                        // E.g. the same unmatched name three times in a row gives lostBookCount 3;
                        // a different name restarts the count at 1.
                        if (lostName.equals(lostBookName)) {
                            lostBookCount = lostBookCount + 1;
                        } else {
                            lostBookName = lostName;
                            lostBookCount = 1;
                        }
                        status[0] = "未匹配:" + lostName + " 匹配：" + matchNum + elapsedTimeStr;

                    } else {
                        status[0] = "未匹配:" + isbnStr + " 匹配：" + matchNum + elapsedTimeStr;
                    }
                }
            }
            else {
                status[0] = "Api失败 " + response.code() + elapsedTimeStr;
            }
            response.close();
            // A new client is built for each call, so its threads and pooled connections are
            // released here.
            httpClient.dispatcher().executorService().shutdown();
            httpClient.connectionPool().evictAll();
        } catch (Exception ex) {
            ex.printStackTrace();
            status[0] = "出错 " + ex.getMessage();
        }
    }

    private void showLookupResult(String[] status) {
        statusText.setText(status[0]);
    }

    private void showUnrecognizedPage() {
        resultText.setText("书页: 未识别书页 (" + recognitionCount + ")");
    }

    private void showLocalCoverMatch(int matchNum) {
        statusText.setText("本地识别封面: 同书匹配成功 " + matchNum + "/" + coverMatchThreshold + " (" + recognitionCount + ")");
    }

    private void showPageMatch(String status) {
        resultText.setText(status + " (" + recognitionCount + ")");
    }

    private void showPageStatus(String status) {
        resultText.setText(status + " (" + recognitionCount + ")");
    }

    /**
     * Only one book download runs at a time: downloading stays true until isBookModelReady
     * succeeds, the zip download or unzip fails, or the info is empty or an early error occurs. It
     * refreshes the local info file, and when its "ver" differs from the server's or no info file
     * existed it deletes the whole book folder first. It then shows or downloads the cover and,
     * unless the model is already on disk, plays the downloading prompt and fetches the zip.
     */
    public  void downloadBookPackage(String book, String remoteZip, String remoteCover, String remoteInfo) {
        if (downloading) {
            return;
        }
        downloading = true;

        try {
            // The info field passes through InfoUtils.getInfo; an empty result aborts before
            // anything is deleted.
            remoteInfo = InfoUtils.getInfo(remoteInfo);
            if (remoteInfo.isEmpty()) {
                downloading = false;
                return;
            }

            String localInfoPath = Constants.rootPath + book + "/S_" + book + ".json";
            File localInfoFile = new File(localInfoPath);
            if (localInfoFile.exists()) {
                JSONObject remoteInfoObj = new JSONObject (remoteInfo);
                String remoteVer =  remoteInfoObj.getString("ver");

                try (BufferedReader reader = new BufferedReader(new FileReader(localInfoFile))) {
                    StringBuilder jsonString = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        jsonString.append(line);
                    }

                    JSONObject localInfo = new JSONObject (jsonString.toString());
                    String localVer =  localInfo.getString("ver");
                    // Default page threshold for recognizePage, 20 when the info file has no
                    // matchNum; it is read from the local file before that file is overwritten.
                    pageMatchThreshold = localInfo.optInt("matchNum");
                    if (pageMatchThreshold == 0) {
                        pageMatchThreshold = 20;
                    }

                    // A version change discards every local file of the book, so model, audio and
                    // cover are downloaded again.
                    if (!localVer.equals(remoteVer)) {
                        String basePath = Constants.rootPath + book + "/";
                        FileUtils.deleteDir(new File(basePath));
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Without a local info file any existing folder contents are deleted before the
                // fresh download.
                String basePath = Constants.rootPath + book + "/";
                FileUtils.deleteDir(new File(basePath));
            }

            File dirDest   = localInfoFile.getParentFile();
            if (!dirDest.exists()) {
                dirDest.mkdirs();
            }

            // Written before the downloads, so the next match compares against this version even
            // if a download fails.
            try (FileWriter writer = new FileWriter(localInfoPath)) {
                writer.write(remoteInfo);
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The cover is downloaded only when jpg/<book>.jpg is absent; showCoverImage displays
            // it once it exists.
            if (!showCoverImage(book)) {
                String fileName = book + "/" + getFileNameFromUrl(remoteCover);
                if (!pendingDownloads.containsKey(fileName)) {
                    new DownloadTask().execute(remoteCover, book, "jpg");
                }
            }

            // When the model is already on disk, isBookModelReady also switches bookId and clears
            // downloading.
            if (!isBookModelReady(book)) {
                playLocalAudioOnUi(R.raw.downloading);

                String fileName = book + "/" + getFileNameFromUrl(remoteZip);
                // If this zip is already downloading, downloading stays set and that task's
                // onPostExecute ends the cycle.
                if (!pendingDownloads.containsKey(fileName)) {
                    new DownloadTask().execute(remoteZip, book, "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            downloading = false;
        }
    }

    /**
     * Crops frameMat to the band, converts it to gray and scales it to 500 rows for page matching,
     * e.g. a 384-row band is enlarged by about 1.30. Returns null without a band or when OpenCV
     * throws.
     */
    public  Mat captureFrameForPage() {
        Rect roi = getRoi();
        if (roi == null) {
            return null;
        }
        try {
            Mat data = new Mat(frameMat, roi);
            Imgproc.cvtColor(data, data, Imgproc.COLOR_BGR2GRAY);

            double scale = 500 * 1.0 / data.rows();
            Imgproc.resize(data, data, new Size(), scale, scale, Imgproc.INTER_LINEAR);


            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same crop scaled to 224 rows for cover checks, e.g. a 480x384 band becomes 280x224; these
     * frames feed isStillFrame and the remote lookup.
     */
    public  Mat captureFrameForCover() {
        Rect roi = getRoi();
        if (roi == null) {
            return null;
        }
        try {
            Mat data = new Mat(frameMat, roi);
            Imgproc.cvtColor(data, data, Imgproc.COLOR_BGR2GRAY);

            double scale = 224 * 1.0 / data.rows();
            Imgproc.resize(data, data, new Size(), scale, scale, Imgproc.INTER_LINEAR);

            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns false when jpg/<book>.jpg is absent; otherwise it posts showBookCover to the UI
     * thread and returns true.
     */
    private boolean showCoverImage(String bookId) {
        String basePath = Constants.rootPath + bookId + "/";
        String path =   basePath + "jpg/" + bookId +".jpg";

        if (!new File(path).exists()) {
            return false;
        }

        runOnUiThread(() -> showBookCover(path));
        return true;
    }

    /**
     * Callable from worker threads; the player is replaced on the UI thread.
     */
    public void playLocalAudioOnUi(int resSound) {
        runOnUiThread(() -> playLocalAudio(resSound));
    }

    /**
     * Default minimum match count for a page; downloadBookPackage overwrites it from the book's
     * info file.
     */
    int pageMatchThreshold = 15;
    /**
     * Cover score at or above which a frame recognized as page "1" counts as the loaded book's
     * cover rather than a page.
     */
    int coverMatchThreshold = 50;
    /**
     * Per-page thresholds from matchs.json keyed by page name; null when the loaded book has no
     * such file.
     */
    JSONObject matchConfig = null;


    /**
     * Replaces mainPlayer with a player for the resource, which stops any page audio, and clears
     * trackingEnabled until the next page starts playing.
     */
    private void playLocalAudio(int resSound) {
        try {
            mainPlayer.reset();
            mainPlayer.release();
            mainPlayer = null;
            mainPlayer = MediaPlayer.create(this, resSound);
            trackingEnabled = false;
            mainPlayer.start();
        } catch (Exception ex) {
            Log.e("book-reader", "播放本地音频出错", ex);
        }
    }

    /**
     * Effect sounds use soundPlayer, so they play alongside page audio; the player is recreated
     * for each sound.
     */
    private void playFinishSound() {
        try {
            soundPlayer.reset();
            soundPlayer.release();
            soundPlayer = null;
            soundPlayer = MediaPlayer.create(this, R.raw.sound_end);
            soundPlayer.start();
        } catch (Exception ex) {
            Log.e("book-reader", "播放本地音频出错", ex);
        }
    }


    /**
     * Asks the tracker for a page result and a cover score and joins them with ";", giving text
     * such as "12,18;7". If the score reaches coverMatchThreshold and the page is "1", the frame
     * counts as the cover and "" is returned. Otherwise the page is accepted when its matches
     * reach the threshold, and a newly seen page starts its audio. Returns the accepted page name,
     * or "".
     */
    private String recognizePage(Mat image) {
        String[] status = {""};
        try {
            long startTime = System.currentTimeMillis();
            String recognized = tracker.recognizeBookPage(image) + ";" + tracker.recognizeBookCover(image);
            long elapsed = System.currentTimeMillis() - startTime;

            Log.i("testResult", recognized);

            if (recognized.isEmpty()) {
                if (debugMode)
                    runOnUiThread(() -> showUnrecognizedPage());
                return "";
            }

            String[] parts = recognized.split(";");
            int coverScore = Integer.parseInt(parts[parts.length - 1]);
            if (coverScore >= coverMatchThreshold && parts[0].startsWith("1,")) {
                if (debugMode)
                    runOnUiThread(() -> showLocalCoverMatch(coverScore));

                // A cover seen after a page was recognized replays the intro sounds and page 1
                // audio, then waits for the next page.
                if (needsCoverLookup) {
                    needsCoverLookup = false;
                    startBookLoading(bookId, false);
                }
                return "";
            }
            // Expects "<page>,<matches>"; a malformed result throws and is reported as a
            // recognition error.
            String[] pageParts = parts[0].split(",");
            int matchNum = Integer.parseInt(pageParts[1]);

            int configMatchNum =pageMatchThreshold;

            // E.g. the default 15 becomes 30 while a blank first page plays; a positive value for
            // the page in matchs.json, e.g. 25, replaces either.
            if (blankPage) {
                configMatchNum = pageMatchThreshold * 2;
            }
            if (matchConfig != null) {
                int pageMatchNum = matchConfig.optInt(pageParts[0]);
                if (pageMatchNum > 0) {
                    configMatchNum = pageMatchNum;
                }
            }


            // With "12,18;7" and threshold 15, page 12 is accepted; with threshold 25 it is
            // discarded.
            if (matchNum >= configMatchNum) {
                status[0] = pageParts[0];
                // The same page again does not restart its audio; a new page raises
                // needsCoverLookup and resets the count.
                if (!currentPage.equals(status[0])) {
                    needsCoverLookup = true;
                    recognitionCount = 0;

                    loadPageAudio(bookId, status[0]);
                }

                if (debugMode) {
                        String pageInfo = "书页: 第" + status[0] + "页,"
                                + "匹配:" + matchNum + "/" + configMatchNum
                                + " 成功 用时:" + elapsed + "ms 封面:" + coverScore
                                + "/" + coverMatchThreshold;
                        runOnUiThread(() -> showPageMatch(pageInfo));
                    }
                return status[0];
            } else {
                status[0] = "";
                String msg = "书页: 第"+ pageParts[0] + "页,匹配:" + matchNum + "/" + configMatchNum + " 丢弃";
                if (debugMode) runOnUiThread(() -> showPageStatus(msg));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (debugMode)
                runOnUiThread(() -> showPageStatus("书页: 识别出错" + ex.getMessage()));
        }
        return status[0];
    }


    /**
     * Downloads and unzipping report from background threads, so the update is posted to the UI
     * thread.
     */
    private void updateDownloadProgress(int progress) {
        runOnUiThread(() -> setLoadingProgress(progress));
    }

    /**
     * Recognition sound on soundPlayer, the first sound startBookLoading queues.
     */
    private void playStartSound() {
        try {
            soundPlayer.reset();
            soundPlayer.release();
            soundPlayer = null;
            soundPlayer = MediaPlayer.create(this, R.raw.recognize);
            soundPlayer.start();
        } catch (Exception ex) {
            Log.e("book-reader", "播放本地音频出错", ex);
        }
    }

    /**
     * Extracts into destDir, turning backslashes into slashes and skipping entries that
     * FdActivity.isInsideFolder rejects. MP3 entries are written to "<name>.temp" and passed
     * through tracker.encode into the final name, the form playAudioFile later decodes. Progress
     * advances one point per file from 81 up to 99. Any failure clears downloading and is rethrown
     * as an IOException.
     */
    private void unzipBook(String zipPath, String destDir) throws IOException {


        File destDirFile = new File(destDir);
        if (!destDirFile.exists()) {
            destDirFile.mkdirs();
        }
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)))) {
            ZipEntry zipEntry;
            int progress = 80;
            while ((zipEntry = zis.getNextEntry()) != null) {
                String newName = zipEntry.getName().replace("\\", "/");

                File outputFile = new File(destDirFile, newName);
                if (!FdActivity.isInsideFolder(destDirFile, outputFile)) {
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    outputFile.mkdirs();
                } else {
                    File parent = outputFile.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }

                    boolean useTempFile = newName.toLowerCase().endsWith(".mp3");
                    if (useTempFile) {
                        newName = newName + ".temp";
                    }
                    File tempFile = new File(destDirFile, newName);
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFile))) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = zis.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                        }
                        bos.flush();
                    } catch (Exception ex) {
                        // A write error on one file is only logged and extraction goes on with the
                        // next entry.
                        ex.printStackTrace();
                    }
                    if (useTempFile) {
                        tracker.encode(tempFile.getAbsolutePath(), outputFile.getAbsolutePath());
                        tempFile.delete();
                    }

                    if (progress < 99) {
                        updateDownloadProgress(++progress);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            downloading = false;
            throw new IOException(ex);
        }
    }

    class DownloadTask extends AsyncTask<String, Void, Boolean> {
        private String cacheKey = "";
        private String filePath = "";
        private String bookDir = "";
        private String book = "";

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                String remoteFile = args[0];
                book = args[1];

                String type = args[2];

                String remoteFileName = getFileNameFromUrl(remoteFile);
                boolean isZip = remoteFileName.toLowerCase().endsWith(".zip");

                cacheKey =book + "/" + remoteFileName;
                // Registered while running so downloadBookPackage does not start the same file
                // twice.
                pendingDownloads.put(cacheKey, this);

                Request.Builder builder = new Request.Builder()
                        .url(remoteFile);

                Response response = new OkHttpClient()
                        .newCall(builder.build())
                        .execute();

                if (!response.isSuccessful()) {
                    return false;
                }

                long fileLength = response.body().contentLength();

                Tools.ensureFile(Constants.rootPath);
                bookDir = Constants.rootPath + book + "/";
                Tools.ensureFile(bookDir);
                if (!(type == null || type.equals(""))) {
                    bookDir += type + "/";
                    Tools.ensureFile(bookDir);
                }

                InputStream input = response.body().byteStream();
                filePath = bookDir + getFileNameFromUrl(remoteFileName);
                OutputStream output = new FileOutputStream(filePath + ".temp");
                long total = 0;
                byte[] buffer = new byte[4096];
                int count;

                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    output.write(buffer, 0, count);

                    if (isZip) {
                        // Only the zip reports progress, scaled to 0–80, e.g. 5 MB of 10 MB gives
                        // 40; unzipping fills the rest.
                        int progress = (int) (total * 1f / fileLength * 80);
                        updateDownloadProgress(progress);
                    }
                }

                input.close();
                output.close();
                return true;

            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * On failure a zip download clears downloading so a later cover match can retry, and a
         * toast names the file. On success the temp file replaces the final one; a cover is shown
         * at once, and a zip is unzipped on a new thread, deleted and checked with
         * isBookModelReady, after which progress 100 hides the overlay.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            if (pendingDownloads.containsKey(cacheKey)) {
                pendingDownloads.remove(cacheKey);
            }
            String cacheKeyLower = cacheKey.toLowerCase();
            if (!success) {
                if (cacheKeyLower.endsWith(".zip")) {
                    downloading = false;
                }
                Toast.makeText(getApplication(), "下载失败:" + cacheKey, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                String tempFilePath = filePath + ".temp";
                File tempFile = new File(tempFilePath);
                File destFile = new File(filePath);
                if (destFile.exists()) {
                    destFile.delete();
                }
                tempFile.renameTo(destFile);
                if (cacheKeyLower.endsWith(".jpg")) {
                    showCoverImage(book);
                }
                else if (cacheKeyLower.endsWith(".zip")) {
                    new Thread(() -> {
                        try {
                            unzipBook(filePath, bookDir);
                            new File(filePath).delete();
                            // A model still incomplete after unzipping ends this download cycle so
                            // later matches can start a new one.
                            if (!isBookModelReady(book)) {
                                downloading = false;
                            }
                            updateDownloadProgress(100);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }).start();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                if (cacheKeyLower.endsWith(".zip")) {
                    downloading = false;
                }
            }
        }
    }

    /**
     * Counts failed checks: the first retries after 4 s, the second checks again at once, and from
     * the third on it plays the timeout prompt and retries every 15 s. Because the second check
     * calls itself, a device still offline reaches the third branch straight away.
     */
    public void checkNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if (!connected) {
            ++networkRetryCount;
            if (networkRetryCount == 1) {
                new Handler().postDelayed(() -> retryNetworkCheckShort(), 4000);
            } else if (networkRetryCount == 2) {
                checkNetworkConnection();
            } else {
                playLocalAudioOnUi(R.raw.timeout);
                new Handler().postDelayed(() -> retryNetworkCheckLong(), 15000);
            }
        } else {
            // After three or more failed checks the cover search restarts and the current page is
            // forgotten; unless a page had been recognized, the book is dropped too and the ready
            // prompt plays.
            if (networkRetryCount > 2) {
                coverSearchCount = 0;
                currentPage ="";
                if (!needsCoverLookup) {
                    bookId = "";
                    playLocalAudioOnUi(R.raw.good);
                }
            }
            networkRetryCount = 0;
        }
    }

    /**
     * While dimmed, the disc and controls are hidden; otherwise they are shown only once a book is
     * set, and an empty bookId leaves them as they are.
     */
    private void updateControlsVisibility() {
        if (screenDimmed) {
            discView.setVisibility(View.GONE);
            controlLayout.setVisibility(View.GONE);
            return;
        }

        if (bookId.isEmpty()) {
            return;
        }

        discView.setVisibility(View.VISIBLE);
        controlLayout.setVisibility(View.VISIBLE);
    }

}
