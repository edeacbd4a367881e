package binding;

import android.os.Messenger;

/**
 * The app's link to BackgroundSoundService, filled by the connection that AnalyticsMainApp binds.
 */
public class ServiceLink {
    /**
     * True while one of the app's screens is started.
     */
    public static boolean foreground;
    /**
     * Follows the service connection: true once connected, false after a disconnect.
     */
    public static boolean bound;
    /**
     * The service's messenger; ScreenReceiver sends its "on", "off" and "update" messages here.
     */
    public static Messenger messenger;
}
