package settings;

import android.telephony.TelephonyManager;

import com.bradezo.framework_library.ScreenReceiver;

import binding.ServiceLink;

/**
 * Decides when BackgroundSoundService may play.
 */
public class PlaybackPolicy {
    /**
     * The last call state that BackgroundSoundService's call listener heard.
     */
    public static int callState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Music may play while one of the app's screens is in the foreground, the screen is on and no
     * call rings or is in progress.
     */
    public static boolean shouldPlay() {
        return ServiceLink.foreground && ScreenReceiver.screenOn && callState == TelephonyManager.CALL_STATE_IDLE;
    }
}
