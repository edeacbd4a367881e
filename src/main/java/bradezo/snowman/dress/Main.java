/*
 * Runs the snowman dressing screen and keeps state in static fields that other screens share.
 * After the layout inflates, part buttons store a Start.ClothingPart in Start.currentPart and open
 * choose_book. The colour swatch repaints the background, and the share button saves the drawing
 * to MediaStore before handing it to a chooser. ThreadLocal holders keep the view and button that
 * captureSnapshot draws from. A timer posts finishRunnable every 500 ms, and interstitial ads
 * loaded here are shown after a share or on exit, limited by counters in Start.
 */
package bradezo.snowman.dress;

import android.annotation.SuppressLint;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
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
 * In this class the game itself takes place, with all the options available to the user.
 */

@SuppressWarnings("unused")
public class Main extends Activity {
	/**
	 * Subtracted from the display height in captureSnapshot; setupLayout resets it to 0 before
	 * each layout inflation.
	 */
	public static int yOffset;

	/**
	 * The 64 default holds only until initViews replaces it with the height of the horizontal
	 * scroll strip.
	 */
	public static int iconSize = 64;
	static int scrollHeight;

	/**
	 * Filled by captureSnapshot and compressed to JPEG by saveImage, so it always holds the most
	 * recent capture.
	 */
	static Bitmap snapshot;
	public static int paintColor, accentColor;

	public static Bitmap resizeIcon, rotateLeftIcon, rotateRightIcon, frontIcon, flipIcon, trashIcon;


	/**
	 * A ThreadLocal gives each thread its own value, so these holders are only seen by the main
	 * thread, which sets them in onCreate and bindViews.
	 */
	public static final ThreadLocal activityHolder = new ThreadLocal();
	public static final ThreadLocal puzzleHolder = new ThreadLocal();
	public static final ThreadLocal buttonHolder = new ThreadLocal();

	PuzzleView puzzleView;
	public View backColorView;
	public static DisplayMetrics displayMetrics;

	public AdView adView;

	/**
	 * Must match the literal case 1 in onActivityResult, which clears sharePending when the share
	 * chooser returns.
	 */
	private final int requestCode = 1;

	public Button bodyButton;
	private Button eyesButton, handButton, hatButton;
	private Button lipsButton;
	public Button noseButton, pugovicaButton, sharfButton;
	public Button shareButton;

	/**
	 * One debounce timestamp shared by the part buttons and the share button, so a tap on either
	 * blocks both for one second.
	 */
	private long lastClickTime = 0;
	private Timer timer;
	TimerTask timerTask;
	public static boolean finishing = false;
	Configuration	configuration;
	/**
	 * finishRunnable acts only when this equals 2, then sets it back to 0.
	 */
	public static int exitState;
	/**
	 * Measured on the elapsedRealtime clock, unlike Start.lastAdTime, which maybeShowAd compares
	 * with wall-clock time.
	 */
	public static long lastAdTime;
	Uri savedUri = null;
	/**
	 * Set before a pre-Q share so repeated taps are ignored; onActivityResult and onResume clear
	 * it.
	 */
	boolean sharePending = false;
	public static String imagePath;
	Date lastCheckDate;

