package ru.sytenix.pushkin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

public class PushKinGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message", "");
        // Get title and link from push message
        String title = "";
        String link = "";
        try {
            // If parsing fails partway, fields read before the failure keep their values and the
            // rest stay empty.
            JSONObject obj = new JSONObject(message);
            title = obj.optString("title");
            link = obj.getString("link");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Nothing is shown unless "notif" is set, because it defaults to false.
        if (mSharedPreferences.getBoolean("notif", false)) {
            // Fall back to the cabinet link when the message has no link
            if (link.equals("")) {
                // The stored id is used only after the token is flagged as sent; otherwise the
                // placeholder code is used.
                boolean sentToken = mSharedPreferences.getBoolean(Preferences.SENT_TOKEN_TO_SERVER, false);
                if (sentToken) {
                    // Uri.encode keeps characters in the id from breaking the query string.
                    link = "https://notify-portal.example/cabinet/?code=" + Uri.encode(mSharedPreferences.getString("id", "XXX-YYYY"));
                }
                else {
                    link = "https://notify-portal.example/cabinet/?code=XXX-YYYY";
                }
            }
            Uri sound = Uri.parse(mSharedPreferences.getString("ringt", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
            if (!mSharedPreferences.getBoolean("sound", false)) {
                // With sound turned off, the ringtone is replaced by an empty Uri.
                sound = Uri.parse("");
            }
            sendNotification(title, link, sound, mSharedPreferences.getBoolean("vibr", false));
        }
    }

    /**
     * Create and show a simple notification containing the received push message.
     *
     * @param title Title of the notification.
     * @param link Link from push message.
     */
    private void sendNotification(String title, String link, Uri sound, boolean isVibrate) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse(link));
        // Request code 0 with FLAG_ONE_SHOT means the intent can fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_123)
                .setContentTitle(title)
                .setContentText(link)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pendingIntent);
        if (isVibrate) {
            // Times in milliseconds: 1000 delay, then 1000 vibrating.
            notificationBuilder.setVibrate(new long[]{1000, 1000});
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id of 0 means each new notification replaces the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
