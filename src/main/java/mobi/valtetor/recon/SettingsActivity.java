/*
 * A screen of privacy toggles that sends each switch's state to the proxy server's config
 * endpoint. Three switches (insecure holding, coarse location and random device id) are restored
 * from the private "sharedStatuses" preferences on creation. Each tap on one of them first saves
 * the new state locally, then posts it with UNF.authToken to the "config" event, and a toast
 * reports the reply's JSON "success" flag. The block-all switch is only posted and never stored.
 * Everything here relies on UNF's host, port, token and connectivity flag having already been set.
 */
package mobi.valtetor.recon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Opened in initStatus and then used by the switch handlers, so those handlers depend on
     * onCreate having reached initStatus.
     */
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen is closed with a toast when UNF.testConnection has not set the flag. finish()
        // only schedules the close, so the rest of onCreate still runs.
        if(!(UNF.connectToMeddle)){
            Toast.makeText(this, "VPN not connected", Toast.LENGTH_SHORT).show();
            finish();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initStatus();
    }

    public void initStatus(){
        // These keys must match the ones the switch handlers write. A key that has never been
        // written shows its switch as off.
        sp = getSharedPreferences("sharedStatuses", MODE_PRIVATE);

        Switch swHoldInsecure = (Switch)findViewById(R.id.switch_setting_holdInsecure);
        Switch swCoarse = (Switch)findViewById(R.id.switch_setting_coarse_loc);
        Switch swRandId = (Switch)findViewById(R.id.switch_setting_randDeviceId);

        swHoldInsecure.setChecked(sp.getBoolean("r_insecure", false));
        swCoarse.setChecked(sp.getBoolean("r_coarse", false));
        swRandId.setChecked(sp.getBoolean("r_rand_device", false));
    }

    /**
     * Empty handler, so tapping this control has no effect.
     */
    public void onNetworkStatusSwitched(View v){

    }

    /**
     * Takes the state from the tapped view and sends it as the text "true" or "false". Nothing is
     * saved to preferences, so initStatus cannot restore this switch.
     */
    public void onSwitchBlockAllTrackerClicked(View v){
        HashMap<String, String> postData = new HashMap<>();
        postData.put("r_block_all", ((Switch) v).isChecked() + "");
        postData.put("authToken", UNF.authToken);
        String postBody = UNF.populatePOSTBodyFromHashMap(postData);
        String response = UNF.requestInfoFromServer("config", postBody);
        // requestInfoFromServer returns "" for a non-200 reply, and then no toast is shown.
        // "Timeout" and "Unknown" pass this check, fail JSON parsing and give the "Bad response"
        // toast.
        if(!response.equals("")){
            try {
                // getBoolean throws JSONException when the body is not a JSON object or has no
                // "success" key, which leads to the catch.
                boolean succeed = new JSONObject(response).getBoolean("success");
                if(succeed)
                    Toast.makeText(this, "Setting updated!", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this, "Setting updating failed", Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                Toast.makeText(this, "Bad response:" + response, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onSwitchHoldInsecureClicked(View v){
        Switch sw = (Switch)findViewById(R.id.switch_setting_holdInsecure);
        HashMap<String, String> postData = new HashMap<>();
        postData.put("r_insecure", sw.isChecked() + "");
        // The state is written with apply() before the network call, so the preference already
        // holds it while the request runs.
        sp.edit().putBoolean("r_insecure", sw.isChecked()).apply();
        postData.put("authToken", UNF.authToken);
        String postBody = UNF.populatePOSTBodyFromHashMap(postData);
        String response = UNF.requestInfoFromServer("config", postBody);
        if(!response.equals("")){
            try {
                boolean succeed = new JSONObject(response).getBoolean("success");
                if(succeed)
                    Toast.makeText(this, "Setting updated!", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this, "Setting updating failed", Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                Toast.makeText(this, "Bad response:" + response, Toast.LENGTH_SHORT).show();
                // On an unparseable reply the switch is flipped back and the preference rewritten
                // to match. For example, turning it on gives true saved, then "Timeout", then a
                // parse failure, so the switch and the preference both go back to false. A parsed
                // reply with success false keeps the new state.
                sw.setChecked(!sw.isChecked());
                sp.edit().putBoolean("r_insecure", sw.isChecked()).apply();
            }
        }
    }

    public void onCoarsenLocationSwitched(View v){
        // Same flow as onSwitchHoldInsecureClicked, with "r_coarse" used as both the POST field
        // and the preference key.
        Switch sw = (Switch)findViewById(R.id.switch_setting_coarse_loc);
        HashMap<String, String> postData = new HashMap<>();
        postData.put("r_coarse", sw.isChecked() + "");
        sp.edit().putBoolean("r_coarse", sw.isChecked()).apply();
        postData.put("authToken", UNF.authToken);
        String postBody = UNF.populatePOSTBodyFromHashMap(postData);
        String response = UNF.requestInfoFromServer("config", postBody);
        if(!response.equals("")){
            try {
                boolean succeed = new JSONObject(response).getBoolean("success");
                if(succeed)
                    Toast.makeText(this, "Setting updated!", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this, "Setting updating failed", Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                Toast.makeText(this, "Bad response:" + response, Toast.LENGTH_SHORT).show();
                sw.setChecked(!sw.isChecked());
                sp.edit().putBoolean("r_coarse", sw.isChecked()).apply();
            }
        }
    }

    public void onRandomDeviceIdentifierSwitched(View v){
        // Same flow again, keyed by "r_rand_device".
        Switch sw = (Switch)findViewById(R.id.switch_setting_randDeviceId);
        HashMap<String, String> postData = new HashMap<>();
        postData.put("r_rand_device", sw.isChecked() + "");
        sp.edit().putBoolean("r_rand_device", sw.isChecked()).apply();
        postData.put("authToken", UNF.authToken);
        String postBody = UNF.populatePOSTBodyFromHashMap(postData);
        String response = UNF.requestInfoFromServer("config", postBody);
        if(!response.equals("")){
            try {
                boolean succeed = new JSONObject(response).getBoolean("success");
                if(succeed)
                    Toast.makeText(this, "Setting updated!", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this, "Setting updating failed", Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                Toast.makeText(this, "Bad response:" + response, Toast.LENGTH_SHORT).show();
                sw.setChecked(!sw.isChecked());
                sp.edit().putBoolean("r_rand_device", sw.isChecked()).apply();
            }
        }
    }

    public void onLinkClicked(View v){
        // The flag is checked at tap time, so the page opens only while UNF reports a connection.
        if(!UNF.connectToMeddle){
            Toast.makeText(this, "VPN not connected", Toast.LENGTH_SHORT).show();
        }else{
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + UNF.server_host + ":" + UNF.server_port + "/dyn/viewConfigs"));
            startActivity(browserIntent);
        }
    }
}