	/**
	 * Must run after displayMetrics is set in onCreate and before anything calls captureSnapshot,
	 * since it inflates the layout and fills the button holder.
	 */
	private void initViews() {
		setupLayout();

		puzzleView = findViewById(R.id.puzzle);
		// The icon size follows the strip height in pixels. For example, a 120 px strip gives a
		// 60×60 resize icon and 120×120 icons for the rest.
		iconSize = scrollHeight = findViewById(R.id.horizontalScrollView1).getLayoutParams().height;
		bindViews();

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
	 * Called from the Timer thread, so the real work is posted to the UI thread through
	 * postFinish.
	 */
	static void runFinishTask(Main activity) {
		activity.postFinish();
	}

	/**
	 * Renders the items into an off-screen bitmap as wide as the display, for saving rather than
	 * showing.
	 */
	static  void captureSnapshot() {
		View button = (View) buttonHolder.get();
		Objects.requireNonNull(button);
		// With a 1920 px display, a 160 px button layout height and yOffset 0, the bitmap is 1760
		// px tall.
		int height = displayMetrics.heightPixels - button.getLayoutParams().height - yOffset;
		snapshot = Bitmap.createBitmap(displayMetrics.widthPixels, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(snapshot);
		PuzzleView puzzleView = (PuzzleView) puzzleHolder.get();
		Objects.requireNonNull(puzzleView);
		puzzleView.drawItems(canvas, false);
	}

	/**
	 * setContentView is called here, after onCreate has already made its requestWindowFeature
	 * calls, which must come before it.
	 */
	private void setupLayout() {
		yOffset = 0;
		setContentView(R.layout.puzzle_layout);
	}

	/**
	 * Shows an ad only if two tests pass. First, at least Start.adIntervalMs of wall-clock time
	 * must have passed since Start.lastAdTime. Second, either the countdown in Start.adShowCount
	 * reaches zero or two minutes have passed since the last show here.
	 */
	private void maybeShowAd() {
		lastCheckDate = Calendar.getInstance().getTime();
		Start.adsEnabled = Math.abs(lastCheckDate.getTime() - Start.lastAdTime) >= Start.adIntervalMs;
		// Because of short-circuiting, the countdown only moves while ads are enabled. Starting
		// from 3 with less than 120000 ms elapsed, the third qualifying call shows the ad.
		if (Start.adsEnabled && (--Start.adShowCount == 0 || SystemClock.elapsedRealtime() - lastAdTime >= 120000)) {
			lastAdTime = SystemClock.elapsedRealtime();
			Start.adShowCount = 3;
			if (Start.interstitialAd != null) {
				Start.interstitialAd.show(this);
			} else {
				Log.i("ADMOB::", "Interstitial Ad did not load");
			}
		}
	}

	private  void postFinish(){
		runOnUiThread(finishRunnable);
	}

	private final Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			// Each tick of the 500 ms timer reaches this point, and the reset to 0 means finish
			// runs only once per exit request.
			if (exitState != 2) return;
			exitState = 0;
			finish();
		}

	};

	private void bindViews() {
		bodyButton = findViewById(R.id.body);
		eyesButton = findViewById(R.id.eyes);
		handButton = findViewById(R.id.hand);
		hatButton = findViewById(R.id.hat);
		lipsButton = findViewById(R.id.lips);
		noseButton =  findViewById(R.id.nos);
		pugovicaButton = findViewById(R.id.pugovica);
		 sharfButton = findViewById(R.id.sharf);

		backColorView = findViewById(R.id.backColor);
		shareButton = findViewById(R.id.share);

		// The body button goes into buttonHolder, and its layout height is what captureSnapshot
		// takes off the snapshot.
		setActiveButton(bodyButton);

		// Each part button does nothing while Start's list for that part is empty.
		eyesButton.setOnClickListener(view -> {
			if (!Start.eyes.isEmpty())
			openBookChooser(Start.ClothingPart.eyes, view);
		});

		handButton.setOnClickListener(view -> {
			if (!Start.hands.isEmpty())
				openBookChooser(Start.ClothingPart.hand, view);
		});

		hatButton.setOnClickListener(view -> {
			if (!Start.hats.isEmpty())
			openBookChooser(Start.ClothingPart.hat, view);
		});

		lipsButton.setOnClickListener(view -> {
			if (!Start.lips.isEmpty())
			openBookChooser(Start.ClothingPart.lips, view);
		});

		noseButton.setOnClickListener(view -> {
			if (!Start.noses.isEmpty())
			openBookChooser(Start.ClothingPart.nos, view);
		});

		pugovicaButton.setOnClickListener(view -> {
			if (!Start.buttons.isEmpty())
			openBookChooser(Start.ClothingPart.pugovica, view);
		});

		sharfButton.setOnClickListener(view -> {
			if (!Start.scarves.isEmpty())
			openBookChooser(Start.ClothingPart.sharf, view);
		});

		bodyButton.setOnClickListener(view -> {
			if (!Start.bodies.isEmpty())
			openBookChooser(Start.ClothingPart.body, view);
		});


		backColorView.setOnClickListener(view -> pickColor());

		shareButton.setOnClickListener(view -> shareImage());
	}

