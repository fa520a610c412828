package mobi.valtetor.recon;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Relays InstanceID token refreshes to RegistrationIntentService, which does the registration
 * work.
 */
public class TokenRefreshInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "TokenRefreshInstanceIDListenerService";

    /**
     * Called when the InstanceID token is refreshed; restarts the registration service.
     */
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
