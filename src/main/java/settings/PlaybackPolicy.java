package settings;

import com.bradezo.framework_library.ScreenReceiver;

import binding.ServiceLink;

/**
 * Decides when BackgroundSoundService may play.
 */
public class PlaybackPolicy {

    /**
     * Music may play while one of the app's screens is in the foreground and the screen is on.
     */
    public static boolean shouldPlay() {
        return ServiceLink.foreground && ScreenReceiver.screenOn;
    }
}