	/**
	 * The chosen part is stored in Start.currentPart before choose_book starts, since the intent
	 * carries no extras.
	 */
	private void openBookChooser(Start.ClothingPart part, View view) {
		if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
		lastClickTime = SystemClock.elapsedRealtime();
		Start.currentPart = part;

		Intent intent = new Intent(view.getContext(), choose_book.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

	}


	public void setActiveButton(Button button) {
		buttonHolder.set(button);
	}

	public void setActivePuzzle(PuzzleView puzzle) {
		puzzleHolder.set(puzzle);
	}


	/**
	 * Taps are dropped if they come within one second of the last tap, while a pre-Q share is
	 * pending, or when there are no items to save.
	 */
	public void shareImage() {
		Intent intent;
		if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
		lastClickTime = SystemClock.elapsedRealtime();

		if (sharePending) return;
		// With no items nothing is saved, so nothing is shared.
		if (puzzleView.items.isEmpty()) return;
		saveImage("ChristmasTree");

		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpg");
		// From Q on, the MediaStore Uri that saveImage just inserted is shared with a read grant.
		// Older versions build a FileProvider Uri from imagePath and mark the share as pending.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
			intent.putExtra(Intent.EXTRA_STREAM, savedUri );
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}else {
			File file = new File(imagePath);
			Uri uri = FileProvider.getUriForFile(this, "androidx.multidex.provider", file);
			sharePending=true;
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpg");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		// The result comes back to onActivityResult under requestCode 1.
		startActivityForResult (Intent. createChooser(intent,""),requestCode);
	}

	public void showExitDialog (){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.exit_msg));
		builder.setPositiveButton(getString(R.string.yes_msg),
				(dialog, which) -> {
					finishApp();
				});
		builder.setNegativeButton(getString(R.string.no_msg),
				(dialog, which) -> {
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
            case ( 1 ): {
				sharePending =false;
				maybeShowAd();
				  break;
			  }
			// Request code 2 only asks the puzzle view to redraw.
			case 2:	puzzleView.invalidate();

        }
	}

