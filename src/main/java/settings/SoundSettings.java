package settings;

import bradezo.snowman.dress.R;

/**
 * What BackgroundSoundService plays.
 */
public class SoundSettings {
    /**
     * The looping background music, a raw resource of the app.
     */
    public static Integer musicResId = R.raw.music;
    /**
     * Nothing in the app turns the music off.
     */
    public static boolean soundEnabled = true;
}
