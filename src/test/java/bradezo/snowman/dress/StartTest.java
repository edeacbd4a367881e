/*
 * Supplies launch and show, which the board and music tests use to start the app from its
 * manifest, and checks Start itself: the picture lists it fills, the scene each button opens and
 * the Back dialog. launch sets a media info provider first, since the launcher's music needs one
 * for its player.
 */
package bradezo.snowman.dress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

/**
 * Starts the app as a launcher does: the manifest's launcher activity, Start, with its three
 * scene buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The manifest's launcher activity, built and shown. The host's audio device plays the app's
     * music, four seconds long.
     */
    static Activity launch() throws ClassNotFoundException {
        // Every media source reports a 4000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(music -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so the manifest decides which activity
        // runs.
        return show(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /**
     * Builds and shows the activity that the intent names.
     */
    static Activity show(Intent intent) throws ClassNotFoundException {
        // asSubclass throws if the named class is not an Activity; setup runs create, start,
        // resume and makes it visible.
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void startFindsThePicturesAndOpensEachScene() throws Exception {
        Activity start = launch();
        assertEquals(Start.class, start.getClass());

        // Twelve picture lists and their twelve preview lists, each expected to hold two entries.
        for (List pictures : new List[] {Start.bodies, Start.santas, Start.eyes, Start.hands, Start.hats,
                Start.caps, Start.lips, Start.noses, Start.santaNoses, Start.buttons, Start.scarves, Start.beards,
                Start.bodyPreviews, Start.santaPreviews, Start.eyesPreviews, Start.handPreviews,
                Start.hatPreviews, Start.capPreviews, Start.lipsPreviews, Start.nosePreviews,
                Start.santaNosePreviews, Start.buttonPreviews, Start.scarfPreviews, Start.beardPreviews}) {
            assertEquals(2, pictures.size());
            // A zero id would mean a picture name was not found as a drawable.
            assertTrue((Integer) pictures.get(1) != 0);
        }
        assertEquals(27, Start.previews.size());
        assertEquals(start.getResources().getIdentifier("p27", "drawable", start.getPackageName()),
                Start.previews.get(26));

        int[] buttons = {R.id.snowman_button, R.id.santa_button, R.id.tree_button};
        // Paired by index with buttons: the snowman button opens Main, and so on.
        Class<?>[] scenes = {Main.class, MainSanta.class, MainTree.class};
        for (int i = 0; i < buttons.length; i++) {
            View button = start.findViewById(buttons[i]);
            assertTrue(button.isShown());
            // Start ignores taps within a second of the last one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            button.performClick();
            Intent started = shadowOf(start).getNextStartedActivity();
            assertEquals(scenes[i].getName(), started.getComponent().getClassName());
        }
    }

    /**
     * Presses and releases Back on the launcher, and answers the dialog that it opens.
     */
    private static void back(Activity start, int answer) {
        // Both halves of the press are sent, so the dialog opens whichever one Start handles.
        start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backOnTheLauncherAsksNoKeepsItYesFinishesIt() throws Exception {
        Activity start = launch();
        back(start, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(start.isFinishing());
        back(start, DialogInterface.BUTTON_POSITIVE);
        assertTrue(start.isFinishing());
    }
}
