/*
 * Runs the screen where the user decorates a tree with stickers, picks a brush colour, saves the
 * picture to the device gallery and shares it, with interstitial ads shown at intervals. onCreate
 * loads an ad, inflates the layout, scales the toolbar icons into static bitmaps, publishes the
 * activity, tree view and share button through thread-local holders, and starts a 500 ms timer.
 * Sharing runs shareImage, then saveImageToGallery, then captureTreeBitmap, which draws the tree's
 * items into a bitmap that is compressed to JPEG. The chooser's result returns through
 * onActivityResult. Leaving goes from the back key to the exit dialog to exitActivity, which
 * releases bitmaps and stops the timer before finishing.
 */
package bradezo.snowman.dress;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import util.DisplayHelper;
import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Most state here is static, so it belongs to the class rather than to one instance; onCreate
 * resets brushColor and highlightColor on each launch.
 */
public class MainTree extends Activity {
    /**
     * The three holders are ThreadLocal, so get returns a value only on the thread that set it;
     * onCreate and initViews set them on the UI thread, which is also where captureTreeBitmap runs
     * when reached from the share button.
     */
    public static final ThreadLocal activityHolder = new ThreadLocal();
    public static final ThreadLocal treeViewHolder = new ThreadLocal();
    public static final ThreadLocal shareButtonHolder = new ThreadLocal();
    public static int iconSize = 64;
    /**
     * finishRunnable finishes the activity only when this equals 2 and then resets it to 0; any
     * other value leaves the activity running.
     */
    public static int exitState;
    /**
     * Holds the elapsedRealtime of the last ad attempt. Starting at 0 means the two-minute test in
     * maybeShowInterstitial passes on the first call once the device has been up for over two
     * minutes.
     */
    public static long lastAdShownTime;
    public static boolean closing = false;
    public static int brushColor;
    /**
     * Subtracted from the capture height in captureTreeBitmap; setupLayout sets it to 0.
     */
    public static int toolbarOffset;
    /**
     * Replaced by each captureTreeBitmap call and then compressed by saveImageToGallery.
     */
    static Bitmap snapshotBitmap;
    public static int highlightColor;
    public static Bitmap resizeIcon;
    public static Bitmap rotateLeftIcon;
    public static Bitmap rotateRightIcon;
    public static Bitmap bringToFrontIcon;
    public static Bitmap flipIcon;
    public static Bitmap trashIcon;
    public static DisplayMetrics displayMetrics;
    public static String imageFilePath;
    static int scrollViewHeight;
    public View backColorView;
    public Button shareButton;
    public AdView adView;
    TreeView treeView;
    Configuration configuration;
    TimerTask refreshTask;
    Date lastCheckDate;
    /**
     * The MediaStore entry created by the last save; on Android Q and later this is the URI that
     * is shared.
     */
    Uri savedImageUri = null;
    /**
     * Blocks repeat shares while a chooser is open; it is cleared in onActivityResult and
     * onResume.
     */
    boolean shareInProgress = false;
    private Timer refreshTimer;

    /**
     * Runs on the Timer's background thread every 500 ms and only hands work to the UI thread.
     */
    static void tickTimer(MainTree activity) {
        activity.postExitCheck();
    }

    // Renders the tree into a bitmap the size of the screen minus the share button and toolbar.
    static void captureTreeBitmap() {
        ViewGroup.LayoutParams p = ((Button) shareButtonHolder.get()).getLayoutParams();
        int widthPx = displayMetrics.widthPixels;
        // Example: on a screen 1920 px tall with a 150 px share button and an offset of 0, the
        // bitmap is 1770 px tall and spans the full width.
        int heightPx = displayMetrics.heightPixels - p.height - toolbarOffset;
        snapshotBitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(snapshotBitmap);
        ((TreeView) treeViewHolder.get()).drawItems(canvas, false);
    }

    /**
     * Must run after the requestWindowFeature calls in onCreate, because Android rejects window
     * features requested after the content view is set.
     */
    private void setupLayout() {
        toolbarOffset = 0;

        setContentView(R.layout.tree_layout);
    }

