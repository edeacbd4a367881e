/*
 * Loops one music resource through a MediaPlayer and switches it between playing and paused from
 * three sources: messages that bound clients send through the Messenger returned by onBind, phone
 * call state changes, and a timer that checks every 500 ms. These decisions read shared static
 * state in SoundSettings, PlaybackPolicy and ScreenReceiver.screenOn. onCreate builds the player,
 * call listener and timer, and onDestroy stops and releases the player, unregisters the listener
 * and cancels the timer.
 */
package com.bradezo.dresspack;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bradezo.framework_library.ScreenReceiver;

import settings.PlaybackPolicy;
import settings.SoundSettings;
import binding.ServiceLink;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundSoundService extends Service {
    MediaPlayer mediaPlayer;
    TelephonyManager telephonyManager;
    /**
     * Kept in a field so onDestroy can unregister this same listener instance.
     */
    PhoneStateListener phoneStateListener;
    private Timer timer;
    /**
     * Built with the service object, so IncomingHandler uses the looper of the constructing thread
     * and handles client messages one at a time.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());

    class IncomingHandler extends Handler {
        IncomingHandler() {
        }

        public void handleMessage(Message msg) {
            if (BackgroundSoundService.this.mediaPlayer != null) {
                try {
                    Log.d("SOUND", "IncomingHandler start foreground == " + ServiceLink.foreground);
                    // The "update" message sent by ScreenReceiver matches neither "on" nor "off",
                    // so it only acts here: after screen off it pauses, after screen on it changes
                    // nothing.
                    boolean screenOn = ScreenReceiver.screenOn;
                    if (screenOn) {
                        Log.d("SOUND", "Screen is on");
                    } else {
                        Log.d("SOUND", "Screen is off");
                        if (BackgroundSoundService.this.mediaPlayer.isPlaying()) {
                            BackgroundSoundService.this.mediaPlayer.pause();
                            Log.d("SOUND", "pause");
                        }
                    }
                    // Runs after the screen check, so an "on" message while the screen is off
                    // pauses and then restarts playback.
                    String dataString = msg.getData().getString("MyString");
                    Log.d("SOUND", "dataString=" + dataString);
                    if ("on".equals(dataString)) {
                        if (!BackgroundSoundService.this.mediaPlayer.isPlaying()) {
                            BackgroundSoundService.this.mediaPlayer.start();
                            Log.d("SOUND", "start");
                        }
                    } else if ("off".equals(dataString) && BackgroundSoundService.this.mediaPlayer.isPlaying()) {
                        BackgroundSoundService.this.mediaPlayer.pause();
                        Log.d("SOUND", "pause");
                    }
                } catch (IllegalStateException e) {
                    Log.d("SOUND", "IncomingHandler exeception");
                    e.printStackTrace();
                }
            }
        }
    }

    public IBinder onBind(Intent intent) {
        return this.messenger.getBinder();
    }

    public void onCreate() {
        super.onCreate();
        // MediaPlayer.create returns a prepared player or null; on null no call listener is
        // registered, but the timer is still scheduled.
        this.mediaPlayer = MediaPlayer.create(this, SoundSettings.musicResId.intValue());
        if (this.mediaPlayer != null) {
            this.mediaPlayer.setLooping(true);
            this.mediaPlayer.setVolume(100.0f, 100.0f);
            this.phoneStateListener = new PhoneStateListener() {
                public void onCallStateChanged(int state, String incomingNumber) {
                    Log.d("SOUND", "state = " + state);
                    // Stored before the decision below calls PlaybackPolicy.shouldPlay(), so
                    // readers of callState see the new state.
                    PlaybackPolicy.callState = state;
                    // Ringing and off-hook both pause. Idle resumes only if sound is enabled and the
                    // policy allows it.
                    if (state != TelephonyManager.CALL_STATE_RINGING) {
                        if (state == TelephonyManager.CALL_STATE_IDLE) {
                            try {
                                if (!BackgroundSoundService.this.mediaPlayer.isPlaying() && SoundSettings.soundEnabled && PlaybackPolicy.shouldPlay()) {
                                    BackgroundSoundService.this.mediaPlayer.start();
                                    Log.d("SOUND", "start");
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                            BackgroundSoundService.this.mediaPlayer.pause();
                            Log.d("SOUND", "pause");
                        }
                    } else {
                        BackgroundSoundService.this.mediaPlayer.pause();
                        Log.d("SOUND", "pause");
                    }
                    super.onCallStateChanged(state, incomingNumber);
                }
            };
            // May be null, in which case call states are never observed.
            this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (this.telephonyManager != null) {
                this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
        this.timer = new Timer();
        // Runs on the Timer's own thread, first with no delay, then every 500 ms.
        this.timer.schedule(new TimerTask() {
            public void run() {
                try {
                    // With sound disabled the timer neither starts nor pauses the player.
                    if (!SoundSettings.soundEnabled) {
                        return;
                    }
                    // Net effect: playing while shouldPlay() is false pauses; stopped while
                    // shouldPlay() is true starts; the other two cases change nothing.
                    if (!BackgroundSoundService.this.mediaPlayer.isPlaying() || PlaybackPolicy.shouldPlay()) {
                        if (!BackgroundSoundService.this.mediaPlayer.isPlaying() && PlaybackPolicy.shouldPlay()) {
                            BackgroundSoundService.this.mediaPlayer.start();
                            Log.d("SOUND", "Pereodic start");
                        }
                        return;
                    }
                    BackgroundSoundService.this.mediaPlayer.pause();
                    Log.d("SOUND", "Pereodic pause");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 500);
    }

    public void onDestroy() {
        super.onDestroy();
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
        }
        if (this.telephonyManager != null) {
            // LISTEN_NONE removes the call listener so it stops firing after destruction.
            this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Ignores PlaybackPolicy; if shouldPlay() is false, the next timer run pauses within 500
        // ms.
        if (SoundSettings.soundEnabled && this.mediaPlayer != null) {
            this.mediaPlayer.start();
        }
        // The system recreates the service after killing it, possibly with a null intent, which
        // this method never reads.
        return START_STICKY;
    }
}
