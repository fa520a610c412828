/*
 * Hosts the dashboard. It points UNF at the server from string resources, keeps an auth token that
 * is refreshed after an hour, starts Play Services push registration, and routes button taps to a
 * web view or the settings screen. Shared state lives in static UNF fields (connection flag,
 * token, token time, current alert id) and in the private 'sharedStatuses' preferences, which keep
 * the token and its time across restarts. onCreate builds two receivers that onResume registers
 * and onPause unregisters, so they listen only while the activity is in the foreground. Handlers
 * that open server pages call checkAuthToken first, so the URL carries a current token.
 */
package mobi.valtetor.recon;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;

public class MainActivity extends ActionBarActivity {
    private static final String TAG = "MainActivity";
    /**
     * Request code handed to the Play Services resolution dialog so its result can be told apart
     * from other activity results.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static boolean registered = false;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private BroadcastReceiver mNetworkBroadcastReceiver;
    /**
     * Private 'sharedStatuses' preferences holding authToken, authTime, r_alert_id and the cached
     * getrules reply; assigned first in onCreate because initToken reads it right away.
     */
    private SharedPreferences sp;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(R.string.dashboard_name);
        sp = getSharedPreferences("sharedStatuses", Context.MODE_PRIVATE);
        // Lifts every StrictMode thread check on API levels above 9, so disk or network work done
        // directly on this thread, such as the register request in initToken, is not flagged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Must run before initToken, which immediately issues a request through UNF.
        UNF.init(getString(R.string.recon_server_host), getString(R.string.recon_server_port));
        initToken();
        // Restores the last alert id; -1 means none was stored, and onCurrentAlertClicked treats
        // any negative id as 'No Alert'.
        UNF.currentAlertId = sp.getInt("r_alert_id", -1);
        // Utilize the following Broadcast receiver to keep track of the GCM registration and
        // error messages.
        mRegistrationBroadcastReceiver = getReconBroadcastReceiver();
        // Both receivers are only created here; they start receiving once onResume registers them.
        mNetworkBroadcastReceiver = getNetworkBroadcastReceiver();