	@Override
	public void onConfigurationChanged(Configuration c){
		super.onConfigurationChanged(c);
	}
	/**
	 * The window features and fullscreen flags are set here, before initViews calls
	 * setContentView.
	 */
	@Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        requestWindowFeature ( Window.FEATURE_NO_TITLE );
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		paintColor = Color.BLACK;
		accentColor = Color.RED;
		configuration = getResources().getConfiguration();
		System.gc();
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		// displayMetrics must be ready before captureSnapshot runs, since it sizes the snapshot.
		displayMetrics = DisplayHelper.getDisplayMetrics(getWindowManager());
		Start.currentPart = Start.ClothingPart.eyes;
		loadInterstitialAd();
		initViews();
		timer = new Timer();
		// Starts at once and repeats every 500 ms until finishApp or onDestroy cancels it.
		timer.schedule(timerTask = new TimerTask() {
			@Override
			public void run() {
				runFinishTask(Main.this);
			}
		}, 0, 500);
		try {
			setActivePuzzle(puzzleView);	// sets holder with puzzleView
			setActiveActivity(this);
			puzzleView.resetLayout();
		} catch (OutOfMemoryError e) {
			// After an OutOfMemoryError the layout is reset once more following a
			// garbage-collection request.
			System.gc();
			puzzleView.resetLayout();
		}
    }

	@Override
    public void onDestroy()
    {
        if (null != adView) {
			adView.destroy();
		}
		// finishApp sets timer to null, so the check stops a second cancel from failing here.
		if (timer != null) timer.cancel();
        super.onDestroy();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			// Returning true consumes the back key, so the Activity closes only through the
			// dialog's positive button.
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}
	@Override
    public void onPause()
    {
        if (null != adView) {
			adView.pause();
		}
        super.onPause();
    }

    @Override
    public void onResume()
    {
		// Coming back from the share chooser clears the pending flag even if no result arrives.
		sharePending =false;
        super.onResume();
        if (null != adView) {
			adView.resume();
		}
    }

	/**
	 * Writes the snapshot as a JPEG under Pictures and keeps the new Uri in savedUri for
	 * shareImage.
	 */
	public void saveImage(String name){
		if(puzzleView.items.isEmpty()) return;

		try {
			// A millisecond timestamp after the name keeps each saved file distinct.
			String imageName = name+ System.currentTimeMillis()+".jpg";

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
			savedUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			OutputStream fos = getContentResolver().openOutputStream(Objects.requireNonNull(savedUri));
			captureSnapshot();
			// A null Uri or stream throws NullPointerException, which the IOException handler
			// below does not catch.
			snapshot.compress(Bitmap.CompressFormat.JPEG, 100, Objects.requireNonNull(fos));
			fos.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	public  void	pickColor() {

		AmbilWarnaDialog.OnAmbilWarnaListener listener= new AmbilWarnaDialog.OnAmbilWarnaListener() {
			@Override
			public void onCancel(AmbilWarnaDialog dialog) { }
			@Override
			public void onOk(AmbilWarnaDialog dialog, int color) {

				paintColor=color;
				puzzleView.invalidate();
			}
		};
		// The dialog opens on the current paintColor. OK stores the new colour and redraws, while
		// cancel leaves it as it was.
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, paintColor, listener);
		dialog.show();
	}

	///////////////////////    prepare interstitial ads......................................................
	public void loadInterstitialAd() {
		// The loaded ad is parked in Start.interstitialAd, where maybeShowAd reads it.
		@SuppressWarnings("deprecation")
		AdRequest  request = new AdRequest.Builder()
				.build();

		InterstitialAd.load(
				this,
				Start.adUnitId,
				request,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
						Start.interstitialAd = interstitialAd;
						Log.i("ADMOB::", "Interstitial Ad Loaded");
						interstitialAd.setFullScreenContentCallback(
								new FullScreenContentCallback() {
									@SuppressWarnings("RedundantSuppression")
									@Override
									public void onAdDismissedFullScreenContent() {
										// Called when fullscreen content is dismissed.
										// Make sure to set your reference to null so you don't
										// show it a second time.
										Start.interstitialAd = null;
										Log.d("TAG", "The interstitial ad was dismissed.");
										// Only a dismissed ad triggers the next load. A failed
										// show or failed load leaves Start.interstitialAd null
										// until loadInterstitialAd is called again.
										loadInterstitialAd();
									}

									@Override
									public void onAdFailedToShowFullScreenContent(AdError adError) {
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
						Log.i("ADMOB::", loadAdError.getMessage());
						// A null value makes maybeShowAd log that no ad loaded instead of showing
						// one.
						Start.interstitialAd = null;

						@SuppressLint("DefaultLocale") String error =
								String.format(
										"domain: %s, code: %d, message: %s",
										loadAdError.getDomain(),
										loadAdError.getCode(),
										loadAdError.getMessage());
						Log.d("TAG", "The interstitial ad failed to load with error:" + error);
					}
				});
	}

	/**
	 * Tears down the screen for the exit dialog's positive button.
	 */
	public void finishApp(){
		finishing =true;
		if (puzzleView!=null) {
			puzzleView.release();
			puzzleView = null;
		}
		// This runs before super.finish, so an ad can appear as the screen closes.
		maybeShowAd();
		// Cancelling the timer and task stops further finish posts from the timer thread.
		timer.cancel();
		timer=null;
		timerTask.cancel();
		timerTask=null;
		// The static icons and buttons are cleared so their bitmaps and views are not held after
		// this Activity closes.
		resizeIcon=null;
		rotateLeftIcon=null;
		rotateRightIcon=null;
		frontIcon=null;
		flipIcon=null;
		trashIcon=null;
		bodyButton=null;
		eyesButton=null;
		handButton=null;
		hatButton=null;
		lipsButton=null;
		noseButton=null;
		pugovicaButton=null;
		 sharfButton=null;
		shareButton=null;
		super.finish();
	}
	/**
	 * Stored in a ThreadLocal, so only the calling thread can read it back.
	 */
	public void setActiveActivity(Activity activity) {
		activityHolder.set(activity);
	}
}