    private void maybeShowInterstitial() {
        lastCheckDate = Calendar.getInstance().getTime();
        // Recomputed on every call: ads are allowed once at least Start.adIntervalMs ms separate
        // now from Start.lastAdTime, measured in either direction because of abs.
        Start.adsEnabled = Math.abs(lastCheckDate.getTime() - Start.lastAdTime) >= Start.adIntervalMs;
        if (Start.adsEnabled) {
            Start.adShowCount--;
            // An ad is attempted on every third allowed call, or sooner if two minutes have passed
            // since the last attempt. Example: with the count at 3, calls within two minutes drop
            // it to 2, then 1, then 0, and the third call shows the ad.
            if (Start.adShowCount == 0 || (SystemClock.elapsedRealtime() - lastAdShownTime) >= 120000) {
                lastAdShownTime = SystemClock.elapsedRealtime();
                Start.adShowCount = 3;
                // Null means no ad has loaded or the last one was consumed; the count and time
                // were already reset, so a missing ad still starts a new cycle.
                if (Start.interstitialAd != null) {
                    Start.interstitialAd.show(this);
                } else {
                    Log.i("ADMOB::", "Interstitial Ad did not load");
                }
            }
        }
    }

    private void postExitCheck() {
        // The timer thread must not touch the activity directly, so the finish check is posted to
        // the main thread.
        runOnUiThread(finishRunnable);
    }