        // Begin GCM registration process; requires Google Play Services, which is validated
        // by checkPlayServices().
        if (checkPlayServices()) {
            Log.d(TAG, "check yes!");
            Intent intent = new Intent(this, RegistrationIntentService.class);
            // The outcome of registration is later read from the sentTokenToServer flag by the
            // receiver listening for 'registrationComplete'.
            startService(intent);
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // The connection test runs before checkNetworkStatus, which decides from
        // UNF.connectToMeddle whether to show the connect prompt.
        UNF.testConnection();
        checkNetworkStatus();
        // In this class tokenRetrieved becomes true only after a successful register reply, so a
        // failed fetch in onCreate is retried on each resume.
        if(!UNF.tokenRetrieved){
            initToken();
        }
        // The registration receiver goes through LocalBroadcastManager, so it only sees in-process
        // broadcasts. The network receiver below is a normal system receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver can fire right after
        // registering and show a Connected or Not Connected toast on each resume.
        registerReceiver(mNetworkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // These calls must stay paired with the registrations in onResume; unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        unregisterReceiver(mNetworkBroadcastReceiver);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (item.getItemId() == R.id.action_settings) {
            isHandled = true;
            // show about dialog when action bar "settings" is pressed
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("About ReCon");
            String aboutText = "We are researchers at Northeastern University, University of " +
                    "Helsinki, INRIA, and Vienna University of Technology. <br/>" +
                    "More information at <a href='http://project-info.example'>http://project-info.example</a> ";
            // Html.fromHtml turns the line break and anchor markup into styled text for the dialog
            // message.
            builder.setMessage(Html.fromHtml(aboutText));
            builder.setCancelable(true);
            builder.setNeutralButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Any other item, including Home/Up, falls back to the default handling and its return
            // value.
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    /**
     * Returns BroadcastReceiver for the main activity.
     */
    public BroadcastReceiver getReconBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String actionName = intent.getAction();
                Log.d("BroadcastReceiver", "onReceive:" + actionName);
                // Only 'registrationComplete' is handled, which matches the single action in the
                // IntentFilter used when registering this receiver.
                switch (actionName) {
                    case "registrationComplete":
                        // Check if token has been sent to server
                        boolean sentToken = PreferenceManager.getDefaultSharedPreferences(context)
                                .getBoolean("sentTokenToServer", false);
                        if (sentToken) {
                            Log.d(TAG, getString(R.string.gcm_send_message));
                        } else {
                            Log.d(TAG, getString(R.string.token_error_message));
                        }
                        break;
                }
            }
        };
    }

    /**
     * Returns BroadcastReceiver to receive the network state change intent
     */
    public BroadcastReceiver getNetworkBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the NetworkInfo extra that comes with CONNECTIVITY_ACTION and shows a
                // toast for its connected state.
                NetworkInfo currentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (currentNetworkInfo.isConnected()) {
                    Toast.makeText(getApplicationContext(), "Connected", Toast.LENGTH_LONG).show();
                    Log.d(TAG, "network CONNECTED");
                } else {
                    Toast.makeText(getApplicationContext(), "Not Connected", Toast.LENGTH_LONG).show();
                    Log.d(TAG, "DISconnected");
                }
            }
        };
    }

    /**
     * Returns true only on SUCCESS. A recoverable error shows Play Services' own fix-it dialog and
     * keeps the activity open. An unrecoverable one closes the activity with finish(). In both
     * cases onCreate skips registration.
     */
    private boolean checkPlayServices() {
        Log.d(TAG, "checkPlayServices");
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        MainActivity.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // From here, onXXXButtonClicked methods
    // ---------------------------------------------------------------------------------------------

    public void onSettingButtonClicked(View v) {
        // These handlers check UNF.connectToMeddle and show a toast instead of navigating when it
        // is false.
        if (!UNF.connectToMeddle) {
            Toast.makeText(this, "VPN not connected", Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
        }
    }

    public void onProfileButtonClicked(View v) {
        if (!UNF.connectToMeddle) {
            Toast.makeText(this, "VPN not connected", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, WebViewActivity.class);
            // checkAuthToken may replace UNF.authToken, so it must run before the URL is built
            // from it.
            checkAuthToken();
            String url = "http://" + getString(R.string.recon_server_host) + ":" + getString(R.string.recon_server_port)
                    + "/mock.html?auth=" + UNF.authToken;
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    public void onCurrentAlertClicked(View v) {
        if (!UNF.connectToMeddle) {
            Toast.makeText(this, "VPN not connected", Toast.LENGTH_SHORT).show();
        } else {
            if (UNF.currentAlertId < 0) {
                Toast.makeText(this, "No Alert", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, WebViewActivity.class);
                checkAuthToken();
                String url = "http://" + getString(R.string.recon_server_host) + ":" + getString(R.string.recon_server_port)
                        + "/app?event=pullhistory&auth=" + UNF.authToken + "&alert_id=" + UNF.currentAlertId;
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }
    }

    public void onHistoryButtonClicked(View v) {
        // Unlike the other handlers, nothing happens when disconnected and no toast is shown.
        if (UNF.connectToMeddle) {
            Intent intent = new Intent(this, WebViewActivity.class);
            checkAuthToken();
            String url = "http://" + getString(R.string.recon_server_host) + ":" + getString(R.string.recon_server_port)
                    + "/app?event=history&auth=" + UNF.authToken;
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    public void onYourRulesButtonClicked(View v) {
        if (!UNF.connectToMeddle) {
            Toast.makeText(this, "ReCon VPN NOT Connected.", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, WebViewActivity.class);
            checkAuthToken();
            // The ':' char literal concatenates the same way as the ":" string used in the other
            // URLs.
            String url = "http://" + getString(R.string.recon_server_host) + ':' + getString(R.string.recon_server_port)
                    + "/app?event=getrules&auth=" + UNF.authToken;
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    public void pullHistory() {
    }

    public void pullRules() {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("authToken", UNF.authToken);
        // The token is the only field in the POST body sent to the 'getrules' request.
        String postBody = UNF.populatePOSTBodyFromHashMap(postData);

        String response = UNF.requestInfoFromServer("getrules", postBody);
        // The raw reply is cached as-is under 'getrules' in sp, whatever its content.
        sp.edit().putString("getrules", response).apply();
    }

    /**
     * Only prompts the user. Choosing YES hands off to goToAnotherApp, and the connection is
     * tested again on the next resume or through recheckVPN.
     */
    public void checkNetworkStatus() {
        //check connection to meddle
        if (!UNF.connectToMeddle) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("ReCon VPN NOT Connected");
            builder.setMessage("It seems that you're NOT connected to ReCon server. Do you to want to connect now?");
            builder.setPositiveButton("YES.", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    goToAnotherApp();
                }
            });
            builder.setNegativeButton("NO.", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Log.d(TAG, "vpn connected");
        }
    }

    /**
     * Pulls a new token when either stored key is missing, when the stored time is more than an
     * hour old, or when the stored token differs from UNF.authToken. Example: with authTime stored
     * at 10:00 and the time now 11:30, the cutoff is 10:30, and 10:00 < 10:30 triggers a pull.
     */
    public void initToken() {
        boolean needToPull = false;
        if (sp.contains("authToken") && sp.contains("authTime")) {
            if (sp.getLong("authTime", -1) < System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS) {
                // need pull
                needToPull = true;
                Log.d(TAG, "more than one hour");
            } else {
                // check token match server or not
                String localToken = sp.getString("authToken", "xxx");
                // A mismatch with the in-memory UNF.authToken forces a new registration even when
                // the stored token is less than an hour old.
                if (!localToken.equals(UNF.authToken)) {
                    needToPull = true;
                }
            }
        } else {
            needToPull = true;
        }
        if (needToPull) {
            String response = UNF.requestInfoFromServer("register", null);
            // Replies 'Unknown' and 'Timeout' count as failures. In that case UNF and sp are left
            // unchanged and tokenRetrieved keeps its earlier value.
            if (!response.equals("Unknown") && !response.equals("Timeout")) {
                UNF.authToken = response;
                UNF.authTime = System.currentTimeMillis();
                UNF.tokenRetrieved = true;
                // save to local
                sp.edit().putString("authToken", response).apply();
                sp.edit().putLong("authTime", UNF.authTime).apply();
            }
        }
    }

    /**
     * Checks only the age of the stored authTime, not whether the token matches UNF. A missing
     * authTime reads as -1, which is below any cutoff of now minus one hour, so it forces a fetch.
     */
    public void checkAuthToken() {
        if (sp.getLong("authTime", -1) < System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS) {
            Log.d(TAG, "more than one hour");
            String response = UNF.requestInfoFromServer("register", null);
            if (!response.equals("Unknown") && !response.equals("Timeout")) {
                UNF.authToken = response;
                UNF.authTime = System.currentTimeMillis();
                UNF.tokenRetrieved = true;
                // save to local
                sp.edit().putString("authToken", response).apply();
                sp.edit().putLong("authTime", UNF.authTime).apply();
            }
        }
    }

    /**
     * Tests the connection and shows the prompt only while UNF reports no connection; when
     * connected it does nothing.
     */
    public void recheckVPN() {
        if (!UNF.connectToMeddle) {
            UNF.testConnection();
            checkNetworkStatus();
        }
    }

    public void goToAnotherApp() {
        String appPackageName = "org.strongswan.android";

        if (isPackageInstalled(appPackageName)) {
            Intent i = getPackageManager().getLaunchIntentForPackage(appPackageName);
            startActivity(i);
        } else {

            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }

        }
    }

    /**
     * Opens the system wireless and network settings screen.
     */
    public void goToVPNSettings() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivity(intent);
    }

    /**
     * The NameNotFoundException from getPackageInfo is the not-installed signal. GET_ACTIVITIES
     * only adds activity data to the result, which is discarded.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts WebViewActivity without the 'url' extra that the other handlers set.
     */
    public void onLinkClicked(View v) {
        if (!UNF.connectToMeddle) {
            Toast.makeText(this, "VPN not connected", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, WebViewActivity.class);
            startActivity(intent);
        }
    }

}
