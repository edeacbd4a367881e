package bradezo.snowman.dress;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;

import androidx.multidex.MultiDexApplication;

import com.bradezo.dresspack.BackgroundSoundService;
import com.bradezo.framework_library.ScreenReceiver;

import binding.ServiceLink;

/**
 * Extends MultiDexApplication so classes beyond the first dex file load on older platforms.
 */
public class AnalyticsMainApp extends MultiDexApplication {

    /**
     * This method is invoked on the main thread before any activity components are created.
     * It binds the music service, listens for the screen going on and off, and keeps
     * ServiceLink.foreground true while one of the app's screens is started.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, BackgroundSoundService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceLink.messenger = new Messenger(service);
                ServiceLink.bound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                ServiceLink.bound = false;
            }
        }, BIND_AUTO_CREATE);

        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(new ScreenReceiver(), screenFilter);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Going from one screen to the next starts the new one before the old one stops.
            private int startedScreens;

            @Override
            public void onActivityStarted(Activity activity) {
                ServiceLink.foreground = ++startedScreens > 0;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                ServiceLink.foreground = --startedScreens > 0;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            @Override
            public void onActivityResumed(Activity activity) { }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) { }
        });
    }

}
