/*
 * Shows the details of one alert and lets the user send a rule for it. onCreate requires
 * UNF.connectToMeddle, fills the three spinners and pulls the alert named by the IASP.alertID
 * extra. pullAlert keeps the parsed JSON in currentData and shows the host, the leaked key and
 * value, the path and the threat text. onSetTheRuleButtonClicked turns spinner positions into
 * action, range and protocol codes and posts them with the auth token and the alert id from
 * currentData, so a successful pull must come first.
 */
package mobi.valtetor.recon;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide options to user to take an action on an alert
 */
public class AlertActivity extends AppCompatActivity {
    private static final String TAG = "AlertActivity";
    /**
     * Alert JSON from the last pull; it stays null until then, and while it is null the rule
     * button only shows "No alert."
     */
    private JSONObject currentData;
    private SharedPreferences sp;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // Without the connection flag the activity closes at once, and super.onCreate is still
        // called before returning, as Android requires.
        if( !UNF.connectToMeddle ) {
            Toast.makeText(this, "VPN not connected", Toast.LENGTH_SHORT).show();
            finish();
            super.onCreate(savedInstanceState);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        setSpinners();
        Bundle args = getIntent().getExtras();
        sp = getSharedPreferences(CustomizedServicePreferences.SHARED_STATUSES,MODE_PRIVATE);
        if( args != null && args.containsKey(IASP.alertID)) {
            // The extra is turned into text and parsed. For example, -1 gives "No alert." and
            // closes the activity, while 0 is not negative and is still pulled.
            String aid = args.get(IASP.alertID).toString();
            Log.d(TAG,"pull alert:"+aid);
            if (Integer.parseInt(aid) < 0) {
                Log.d(TAG, args.get(IASP.alertID).toString());
                Toast.makeText(this, "No alert.", Toast.LENGTH_LONG).show();
                finish();
            }
            else {
                pullAlert(args);
            }
        }
        else{
            Log.d(TAG,"network host:"+UNF.server_host);
            Log.d(TAG,"network port:"+UNF.server_port);
            Toast.makeText(this, "No alert.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Each spinner's items come from a string-array resource. The rule button sends the selected
     * positions as codes, so reordering an array changes what is sent.
     */
    public void setSpinners(){
        Spinner spinner = (Spinner)findViewById(R.id.spinner_actions);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.recon_actions, android.R.layout.simple_spinner_item);
        spinner.setAdapter(adapter);
        spinner = (Spinner)findViewById(R.id.spinner_range);
        adapter = ArrayAdapter.createFromResource(this, R.array.recon_host_range, android.R.layout.simple_spinner_item);
        spinner.setAdapter(adapter);
        spinner = (Spinner)findViewById(R.id.spinner_protocol);
        adapter = ArrayAdapter.createFromResource(this, R.array.recon_protocols, android.R.layout.simple_spinner_item);
        spinner.setAdapter(adapter);
    }

    public void pullAlert(Bundle args){
        int r_alert_id = args.getInt(IASP.alertID);
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put(IASP.authTokenName, UNF.authToken);
        postData.put(IASP.alertID, "" + r_alert_id);
        // Only positive ids are saved to preferences and UNF.currentAlertId; an id of 0 is still
        // requested but not stored.
        if( r_alert_id > 0 ) {
            sp.edit().putInt(IASP.alertID, r_alert_id).apply();
            UNF.currentAlertId = r_alert_id;
        }
        String postBody = UNF.populatePOSTBodyFromHashMap(postData);
        String response = UNF.requestInfoFromServer(IASP.eventPullAlert, postBody);
        // A null or empty response leaves the screen open with no alert shown.
        if( response != null && !response.equals("") ) {
            // "Timeout" and "Unknown" are handled as error markers and close the activity; any
            // other text is parsed as alert JSON.
            switch(response){
                case "Timeout": Toast.makeText(this,"Connection timeout, try later!",Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case "Unknown": Toast.makeText(this,"Unknown Error",Toast.LENGTH_LONG).show();
                    finish();
                    break;
                default:
                    try {
                        Log.d(TAG, response);
                        JSONObject json = new JSONObject(response);
                        // An empty object {} leaves currentData null, so the rule button then
                        // reports "No alert."
                        if (json.length() > 0) {
                            currentData = json;
                            TextView tv1 = (TextView) findViewById(R.id.toInfo);
                            tv1.setText(json.getString(IASP.dstHost));

                            TextView tv2 = (TextView) findViewById(R.id.leakedInfo);
                            String description = json.getString(IASP.reconType);
                            // Known type codes are swapped for their description from
                            // UNF.typeDesc, and unknown codes are shown as they are. For example,
                            // key "k", value "v" and description D display as "k=v,\n which is D".
                            if( UNF.typeDesc.containsKey(description) ){
                                description = UNF.typeDesc.get(description);
                            }
                            Log.d(TAG,description);
                            String tv2String = json.getString(IASP.reconKey) + "=" + json.getString(IASP.reconValue) + ",\n which is " + description;
                            tv2.setText(tv2String);

                            // The path field is optional, so the path view is set only when the
                            // JSON has it.
                            if (json.has(IASP.dstPath)) {
                                TextView tv3 = (TextView) findViewById(R.id.pathInfo);
                                tv3.setText(json.getString(IASP.dstPath));
                            }
                            TextView threat_content = (TextView) findViewById(R.id.threat_content);
                            // Threat text is set only for types found in UNF.threatDesc; otherwise
                            // the view keeps its layout text.
                            if( UNF.threatDesc.containsKey(json.getString(IASP.reconType))){
                                threat_content.setText(UNF.threatDesc.get(json.getString(IASP.reconType)));
                            }

                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "response:" + response);
                        e.printStackTrace();
                    }
            }
        }
    }

    public void onSetTheRuleButtonClicked(View view){
        if( currentData == null ) {
            Toast.makeText(this, "No alert.", Toast.LENGTH_LONG).show();
            return;
        }
        Spinner s_action = (Spinner)findViewById(R.id.spinner_actions);
        // The action is sent as the spinner position in text form, for example "0" for the first
        // item.
        String action = ""+s_action.getSelectedItemPosition();
        Spinner s_range = (Spinner)findViewById(R.id.spinner_range);
        int range = s_range.getSelectedItemPosition();
        String host = "";
        // Position 0 sends the destination host shown on screen, 1 sends "tk" and 2 sends "*"; any
        // other position sends an empty host.
        if( range == 0 ){
            TextView tv1 = (TextView) findViewById(R.id.toInfo);
            host = tv1.getText().toString();
        }
        else if( range == 1 ){
            host = "tk";
        }
        else if( range == 2 ){
            host = "*";
        }
        Spinner s_protocol = (Spinner)findViewById(R.id.spinner_protocol);
        int protocol = s_protocol.getSelectedItemPosition();
        try{
            // Protocol position 0 is sent as 1, and every other position as -1.
            if( protocol == 0 ){
                protocol = 1;
            }
            else{
                protocol = -1;
            }
            HashMap<String, String> postData = new HashMap<String, String>();
            postData.put(IASP.action, action);
            postData.put(IASP.rangeHost, host);
            postData.put(IASP.protocol, ""+protocol);
            postData.put(IASP.authTokenName, UNF.authToken);
            // The alert id comes from the pulled JSON, not from the intent. If the JSON lacks it,
            // the JSONException is caught below and nothing is posted.
            postData.put(IASP.alertID, currentData.getString(IASP.alertID));
            String postBody = UNF.populatePOSTBodyFromHashMap(postData);
            Log.d(TAG, postBody);
            String response = UNF.requestInfoFromServer(IASP.eventApplyRule, postBody);
            if( !response.equals("") ) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Only a true "success" field shows the confirmation toast; false is just
                    // logged, and unparsable text is logged as a bad response.
                    boolean succeed = json.getBoolean("success");
                    if (succeed) {
                        Log.d(TAG, "Rule applied.");
                        Toast.makeText(this, "Rule applied.", Toast.LENGTH_LONG).show();
                    } else {
                        Log.d(TAG, "Operation failed");
                    }
                } catch (JSONException je) {
                    Log.d(TAG, "Bad response:" + response);
                }
            }
        }
        catch( JSONException e ){
            e.printStackTrace();
        }
    }
}
