/*
 * Launch screen that loads the drawable ids for every clothing part into static lists, sets up the
 * ads SDK, and opens one of three scenes. onCreate runs initResources before the layout is shown.
 * initResources probes numbered drawable names until the first gap and fills each part list
 * together with its preview list. Tapping a scene button stores the Scene in the static
 * currentScene and starts that scene's activity. TreeView reads Start.previews and
 * Start.currentPart. Back opens a confirmation dialog instead of closing the screen at once.
 */
package bradezo.snowman.dress;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import util.DisplayHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Start 
	extends Activity 
	implements View.OnClickListener{	
	
	/**
	 * onClick stores one of these in currentScene just before it launches the matching activity.
	 */
	public enum Scene {
		SANTA,
		SNOWMAN, 
		TREE
	}
	
	/**
	 * Allocated in onCreate with slotCount entries, all zero, and replaced by a fresh array on
	 * each onCreate; it is null before the first onCreate.
	 */
	public static int[] selectedIds;
	
	/**
	 * TreeView copies a tapped sprite's part into currentPart, and addSticker tags each new sprite
	 * with that value.
	 */
	public enum ClothingPart {
		santa,
		body, 
		eyes,	
		hand,
		hat,
		lips,	
		nos,
		pugovica,
		sharf,
		boroda,
		shapka,
		nos_santa;
	}
	
	/**
	 * Raw lists of Integer drawable ids, rebuilt by initResources; for each part, index i of the
	 * part list pairs with index i of its preview list below.
	 */
	public static List bodies;
	public static List santas;
	public static List eyes;
	public static List hands;
	public static List hats;
	public static List caps;
	public static List lips;
	
	public static List noses;
	public static List santaNoses;
	public static List buttons;
	public static List scarves;
	public static List beards;
	/**
	 * Ids of the drawables p1, p2, ... with no paired list; TreeView.addSticker decodes
	 * previews.get(num), so num is zero-based (0 means p1).
	 */
	public static List previews;
	
	/**
	 * bodyPreviews and santaPreviews get the same ids as bodies and santas, because loadBodies and
	 * loadSantas look up the same name twice.
	 */
	public static List bodyPreviews;
	public static List santaPreviews;
    public static List eyesPreviews;
    public static List handPreviews;
    public static List hatPreviews;
    public static List capPreviews;
    public static List lipsPreviews;
    
    public static List nosePreviews;
    public static List santaNosePreviews;
    public static List buttonPreviews;
    public static List scarfPreviews;
    public static List beardPreviews;
	
	public static String adUnitId = "ca-app-pub-0000000000000000/0000000000";

	/**
	 * Opened in onCreate with mode 0, which is Context.MODE_PRIVATE.
	 */
	public static String prefsFileName = "ChristmasDressPrefsFile";
	
	public static boolean isTablet;
	
	/**
	 * Static, so other classes can reach them; both stay null until onCreate runs.
	 */
	static SharedPreferences prefs;
	static SharedPreferences.Editor prefsEditor;	
    public static InterstitialAd  interstitialAd;
	public static int adShowCount = 0;
	public static long lastAdTime = 0;
	public static boolean adsEnabled = true;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the L suffix makes the product a long.
	 */
	public static long adIntervalMs = 24 * 60 * 60 * 1000L;
	
	public static Scene currentScene;
	public static int slotCount = 12;

	public static ClothingPart currentPart;
	
	private Configuration _cfg;
	
	/**
	 * elapsedRealtime in ms of the last tap that onClick accepted; 0 lets the first tap pass.
	 */
	private long lastClickTime = 0;	
	
	/**
	 * Looks up body1, body2, ... and stops at the first name for which getIdentifier returns 0.
	 * With body1, body2 and body4 present, only two ids are loaded and body4 is never reached.
	 */
	private void loadBodies(){
		int i = 1;
		while(true){
			int id = getResources().getIdentifier("body" + i, "drawable", getPackageName());
			if (id == 0)
				break;
			bodies.add(id);
			id = getResources().getIdentifier("body" + i, "drawable", getPackageName());
			bodyPreviews.add(id);
			++i;				
		}
	}
	
	/**
	 * Same numbered scan as loadBodies, but each preview comes from borodapN. That id is added
	 * without a zero check, so a missing preview stores 0 and keeps both lists the same length.
	 */
	private void loadBeards(){
		int i = 1;
		while(true){
			int id = getResources().getIdentifier("boroda" + i, "drawable", getPackageName());
			if (id == 0)
				break;
			beards.add(id);
			id = getResources().getIdentifier("borodap" + i, "drawable", getPackageName());
			beardPreviews.add(id);
			++i;				
		}
	}
	
	/**
	 * Numbered scan over eyesN; each preview id comes from eyespN.
	 */
	private void loadEyes(){
		int i = 1;
		while(true){
			int id = getResources().getIdentifier("eyes" + i, "drawable", getPackageName());
			if (id == 0)
				break;
			eyes.add(id);
			id = getResources().getIdentifier("eyesp" + i, "drawable", getPackageName());
			eyesPreviews.add(id);
			++i;				
		}
	}
	
	/**
	 * Numbered scan over handN; each preview id comes from handpN.
	 */
	private void loadHands(){
		int i = 1;
		while(true){
			int id = getResources().getIdentifier("hand" + i, "drawable", getPackageName());
			if (id == 0)
				break;
			hands.add(id);
			id = getResources().getIdentifier("handp" + i, "drawable", getPackageName());
			handPreviews.add(id);
			++i;				
		}
	}
	
	/**
	 * Numbered scan over hatN; each preview id comes from hatpN.
	 */
	private void loadHats(){
		int i = 1;
		while(true){
			int id = getResources().getIdentifier("hat" + i, "drawable", getPackageName());
			if (id == 0)
				break;
			hats.add(id);
			id = getResources().getIdentifier("hatp" + i, "drawable", getPackageName());
			hatPreviews.add(id);
			++i;				
		}
	}

	/**
	 * Numbered scan over lipsN; each preview id comes from lipspN.
	 */
	private void loadLips(){
		int i = 1;
		while(true){
			int id = getResources().getIdentifier("lips" + i, "drawable", getPackageName());
			if (id == 0)
				break;
			lips.add(id);
			id = getResources().getIdentifier("lipsp" + i, "drawable", getPackageName());
			lipsPreviews.add(id);
			++i;				
		}
	}

	/**
	 * Numbered scan over nosN; each preview id comes from nospN.
	 */
	private void loadNoses(){
		int i = 1;
		while(true){
			int id = getResources().getIdentifier("nos" + i, "drawable", getPackageName());
			if (id == 0)
				break;
			noses.add(id);
			id = getResources().getIdentifier("nosp" + i, "drawable", getPackageName());
			nosePreviews.add(id);
			++i;				
		}
	}
	
	/**
	 * Numbered scan over nossantaN; each preview id comes from nossantapN.
	 */
	private void loadSantaNoses(){
		int i = 1;
		
		while(true){
			int id = getResources().getIdentifier("nossanta" + i, "drawable", getPackageName());
			if (id == 0){
				break;
			}
			santaNoses.add(id);
			id = getResources().getIdentifier("nossantap" + i, "drawable", getPackageName());
			santaNosePreviews.add(id);
			++i;
		}
	}
	
	/**
	 * Numbered scan over pugovicaN; each preview id comes from pugovicapN.
	 */
	private void loadButtons(){
		int i = 1;
		while(true){
			int id = getResources().getIdentifier("pugovica" + i, "drawable", getPackageName());
			if (id == 0)
				break;
			buttons.add(id);
			id = getResources().getIdentifier("pugovicap" + i, "drawable", getPackageName());
			buttonPreviews.add(id);
			++i;				
		}
	}
	
	/**
	 * Each pair of lists is assigned before its loader runs, because the loaders call add() on the
	 * static fields. Fresh lists also mean a second onCreate rebuilds the lists rather than
	 * appending duplicates.
	 */
	private void initResources(){	

		bodies = new ArrayList();
		bodyPreviews = new ArrayList();
		loadBodies();

		santas = new ArrayList();
		santaPreviews = new ArrayList();
		loadSantas();

		eyes = new ArrayList();
		eyesPreviews = new ArrayList();
		loadEyes();
		
		hats = new ArrayList();
		hatPreviews = new ArrayList();
		loadHats();
		
		caps = new ArrayList();
		capPreviews = new ArrayList();
		loadCaps();
		
		lips = new ArrayList();
		lipsPreviews = new ArrayList();
		loadLips();
		
		noses = new ArrayList();
		nosePreviews = new ArrayList();
		loadNoses();
		
		hands = new ArrayList();
		handPreviews = new ArrayList();
		loadHands();
		
		buttons = new ArrayList();
		buttonPreviews = new ArrayList();
		loadButtons();
		
		scarves = new ArrayList();
		scarfPreviews = new ArrayList();
		loadScarves();
		
		beards = new ArrayList();
		beardPreviews = new ArrayList();
		loadBeards();
		
		santaNoses = new ArrayList();
		santaNosePreviews = new ArrayList();
		loadSantaNoses();
		
		previews = new ArrayList();
		loadPreviews();
	}
	
	/**
	 * Both lookups use santaN, so santaPreviews repeats the ids in santas.
	 */
	private void loadSantas() {

		int i = 1;
		while(true){
			int id = getResources().getIdentifier("santa" + i, "drawable", getPackageName());
			if (id == 0)
				break;
			santas.add(id);
			id = getResources().getIdentifier("santa" + i, "drawable", getPackageName());
			santaPreviews.add(id);
			++i;				
		}		
		
	}

	/**
	 * Numbered scan over shapkaN; each preview id comes from shapkapN.
	 */
	private void loadCaps(){
		int i = 1;
		
		while(true){
			int id = getResources().getIdentifier("shapka" + i, "drawable", getPackageName());
			if (id == 0){
				break;
			}
			caps.add(id);
			id = getResources().getIdentifier("shapkap" + i, "drawable", getPackageName());
			capPreviews.add(id);
			++i;				
		}
	}
	
	/**
	 * Numbered scan over sharfN; each preview id comes from sharfpN.
	 */
	private void loadScarves(){
		int i = 1;
		
		while(true){
			int id = getResources().getIdentifier("sharf" + i, "drawable", getPackageName());
			if (id == 0){
				break;
			}
			scarves.add(id);
			id = getResources().getIdentifier("sharfp" + i, "drawable", getPackageName());
			scarfPreviews.add(id);
			++i;				
		}
	}
	
	/**
	 * Fills only previews, from p1 upward, and stops at the first missing number.
	 */
	private void loadPreviews(){

		int i = 1;
		while(true){
			int id = getResources().getIdentifier("p" + i, "drawable", getPackageName());
			if (id == 0)
				break;
			previews.add(id);
			++i;				
		}
	}
	
	/**
	 * Because the dialog is not cancelable, only its buttons close it: Yes finishes this activity
	 * and No dismisses the dialog.
	 */
	public void showExitDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);         
        builder.setMessage(getString(R.string.exit_msg));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.yes_msg),
				new DialogInterface.OnClickListener() {    	       
				public void onClick(DialogInterface dialog,int which) { 
	    	          finish();
	    	       }
    	       }
        );    
        builder.setNegativeButton(getString(R.string.no_msg),
	    	       new DialogInterface.OnClickListener() {
	    	    	   
	    	       public void onClick(DialogInterface dialog, int which) {
	    	          dialog.cancel();
	    	       }
	    	    }
        );     
        
        AlertDialog alert = builder.create();       
        alert.show();         
    }

	/**
	 * Debounces taps before routing them. A tap is accepted only if at least 1000 ms have passed
	 * since the last accepted tap. For example, taps at 5000, 5600 and 6100 ms: the 5600 tap is
	 * dropped, and the 6100 tap passes because 6100 - 5000 = 1100.
	 */
	@Override
	public void onClick(View view) {
	
		System.gc();
		
		if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000){
			return;
		}
		// The timestamp is updated only for accepted taps, so dropped taps do not extend the
		// one-second window.
		lastClickTime = SystemClock.elapsedRealtime();
		
		int id = view.getId();
		// currentScene is assigned before startActivity, so it already holds the new scene when
		// the launch request is made.
		if (id == R.id.santa_button){
				currentScene = Scene.SANTA;
				Intent intent = new Intent(Start.this, MainSanta.class);		
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
		}
		else if (id == R.id.snowman_button){
				currentScene = Scene.SNOWMAN;
				Intent intent1 = new Intent(Start.this, Main.class);		
				intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent1);
		}
		else if (id == R.id.tree_button){
				currentScene = Scene.TREE;
				Intent intent2 = new Intent(Start.this, MainTree.class);		
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent2);
		}		
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration config){
		
		super.onConfigurationChanged(config);
	}
	
	@Override
	public void onCreate(Bundle bundle){
		
		super.onCreate(bundle);
		
		// requestWindowFeature must come before setContentView, or Android throws an
		// AndroidRuntimeException.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
		System.gc();
		
		prefs = getSharedPreferences(prefsFileName, 0);
		prefsEditor = prefs.edit();
		
		_cfg = getResources().getConfiguration();
		
		// The completion callback is empty, so nothing here waits for the SDK to finish
		// initializing.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
		    @Override
		  public void onInitializationComplete(InitializationStatus initializationStatus) {}
		});	
	       
		// Every later ad request is tagged as child-directed and under the age of consent, is
		// limited to G-rated content, and treats the listed device id as a test device.
		MobileAds.setRequestConfiguration(
			    MobileAds.getRequestConfiguration()
			        .toBuilder()
			        .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
			        .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
			        .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
			.setTestDeviceIds(Arrays.asList("D48E1E58B8FECEC542B97C8F12129E8A"))
			        .build()
			);

		// Runs before the layout and button setup, so the lists are filled before any scene button
		// can be tapped.
		initResources();
		
		selectedIds = new int[Start.slotCount];
		
		setContentView(R.layout.open);
		
		ImageButton snowmanButton = findViewById(R.id.snowman_button);
        snowmanButton.setOnClickListener(this);
        ImageButton santaButton = findViewById(R.id.santa_button);
        santaButton.setOnClickListener(this);
        ImageButton treeButton = findViewById(R.id.tree_button);
        treeButton.setOnClickListener(this);
        
        ViewGroup.LayoutParams params = snowmanButton.getLayoutParams();
        
        DisplayMetrics displaymetrics = DisplayHelper.getDisplayMetrics(getWindowManager());
        
        // The division happens first, so the result is half the width rounded down to an even
        // number. A width of 1080 gives 270 * 2 = 540, and 1079 gives 269 * 2 = 538.
        int btnSize = (displaymetrics.widthPixels / 4) * 2; 
            
        // The params object is changed in place. The views have not been laid out yet during
        // onCreate, so the first layout pass uses these sizes.
        params.width = btnSize;
        params.height = btnSize;
                   
        params = santaButton.getLayoutParams();
        params.width = btnSize;
        params.height = btnSize;
       
        params = treeButton.getLayoutParams();
        params.width = btnSize;
        params.height = btnSize;
        
        // Read from a boolean resource, whose value Android can choose by resource qualifiers such
        // as screen size.
        isTablet = getResources().getBoolean(R.bool.isTablet);
		
	}
	
	@Override
	public void onDestroy(){
		
		super.onDestroy();

	}
	
	 /**
	  * Back opens the exit confirmation instead of closing at once.
	  */
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		  // Returning true consumes Back, so the default handling does not finish the activity;
		  // every other key goes to the superclass.
		  if (keyCode == KeyEvent.KEYCODE_BACK) {
			   
			  showExitDialog();
			  return true;
			  
		  }
		  return super.onKeyDown(keyCode, event);
	}
	
}
