/*
 * Turns each incoming push message into a system notification. A non-empty "message" entry gives a
 * disconnection notice whose tap opens the wireless settings screen. Otherwise the alert template
 * is filled with the reported value, and the alert id is saved in the SHARED_STATUSES preferences
 * and in UNF.currentAlertId. A notification is then shown whose tap opens WebViewActivity on the
 * server's history page for that alert.
 */
package mobi.valtetor.recon;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Listens to incoming messages or alerts and show notifications
 */
public class ActionGcmListenerService extends GcmListenerService {

    private static final String TAG = "ActionGcmLService";
    @Override
    public void onMessageReceived( String from, Bundle data ) {
        String message = data.getString("message");
        // A present, non-empty "message" entry takes priority, and the alert fields are then not
        // read at all.
        if( message != null && !message.equals("") ) {
            sendOfflineNotification(message);
        }
        else {
            String alert_message = getString(R.string.alert_template);
            String recon_value = data.getString("r_value");
            // The alert id arrives as text in the bundle and is parsed here. The same number is
            // saved, used as the request code and used as the notification id, so a later push
            // with the same id replaces the earlier notification.
            int r_msg_id = Integer.parseInt(data.getString("r_alert_id"));
            Log.d(TAG, "From: " + from);
            Log.d(TAG, "Message: " + message);


                Log.d(TAG, "Notificiation update ui");
                // String.replace swaps every occurrence of the placeholder resource text for the
                // reported value, not just the first.
                alert_message = alert_message.replace(getString(R.string.alert_recon_value_placeholder), recon_value);
                SharedPreferences sp = getSharedPreferences(CustomizedServicePreferences.SHARED_STATUSES, Context.MODE_PRIVATE);
                // AlertActivity.pullAlert writes this same key in the same preferences file, so
                // both places share one stored current alert id.
                sp.edit().putInt(IASP.alertID, r_msg_id).apply();
                UNF.currentAlertId = r_msg_id;
            sendNotification(alert_message, r_msg_id);
        }
    }

    /**
     * Tapping opens WebViewActivity with a URL built from the host and port resources, the auth
     * token and the id. For example, id 7 ends the URL with
     * "event=pullhistory&auth=<token>&alert_id=7".
     */
    private void sendNotification(String message, int msg_id) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String url = "http://"+getString(R.string.recon_server_host)+":"+getString(R.string.recon_server_port)+"/app?event=pullhistory&auth="+UNF.authToken+"&alert_id=" + msg_id;
        intent.putExtra("url",url);
        // Each alert id gets its own request code, which keeps pending intents for different
        // alerts apart; FLAG_ONE_SHOT lets each one be sent once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, msg_id /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.privacy)
                .setContentTitle("ReCon Message")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notifying again with an id that is already showing updates that notification instead of
        // adding a new one.
        notificationManager.notify(msg_id /* ID of notification */, notificationBuilder.build());
    }

    private void sendOfflineNotification(String message) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // Every offline notice uses request code 0 and the same settings intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.privacy)
                .setContentTitle("ReCon Disconnected")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is the current time cast to int, so offline notices normally get distinct ids and
        // do not replace each other.
        notificationManager.notify(
                (int) System.currentTimeMillis() /* ID of notification */, notificationBuilder.build());
    }
}
