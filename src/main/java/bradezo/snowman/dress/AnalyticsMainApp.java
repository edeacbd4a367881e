package bradezo.snowman.dress;

import androidx.multidex.MultiDexApplication;

/**
 * Extends MultiDexApplication so classes beyond the first dex file load on older platforms.
 */
public class AnalyticsMainApp extends MultiDexApplication {

    /**
     * This method is invoked on the main thread before any activity components are created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

}
