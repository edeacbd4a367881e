/*
 * Hosts the screen where a figure is dressed by picking clothing parts, recolouring the background
 * and saving or sharing the result as a JPEG. Each part button stores the chosen part in the
 * static Start.currentPart and opens the choose_book activity. saveImage renders the view's items
 * into an off-screen bitmap through captureCanvas, which reaches the view and body button through
 * static ThreadLocal holders set on the UI thread. Interstitial ads are loaded into
 * Start.interstitialAd and shown by showAdIfReady, which is gated by a shared time interval, a
 * countdown and a two-minute timer. A 500 ms Timer keeps checking exitState and finishes the
 * activity on the UI thread when it reaches 2.
 */
package bradezo.snowman.dress;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import util.DisplayHelper;
import yuku.ambilwarna.AmbilWarnaDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class MainSanta extends Activity {
    /**
     * ThreadLocal values are visible only to the thread that set them, so captureCanvas finds
     * these only when it runs on the same thread as onCreate and bindButtons, which is the UI
     * thread.
     */
    public static final ThreadLocal activityHolder = new ThreadLocal();
    public static final ThreadLocal santaViewHolder = new ThreadLocal();
    public static final ThreadLocal buttonHolder = new ThreadLocal();
    /**
     * Set to true by cleanupAndFinish just before the activity finishes.
     */
    public static boolean exiting = false;

    /**
     * Taken from the scroll view's layout height and reused as the icon size. The layout must
     * therefore give that view a fixed pixel height, because the value is passed straight to
     * createScaledBitmap.
     */
    static int baseSize;
    static Bitmap canvasBitmap;
    private final int baseFlag = 1;
    TextPaint textPaint;
    private Timer timer;
    public AdView adView;
    HorizontalScrollView scrollView;
    public static int paintColor;
    public static int accentColor;
    public static String imagePath;

    public static Bitmap resizeIcon;
    public static Bitmap rotateLeftIcon;
    public static Bitmap rotateRightIcon;
    public static Bitmap frontIcon;
    public static Bitmap flipIcon;
    public static Bitmap trashIcon;
    public static int iconSize = 64;
    public static DisplayMetrics displayMetrics;
    /**
     * Polled by finishRunnable, which finishes the activity only when this equals 2 and then
     * resets it to 0.
     */
    public static int exitState;
    public static int offsetY;
    /**
     * Uptime in milliseconds at the last ad attempt in showAdIfReady, used for its 120 s gate. It
     * is separate from Start.lastAdTime, which drives the wall-clock gate.
     */
    public static long lastAdTime;


    private Button eyesButton;
    private Button hatButton;
    private Button lipsButton;
    public Button bodyButton;
    public Button noseButton;
    public Button beardButton;
    public Button shareButton;

    public View backColorView;
    public SantaView santaView;

    Configuration configuration;
    Date currentDate;
    TimerTask refreshTask;

    private long lastClickTime = 0;

    /**
     * Set by saveImage to the MediaStore row of the last written image; shareImage sends it on API
     * 29 and later.
     */
    Uri imageUri = null;
    boolean sharePressed = false;

    /**
     * setupLayout must run first because every findViewById here depends on the inflated layout.
     * Icon size follows the scroll bar height. For example, at 96 px the resize icon is scaled to
     * 48×48 and the other five icons to 96×96.
     */
    private void initViews() {
        setupLayout();
        santaView = findViewById(R.id.puzzle);

        scrollView = findViewById(R.id.horizontalScrollView1);
        ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        baseSize = params.height;
        iconSize = baseSize;
        bindButtons();
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.resize);
        resizeIcon = Bitmap.createScaledBitmap(icon, iconSize / 2, iconSize / 2, true);

        icon = BitmapFactory.decodeResource(getResources(), R.drawable.rotatel);
        rotateLeftIcon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, true);

        icon = BitmapFactory.decodeResource(getResources(), R.drawable.rotater);
        rotateRightIcon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, true);

        icon = BitmapFactory.decodeResource(getResources(), R.drawable.bring_to_front);
        frontIcon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, true);
        icon = BitmapFactory.decodeResource(getResources(), R.drawable.flip);
        flipIcon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, true);
        icon = BitmapFactory.decodeResource(getResources(), R.drawable.trash);
        trashIcon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, true);
    }

    /**
     * Runs on the Timer's background thread every 500 ms, so it only posts work to the UI thread
     * and touches no views itself.
     */
    static void onTimerTick(MainSanta activity) {
        activity.scheduleFinish();
    }

    /**
     * The bitmap is the full screen width and the screen height minus the body button's height and
     * offsetY. For example, with a 1080×1920 screen, a 160 px button and offsetY 0, it is
     * 1080×1760. Both holders are read through requireNonNull, so a call from a thread that never
     * set them throws a NullPointerException.
     */
    static void captureCanvas() {
        Button button = (Button) buttonHolder.get();
        Objects.requireNonNull(button);
        ViewGroup.LayoutParams params = button.getLayoutParams();
        int height = (displayMetrics.heightPixels - params.height) - offsetY;
        canvasBitmap = Bitmap.createBitmap(displayMetrics.widthPixels, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        SantaView view = (SantaView) santaViewHolder.get();
        Objects.requireNonNull(view);
        view.drawItems(canvas, false);
    }

    private void setupLayout() {
        // offsetY is reset before inflating, so captureCanvas subtracts nothing extra from the
        // height.
        offsetY = 0;
        setContentView(R.layout.santa_layout);
    }

    /**
     * Nothing is shown while less than Start.adIntervalMs has passed since Start.lastAdTime.
     * Otherwise the countdown drops by one, and the ad is shown when it reaches 0 or when 120 s
     * have passed since lastAdTime. For example, from 3 within two minutes, the calls give 2
     * (skip), 1 (skip) and 0 (show). Because lastAdTime starts at 0, the first time check passes
     * once uptime exceeds 120 s.
     */
    private void showAdIfReady() {
        boolean adAllowedByTime = true;
        if (Math.abs((currentDate = Calendar.getInstance().getTime()).getTime() - Start.lastAdTime) < Start.adIntervalMs) {
            adAllowedByTime = false;
        }
        Start.adsEnabled = adAllowedByTime;
        if (Start.adsEnabled) {
            Start.adShowCount--;
            if (Start.adShowCount != 0) {
                if (SystemClock.elapsedRealtime() - lastAdTime < 120000)
                    return;

            }
            // The timestamp and countdown are reset even when no ad has loaded, so a missed ad
            // waits for the next full cycle.
            lastAdTime = SystemClock.elapsedRealtime();
            Start.adShowCount = 3;
            if (Start.interstitialAd != null) {
                Start.interstitialAd.show(this);
            } else {
                Log.i("ADMOB::", "Interstitial Ad did not load");
            }
        }
    }

    /**
     * Held in a field so the same Runnable instance is posted on every timer tick.
     */
    private final Runnable finishRunnable = new Runnable() {

        @Override
        public void run() {
            if (exitState != 2) {
                return;
            }
            exitState = 0;
            finish();
        }
    };

    private void scheduleFinish() {
        runOnUiThread(finishRunnable);
    }

    /**
     * bodyButton goes into buttonHolder because captureCanvas subtracts its height. Each part
     * button opens the chooser only when its Start list is non-empty, so with an empty list a tap
     * does nothing.
     */
    private void bindButtons() {
        bodyButton = findViewById(R.id.body);
        eyesButton = findViewById(R.id.eyes);
        hatButton = findViewById(R.id.hat);
        lipsButton = findViewById(R.id.lips);
        noseButton = findViewById(R.id.nos);
        beardButton = findViewById(R.id.boroda);
        backColorView = findViewById(R.id.backColor);
        shareButton = findViewById(R.id.share);
        setButtonHolder(bodyButton);
        eyesButton.setOnClickListener(view -> {
                    if (!Start.eyes.isEmpty())
                        openChooseBook(Start.ClothingPart.eyes, view);
                }
        );

        hatButton.setOnClickListener(view -> {

                    if (!Start.caps.isEmpty())
                        openChooseBook(Start.ClothingPart.shapka, view);
                }
        );
        lipsButton.setOnClickListener(view -> {
                    if (!Start.lips.isEmpty())
                        openChooseBook(Start.ClothingPart.lips, view);
                }
        );
        noseButton.setOnClickListener(view -> {
                    if (!Start.santaNoses.isEmpty())
                        openChooseBook(Start.ClothingPart.nos_santa, view);
                }
        );

        beardButton.setOnClickListener(view -> {

                    if (!Start.beards.isEmpty())
                        openChooseBook(Start.ClothingPart.boroda, view);
                }
        );
        bodyButton.setOnClickListener(view -> {
                    if (!Start.santas.isEmpty())
                        openChooseBook(Start.ClothingPart.santa, view);
                }
        );
        // The background view opens the colour picker instead of a chooser.
        backColorView.setOnClickListener(view -> pickColor());

        shareButton.setOnClickListener(view -> shareImage());
    }

    /**
     * Taps within 1000 ms of the previous accepted tap are dropped. lastClickTime is shared with
     * shareImage, so the debounce covers both actions. The part travels through the static
     * Start.currentPart rather than as an Intent extra.
     */
    private void openChooseBook(Start.ClothingPart clothingPart, View v) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        Start.currentPart = clothingPart;
        Intent intent = new Intent(v.getContext(), choose_book.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The same one-second debounce as openChooseBook applies. A pending pre-Q share, with
     * sharePressed still true, blocks another until it is cleared.
     */
    public void shareImage() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
            return;
        lastClickTime = SystemClock.elapsedRealtime();
        if (sharePressed)
            return;
        // The image must be written before the intent is built, because the API 29+ branch sends
        // the imageUri that saveImage sets. With no items nothing is written, so nothing is shared.
        if (santaView.items.isEmpty())
            return;
        saveImage("ChristmasTree");
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpg");
        // From API 29 the MediaStore URI from saveImage is shared with read permission granted.
        // Older versions build a FileProvider URI from imagePath instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri bmpUri = FileProvider.getUriForFile(this, "androidx.multidex.provider", new File(imagePath));
            // Only this branch sets sharePressed. onResume and request code 1 clear it again.
            sharePressed = true;
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        }
        // Request code 1 sends the chooser's return to onActivityResult, which clears sharePressed
        // and tries an ad.
        startActivityForResult(Intent.createChooser(shareIntent, ""), 1);
    }

    /**
     * Only the positive button acts, calling cleanupAndFinish. The negative button just dismisses
     * the dialog.
     */
    public void showExitDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setMessage(getString(R.string.exit_msg));
        dialogBuilder.setPositiveButton(getString(R.string.yes_msg), (dialog, whichButton) -> cleanupAndFinish());

        dialogBuilder.setNegativeButton(getString(R.string.no_msg), (dialog, whichButton) -> {
                }
        );
        dialogBuilder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is not checked, so a cancelled share also triggers the ad attempt. Request
        // codes other than 1 and 2 are ignored.
        switch (requestCode) {
            case 1: {
                sharePressed = false;
                showAdIfReady();
                break;
            }
            case 2:
                santaView.invalidate();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Window features are requested before initViews calls setContentView, as Android requires.
     * The holders are filled after initViews so santaView is already bound, and the timer starts
     * with no delay and repeats every 500 ms.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);


        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        paintColor = Color.BLACK;
        accentColor = Color.RED;
        configuration = getResources().getConfiguration();
        System.gc();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // captureCanvas sizes its bitmap from these metrics, so they must be set before any save.
        displayMetrics = DisplayHelper.getDisplayMetrics(getWindowManager());
        Start.currentPart = Start.ClothingPart.eyes;
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(getResources().getDimension(R.dimen.abc_text_size_body_1_material));
        textPaint.setColor(Color.RED);
        loadInterstitialAd();
        initViews();
        timer = new Timer();
        timer.schedule(refreshTask = new TimerTask() {
            @Override
            public void run() {
                onTimerTick(MainSanta.this);
            }
        }, 0, 500);
        // If clearing the items runs out of memory, the code runs a garbage collection and retries
        // once. A second OutOfMemoryError is not caught.
        try {
            MainSanta.this.setSantaViewHolder(santaView);
            MainSanta.this.setActivityHolder(MainSanta.this);
            santaView.clearItems();
        } catch (OutOfMemoryError e) {
            System.gc();
            santaView.clearItems();
        }
    }

    /**
     * The timer may already be null after cleanupAndFinish, so the null check keeps this from
     * throwing.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation instead of finishing straight away.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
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
        // Clearing the flag on every resume lets sharing work again after returning from the
        // chooser, even if no result arrives.
        sharePressed = false;
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Nothing is written when the view has no items, and imageUri then keeps its previous value.
     * Otherwise a MediaStore row named filename plus the current milliseconds plus ".jpg" is
     * inserted under Pictures, and the captured bitmap is written to it at JPEG quality 100. Only
     * IOException is caught and printed, so callers are not told whether the write succeeded.
     */
    public void saveImage(String filename) {
        if (santaView.items.isEmpty())
            return;
        try {
            String name = filename + System.currentTimeMillis() + ".jpg";
            OutputStream fos;
            ContentResolver resolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
            captureCanvas();
            canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            Objects.requireNonNull(fos).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * The picker opens on the current paintColor. OK stores the new colour and redraws the view,
     * and cancel leaves everything unchanged.
     */
    public void pickColor() {
        new AmbilWarnaDialog(this, paintColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                paintColor = color;
                santaView.invalidate();
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }
        }).show();
    }

    /**
     * A loaded ad is kept in the static Start.interstitialAd for showAdIfReady. A new load starts
     * only after a dismissal. When loading or showing fails, the reference is cleared without
     * reloading, and showAdIfReady then just logs.
     */
    public void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, Start.adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        Start.interstitialAd = interstitialAd;
                        Log.i("ADMOB::", "Interstitial Ad Loaded");
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                Start.interstitialAd = null;
                                Log.d("TAG", "The interstitial ad was dismissed.");
                                loadInterstitialAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                // Called when fullscreen content failed to show.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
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
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        Log.i("ADMOB::", loadAdError.getMessage());
                        Start.interstitialAd = null;

                        String error =
                                String.format(
                                        "domain: %s, code: %d, message: %s",
                                        loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                        Log.d("TAG", "The interstitial ad failed to load with error:"
                                + error);
                    }
                });
    }

    /**
     * The ad check runs before the timer is cancelled and the activity finishes. Cancelling the
     * timer stops finishRunnable from being posted again, and the static icons are cleared so they
     * are not kept after this activity ends.
     */
    public void cleanupAndFinish() {
        exiting = true;
        if (santaView != null) {
            santaView.releaseBitmap();
            santaView = null;
        }
        showAdIfReady();
        timer.cancel();
        timer = null;
        refreshTask.cancel();
        refreshTask = null;
        resizeIcon = null;
        rotateLeftIcon = null;
        rotateRightIcon = null;
        frontIcon = null;
        flipIcon = null;
        trashIcon = null;

        bodyButton = null;
        backColorView = null;
        eyesButton = null;
        hatButton = null;
        lipsButton = null;

        noseButton = null;
        beardButton = null;

        shareButton = null;
        super.finish();
    }

    /**
     * Stores the value for the calling thread only; onCreate calls it on the UI thread.
     */
    public void setActivityHolder(Activity obj) {
        activityHolder.set(obj);
    }

    public void setButtonHolder(Button obj) {
        buttonHolder.set(obj);
    }

    /**
     * captureCanvas reads this value back, so it must be called on the thread that will later save
     * the image.
     */
    public void setSantaViewHolder(SantaView obj) {
        santaViewHolder.set(obj);
    }

}
