/*
 * Fetches this app's push-messaging token and posts it, with the current auth token, to the
 * server's token-update event. It records in the default shared preferences whether the server's
 * JSON answer reported success, then sends a local registration-complete broadcast. Listeners
 * learn the outcome from that stored flag, not from the broadcast itself. The work runs on the
 * IntentService worker thread.
 */
package mobi.valtetor.recon;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the push registration token and hands it to the ReCon server
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    /**
     * The system creates services through a no-argument constructor; the name passed up becomes
     * the worker thread's name.
     */
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This call blocks on the network, which the IntentService worker thread permits.
        String token = InstanceID.getInstance(this).getToken(getPackageName(), "GCM");
        Log.d(TAG, "GCM Registration Token: " + token);
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put(IASP.regId, token);
        postData.put(IASP.authTokenName, UNF.authToken);
        String response = UNF.requestInfoFromServer(IASP.eventUpdateToken, UNF.populatePOSTBodyFromHashMap(postData));
        // The flag stays false when the answer is not JSON or has no boolean "success". For
        // example, the "Unknown" answer given when the server is unreachable throws a
        // JSONException and lands in the catch.
        boolean sent = false;
        try {
            sent = new JSONObject(response).getBoolean("success");
        } catch (JSONException e) {
            Log.d(TAG, "Bad response:" + response);
        }
        // The flag is overwritten on each run, so a failed run clears an earlier success. apply()
        // updates the in-memory preferences at once, so a receiver of the broadcast below already
        // reads the new value.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(CustomizedServicePreferences.SENT_TOKEN_TO_SERVER, sent).apply();
        // The broadcast goes out on success and on failure alike.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(CustomizedServicePreferences.REGISTRATION_COMPLETE));
    }
}
