/*
 * Keeps the static screenOn flag in step with screen broadcasts and, on screen on or off, sends
 * "update" through ServiceLink.messenger so the sound service rechecks it.
 */
package com.bradezo.framework_library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import binding.ServiceLink;

public class ScreenReceiver extends BroadcastReceiver {
    /**
     * Starts true, so readers treat the screen as on until a broadcast arrives.
     */
    public static boolean screenOn = true;

    /**
     * Sends nothing unless ServiceLink.bound; the key "MyString" is the one IncomingHandler reads.
     */
    public static void sendMessage(String str) {
        if (ServiceLink.bound) {
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("MyString", str);
            message.setData(bundle);
            try {
                ServiceLink.messenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void onReceive(Context context, Intent intent) {
        Log.e("LOB", "onReceive");
        StringBuilder sb;
        // screenOn is set before sending, so the handler reads the new value; screen on returns
        // without logging.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOn = false;
            sendMessage("update");
            sb = new StringBuilder();
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOn = true;
            sendMessage("update");
            return;
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            Log.e("LOB", "userpresent");
            sb = new StringBuilder();
        } else {
            return;
        }
        sb.append("wasScreenOn");
        sb.append(screenOn);
        Log.e("LOB", sb.toString());
    }
}
