package util;

import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Reads the size of the screen the boards are laid out on.
 */
public class DisplayHelper {

    /**
     * The metrics of the window manager's default display.
     */
    public static DisplayMetrics getDisplayMetrics(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
