/*
 * Launches the app with Robolectric's media player shadow, collecting each player it creates, and
 * checks when BackgroundSoundService's music plays or pauses: on launch, on screen broadcasts, on
 * ScreenReceiver's messages, on call states and when screens stop. The service's timer thread
 * resumes playback, so tests that need it poll instead of idling the looper.
 * ScreenReceiver.screenOn is static and part of PlaybackPolicy's test, so it is set before each
 * launch.
 */
package bradezo.snowman.dress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.bradezo.framework_library.ScreenReceiver;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import binding.ServiceLink;

/**
 * The background music, with the host's media player as the audio device.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /**
     * Filled by the create listener; music() takes the first player as the music.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Activity start;

    @Before
    public void startTheApp() throws Exception {
        // Another test may have left the screen off, which would stop the music from starting.
        ScreenReceiver.screenOn = true;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start = StartTest.launch();
        // Idling lets the service bind and its connection set ServiceLink before the tests read
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The service's timer runs every 500 ms on its own thread.
     */
    private boolean playingAfterTheTimer(boolean expected) throws InterruptedException {
        // Polls up to 30 times 50 ms, 1.5 seconds, three timer periods.
        for (int i = 0; i < 30 && music().isPlaying() != expected; i++)
            Thread.sleep(50);
        return music().isPlaying();
    }

    private MediaPlayer music() {
        return players.get(0);
    }

    private void broadcast(String action) {
        // Idling delivers the broadcast to its receiver before the caller checks the player.
        start.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startingTheAppBindsTheServiceAndMusicPlays() throws Exception {
        assertTrue(ServiceLink.bound);
        assertNotNull(ServiceLink.messenger);
        assertEquals(1, players.size());
        assertTrue(music().isLooping());
        assertTrue(playingAfterTheTimer(true));
    }

    @Test
    public void screenOffPausesUntilItIsBackOn() throws Exception {
        playingAfterTheTimer(true);
        broadcast(Intent.ACTION_SCREEN_OFF);
        // The pause comes with the broadcast, not on a timer tick.
        assertFalse(music().isPlaying());
        // 700 ms covers at least one 500 ms tick, so the timer did not restart it.
        Thread.sleep(700);
        assertFalse(music().isPlaying());

        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(playingAfterTheTimer(true));
    }

    @Test
    public void theReceiversMessagesPauseAndStart() throws Exception {
        playingAfterTheTimer(true);
        // Messages from another process arrive as equal strings, not as the same objects.
        ScreenReceiver.sendMessage(new String("off"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(music().isPlaying());
        ScreenReceiver.sendMessage(new String("on"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(music().isPlaying());
    }

    @Test
    public void aCallPausesAndItsEndResumes() throws Exception {
        playingAfterTheTimer(true);
        TelephonyManager phone = (TelephonyManager) start.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow notifies the call listener at once, so the pause is seen without waiting.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(music().isPlaying());
        Thread.sleep(700);
        assertFalse(music().isPlaying());
        // A call in progress keeps the music paused, as a ringing one does.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Thread.sleep(700);
        assertFalse(music().isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Going idle resumes at once, before any timer tick.
        assertTrue(music().isPlaying());
    }

    @Test
    public void goingToABoardKeepsTheMusicAndLeavingTheAppPausesIt() throws Exception {
        playingAfterTheTimer(true);
        Activity board = Board.open(start, R.id.snowman_button);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Stopping Start while the board is started leaves the app in the foreground.
        instrumentation.callActivityOnStop(start);
        assertTrue(ServiceLink.foreground);

        instrumentation.callActivityOnStop(board);
        assertFalse(ServiceLink.foreground);
        // Waits for the timer to pause the music.
        assertFalse(playingAfterTheTimer(false));
    }
}