    private void initViews() {
        setupLayout();
        treeView = findViewById(R.id.puzzle);
        HorizontalScrollView v = this.findViewById(R.id.horizontalScrollView1);
        ViewGroup.LayoutParams plp = v.getLayoutParams();
        // The icon size comes from the scroll view's layout height in pixels. Example: at 64 px
        // the resize icon is scaled to 32x32 and the others to 64x64.
        iconSize = scrollViewHeight = plp.height;
        backColorView = this.findViewById(R.id.backColor);
        shareButton = this.findViewById(R.id.share);
        // captureTreeBitmap reads the share button's height through this holder, so it must be set
        // before any save.
        this.setShareButtonHolder(shareButton);
        Bitmap sourceBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.resize);
        resizeIcon = Bitmap.createScaledBitmap(sourceBitmap, iconSize / 2, iconSize / 2, true);
        sourceBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.rotatel);
        rotateLeftIcon = Bitmap.createScaledBitmap(sourceBitmap, iconSize, iconSize, true);
        sourceBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.rotater);
        rotateRightIcon = Bitmap.createScaledBitmap(sourceBitmap, iconSize, iconSize, true);
        sourceBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.bring_to_front);
        bringToFrontIcon = Bitmap.createScaledBitmap(sourceBitmap, iconSize, iconSize, true);
        sourceBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.flip);
        flipIcon = Bitmap.createScaledBitmap(sourceBitmap, iconSize, iconSize, true);
        sourceBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.trash);
        trashIcon = Bitmap.createScaledBitmap(sourceBitmap, iconSize, iconSize, true);

        backColorView.setOnClickListener(view -> openColorPicker());

        shareButton.setOnClickListener(view -> shareImage());
    }

    public void shareImage() {
        // Taps within 1000 ms of the previous tap are ignored. The timestamp is updated before the
        // in-progress check, so every accepted tap restarts the window.
        if ((SystemClock.elapsedRealtime() - lastShareTime) < 1000)
            return;
        lastShareTime = SystemClock.elapsedRealtime();
        // Set only in the pre-Q branch below.
        if (shareInProgress) {
            return;
        }
        // With no items nothing is saved, so nothing is shared.
        if (treeView.items.isEmpty()) {
            return;
        }
        // Writes the JPEG and sets savedImageUri, which the Q-and-later branch shares.
        saveImageToGallery("ChristmasTree");
        File imageFile;
        Uri imageUri;
        Intent shareIntent;
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpg");

        // On Q and later the MediaStore URI is shared with a read grant. Earlier versions build a
        // content URI from imageFilePath through FileProvider, whose authority must match a
        // provider declared for the app, or getUriForFile throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, savedImageUri);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            imageFile = new File(imageFilePath);
            imageUri = FileProvider.getUriForFile(this, "androidx.multidex.provider", imageFile);
            shareInProgress = true;
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpg");

            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }
        // The chooser's result returns to onActivityResult with activityRequestCode, which clears
        // shareInProgress.
        startActivityForResult(Intent.createChooser(shareIntent, ""), activityRequestCode);
    }

    // Finishes the activity once exitState has been set to 2.
    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            if (exitState != 2) {
                return;
            }
            // Reset before finishing, so later timer ticks do nothing.
            exitState = 0;
            MainTree.this.finish();
        }
    };

    /**
     * Yes calls exitActivity; No only dismisses the dialog.
     */
    public void showExitDialog() {
        // Prepare and show alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(MainTree.this);

        builder.setMessage(getString(R.string.exit_msg));
        builder.setPositiveButton(getString(R.string.yes_msg), (dialogInterface, i) -> exitActivity());
        builder.setNegativeButton(getString(R.string.no_msg), (dialogInterface, i) -> {
            // dismiss dialog
        });
        // Create Alert using Builder
        AlertDialog alert = builder.create();
        // and show it
        alert.show();
    }

    /**
     * Measured in elapsedRealtime milliseconds; starting at 0 lets the first tap through.
     */
    private long lastShareTime = 0;
    /**
     * Used as a case label in onActivityResult, which requires a constant expression, so it must
     * stay final with a constant initializer.
     */
    private final int activityRequestCode =1;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so the activity only closes through the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void saveImageToGallery(String outputPrefix) {
        // An empty tree produces no gallery entry and leaves savedImageUri unchanged.
        if (treeView.items.isEmpty()) {
            return;
        }
        OutputStream fos;
        try {
            // The name is the prefix followed by the current time in milliseconds, for example
            // "ChristmasTree" plus the millis plus ".jpg".
            String title = outputPrefix + System.currentTimeMillis() + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // RELATIVE_PATH places the file under Pictures; MediaStore accepts this column from
            // Android Q onward.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            savedImageUri =
                    this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // requireNonNull turns a null URI or stream into a NullPointerException, which the
            // IOException catch does not handle.
            fos = this.getContentResolver().openOutputStream(Objects.requireNonNull(savedImageUri));
            captureTreeBitmap();
            // The bitmap is captured only after the entry exists and is written at JPEG quality
            // 100.
            snapshotBitmap.compress(Bitmap.CompressFormat.JPEG, 100, Objects.requireNonNull(fos));
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void openColorPicker() {
        // The dialog opens at the current brushColor.
        AmbilWarnaDialog colorPickerDialog = new AmbilWarnaDialog(this, brushColor,
                new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                    }

                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        // Only OK changes the colour and redraws the tree; cancel leaves it
                        // unchanged.
                        brushColor = color;
                        treeView.invalidate();
                    }
                });
        colorPickerDialog.show();
    }

    /**
     * Loads asynchronously and stores the result in Start.interstitialAd, where
     * maybeShowInterstitial looks for it.
     */
    public void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, Start.adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        Start.interstitialAd = interstitialAd;
                        Log.i("ADMOB::", "Interstitial Ad Loaded");
                        interstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed;
                                        // the shown ad is dropped and a new one is loaded.
                                        Start.interstitialAd = null;
                                        Log.d("TAG", "The interstitial ad was dismissed.");
                                        // Each dismissed ad triggers the next load, so one ad is
                                        // kept ready after the first success.
                                        loadInterstitialAd();
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        Start.interstitialAd = null;
                                        Log.d("TAG", "The interstitial ad failed to show.");
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                        Log.d("TAG", "The interstitial ad was shown.");
                                    }
                                });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("ADMOB::", loadAdError.getMessage());
                        // A failed load leaves no ad, and maybeShowInterstitial then only logs.
                        Start.interstitialAd = null;
                        String error = String.format("domain: %s, code: %d, message: %s",
                                loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                        Log.d("TAG",
                                "The interstitial ad failed to load with error:" + error);
                    }
                });
    }

    public void exitActivity() {
        // Set before teardown and never reset in this class.
        closing = true;
        if (treeView != null) {
            treeView.releaseBitmap();
            treeView = null;
        }
        // The ad is attempted while the activity is still alive, before finish.
        maybeShowInterstitial();
        refreshTimer.cancel();
        // Nulled here, which is why onDestroy checks for null before cancelling.
        refreshTimer = null;
        refreshTask.cancel();
        refreshTask = null;
        resizeIcon = null;
        rotateLeftIcon = null;
        rotateRightIcon = null;
        bringToFrontIcon = null;
        trashIcon = null;
        backColorView = null;
        shareButton = null;
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case activityRequestCode:
                // The share chooser returned, so sharing may start again and an ad may follow.
                shareInProgress = false;
                maybeShowInterstitial();
                break;
            // Request code 2 only redraws the tree.
            case 2:
                treeView.invalidate();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only defers to the superclass; the activity itself does nothing on a configuration
        // change.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Portrait is fixed in both sensor directions, so the screen height used by
        // captureTreeBitmap keeps to the long side.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        brushColor = Color.BLACK;
        highlightColor = Color.RED;
        configuration = this.getResources().getConfiguration();

        System.gc();
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // displayMetrics must be set before any capture, since captureTreeBitmap sizes its bitmap
        // from it.
        displayMetrics = DisplayHelper.getDisplayMetrics(this.getWindowManager());
        Start.currentPart = Start.ClothingPart.eyes;
        // The load is asynchronous, so views are built without waiting for the ad.
        loadInterstitialAd();
        initViews();

        refreshTimer = new Timer();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                MainTree.tickTimer(MainTree.this);
            }
        };
        // Runs the first tick at once and then every 500 ms until exitActivity or onDestroy
        // cancels the timer.
        refreshTimer.schedule(refreshTask, 0, 500);
        try {
            setTreeViewHolder(treeView);
            setActivityHolder(this);
            // resetItems runs after the holders are set. On OutOfMemoryError it is retried once
            // after a collection hint; a second failure propagates.
            treeView.resetItems();
        } catch (OutOfMemoryError e) {
            System.gc();
            treeView.resetItems();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the banner if one is attached and stops the timer if exitActivity has not
        // already done so.
        if (adView != null) {
            adView.destroy();
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Cleared on return so that a chooser closed without a result does not block later shares.
        shareInProgress = false;
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Maps buttons tree1 through tree27 to sticker indices 0 through 26; an unmatched view id does
     * nothing.
     */
    public void onTreePartClick(View v) {
        switch (v.getId()) {
            case R.id.tree1:
                treeView.addSticker(0);
                break;
            case R.id.tree2:
                treeView.addSticker(1);
                break;
            case R.id.tree3:
                treeView.addSticker(2);
                break;
            case R.id.tree4:
                treeView.addSticker(3);
                break;
            case R.id.tree5:
                treeView.addSticker(4);
                break;
            case R.id.tree6:
                treeView.addSticker(5);
                break;
            case R.id.tree7:
                treeView.addSticker(6);
                break;
            case R.id.tree8:
                treeView.addSticker(7);
                break;
            case R.id.tree9:
                treeView.addSticker(8);
                break;
            case R.id.tree10:
                treeView.addSticker(9);
                break;
            case R.id.tree11:
                treeView.addSticker(10);
                break;
            case R.id.tree12:
                treeView.addSticker(11);
                break;
            case R.id.tree13:
                treeView.addSticker(12);
                break;
            case R.id.tree14:
                treeView.addSticker(13);
                break;
            case R.id.tree15:
                treeView.addSticker(14);
                break;
            case R.id.tree16:
                treeView.addSticker(15);
                break;
            case R.id.tree17:
                treeView.addSticker(16);
                break;
            case R.id.tree18:
                treeView.addSticker(17);
                break;
            case R.id.tree19:
                treeView.addSticker(18);
                break;
            case R.id.tree20:
                treeView.addSticker(19);
                break;
            case R.id.tree21:
                treeView.addSticker(20);
                break;
            case R.id.tree22:
                treeView.addSticker(21);
                break;
            case R.id.tree23:
                treeView.addSticker(22);
                break;
            case R.id.tree24:
                treeView.addSticker(23);
                break;
            case R.id.tree25:
                treeView.addSticker(24);
                break;
            case R.id.tree26:
                treeView.addSticker(25);
                break;
            case R.id.tree27:
                treeView.addSticker(26);
                break;
        }
    }

    /**
     * Stores the activity for the current thread only.
     */
    public void setActivityHolder(Activity value) {
        activityHolder.set(value);
    }

    /**
     * Read by captureTreeBitmap to find the share button's height.
     */
    public void setShareButtonHolder(Button value) {
        shareButtonHolder.set(value);
    }

    /**
     * Read by captureTreeBitmap to draw the items.
     */
    public void setTreeViewHolder(TreeView value) {
        treeViewHolder.set(value);
    }
}
