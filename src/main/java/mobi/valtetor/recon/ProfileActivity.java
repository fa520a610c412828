/*
 * Lets the user view, edit and randomize a mock profile stored on the server. All of it goes
 * through UNF's 'profile' request, carrying the auth token and an 'option' of download, update or
 * random. onCreate closes the screen at once when UNF.connectToMeddle is false; otherwise it loads
 * the layout and fills the fields from the downloaded JSON. The same views, looked up by id in
 * each method, carry data both ways: pullProfile writes them, onSubmitProfile reads them, and
 * onRandomizedClicked fills them locally until the user submits.
 */
package mobi.valtetor.recon;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    private static String TAG = "ProfileActivity";
    /**
     * Alphabet for generateRandom: 26 lowercase letters then 26 uppercase, so aToZLength is 52.
     */
    private static String aToZ = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static int aToZLength = aToZ.length();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must still be called before returning, as Activity requires. finish()
        // then closes the screen before any layout is set or view is looked up.
        if(!UNF.connectToMeddle)
        {
            Toast.makeText(this, "VPN not connected", Toast.LENGTH_SHORT).show();
            finish();
            super.onCreate(savedInstanceState);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        pullProfile();
    }
    public void pullProfile() {
        HashMap<String, String> postData = new HashMap<String, String>();
        // 'download' asks the profile request for the stored data, which the code below parses as
        // JSON.
        postData.put("option", "download");
        postData.put("authToken", UNF.authToken);
        String postBody = UNF.populatePOSTBodyFromHashMap(postData);

        String response = UNF.requestInfoFromServer("profile", postBody);

        // A null or empty reply leaves the fields as laid out, and the literal 'NOPROFILE' is
        // handled as no stored profile.
        if (response != null && !response.equals("")) {
            if (response.equals("NOPROFILE")) {
                Toast.makeText(this, "No profile is stored in the server.", Toast.LENGTH_LONG).show();
            } else {
                try {
                    // using json
                    JSONObject json = new JSONObject(response);
                    EditText editTextMockEmail = (EditText) findViewById(R.id.editText_mockEmail);
                    EditText editTextFirstName = (EditText) findViewById(R.id.editText_firstName);
                    EditText editTextLastName = (EditText) findViewById(R.id.editText_lastName);
                    EditText editTextZipCode = (EditText) findViewById(R.id.editText_zipCode);
                    EditText editTextCityCountry = (EditText) findViewById(R.id.editText_cityCountry);
                    EditText etBirthday = (EditText) findViewById(R.id.editText_birthday);
                    Spinner spinner = (Spinner) findViewById(R.id.spinner_gender);

                    // Each getString throws JSONException if its key is missing, which stops the
                    // rest of the fill. Fields set before the missing key keep their new values.
                    editTextMockEmail.setText(json.getString("r_mock_email"));
                    editTextFirstName.setText(json.getString("r_first_name"));
                    editTextCityCountry.setText(json.getString("r_city_country"));
                    editTextLastName.setText(json.getString("r_last_name"));
                    editTextZipCode.setText(json.getString("r_zip_code"));
                    etBirthday.setText(json.getString("r_birthday"));
                    // Spinner index 0 is taken to be 'Male', and any other value, including a
                    // different letter case, selects index 1. This has to match the order of the
                    // spinner's entries.
                    if (json.getString("r_gender").equals("Male")) {
                        spinner.setSelection(0);
                    } else {
                        spinner.setSelection(1);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, response);
                    e.printStackTrace();
                }
            }
        }
    }

    public void onSubmitProfile(View v) {
        EditText editTextMockEmail = (EditText) findViewById(R.id.editText_mockEmail);
        EditText editTextFirstName = (EditText) findViewById(R.id.editText_firstName);
        EditText editTextLastName = (EditText) findViewById(R.id.editText_lastName);
        EditText editTextZipCode = (EditText) findViewById(R.id.editText_zipCode);
        EditText editTextCityCountry = (EditText) findViewById(R.id.editText_cityCountry);
        EditText etBirthday = (EditText) findViewById(R.id.editText_birthday);
        Spinner spinner = (Spinner) findViewById(R.id.spinner_gender);
        // The cast requires the spinner to hold string entries. The selected text, such as 'Male',
        // is sent unchanged, and that is what pullProfile compares against.
        String gender = (String) spinner.getSelectedItem();
        Log.d(TAG, gender);
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("r_mock_email", editTextMockEmail.getText().toString());
        postData.put("r_first_name", editTextFirstName.getText().toString());
        postData.put("r_last_name", editTextLastName.getText().toString());
        postData.put("r_zip_code", editTextZipCode.getText().toString());
        postData.put("r_city_country", editTextCityCountry.getText().toString());
        postData.put("r_birthday", etBirthday.getText().toString());
        postData.put("r_gender", gender);
        postData.put("authToken", UNF.authToken);
        // The option 'update' sets this request apart from the download and random requests, which
        // use the same 'profile' endpoint.
        postData.put("option", "update");
        String postBody = UNF.populatePOSTBodyFromHashMap(postData);
        String response = UNF.requestInfoFromServer("profile", postBody);
        // Expects a JSON object with a boolean 'success'. A reply that cannot be parsed is logged
        // and shown to the user in a toast.
        if (!response.equals("")) {
            try {
                JSONObject json = new JSONObject(response);
                boolean succeed = json.getBoolean("success");
                if (succeed) {
                    Toast.makeText(this, "Profile updated", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Profile updating failed :(", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Log.e(TAG, response);
                e.printStackTrace();
                Toast.makeText(this, "Bad response:" + response, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void onRandomEveryTimeClicked(View v) {
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("authToken", UNF.authToken);
        // Sends only the token and option; no field values go with it, and the fields on screen
        // are not changed.
        postData.put("option", "random");
        String postBody = UNF.populatePOSTBodyFromHashMap(postData);
        String response = UNF.requestInfoFromServer("profile", postBody);
        // A 'success' of false gives a failure toast, and a reply that cannot be parsed only
        // prints a stack trace.
        if (!response.equals("")) {
            try {
                JSONObject json = new JSONObject(response);
                boolean succeed = json.getBoolean("success");
                if (succeed) {
                    Toast.makeText(this, "Randomize Every Time", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Couldn't complete the action!", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nothing is sent from here: the values only fill the fields and reach the server when the
     * user submits.
     */
    public void onRandomizedClicked(View v) {
        EditText editTextMockEmail = (EditText) findViewById(R.id.editText_mockEmail);
        EditText editTextFirstName = (EditText) findViewById(R.id.editText_firstName);
        EditText editTextLastName = (EditText) findViewById(R.id.editText_lastName);
        EditText editTextZipCode = (EditText) findViewById(R.id.editText_zipCode);
        EditText editTextCityCountry = (EditText) findViewById(R.id.editText_cityCountry);
        EditText etBirthday = (EditText) findViewById(R.id.editText_birthday);

        String fn = generateRandom(8);
        editTextFirstName.setText(fn);
        String email = fn + "@" + generateRandom(5) + ".com";
        editTextMockEmail.setText(email.toLowerCase());
        editTextLastName.setText(generateRandom(8));
        String zipCode = generateRandomNumbers(5);
        editTextZipCode.setText(zipCode);
        // The one network call in the randomizer: the random ZIP is looked up by getCityCountry,
        // and a ZIP with no match gives 'Unknown'.
        editTextCityCountry.setText(getCityCountry(zipCode));
        etBirthday.setText(getRandomDate());
        Toast.makeText(this, "Random Profile created", Toast.LENGTH_SHORT).show();
    }

        /**
         * Builds a string of the given length from letters drawn evenly from aToZ, using a new
         * Random on each call; a length of 0 gives an empty string.
         */
        private String generateRandom(int length) {
        Random rand = new Random();
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int randIndex = rand.nextInt(aToZLength);
            res.append(aToZ.charAt(randIndex));
        }
        return res.toString();
    }

    /**
     * Each position is a digit from 0 to 9, so leading zeros are kept, e.g. '04217', and the
     * result is always exactly length characters long.
     */
    private String generateRandomNumbers(int length) {
        Random rand = new Random();
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int randIndex = rand.nextInt(10);
            res.append(randIndex);
        }
        return res.toString();
    }

    /**
     * Returns 'city, state, country' from the lookup service's JSON, 'Unknown' when the JSON has
     * an 'error' key, and an empty string when the reply cannot be parsed.
     */
    private String getCityCountry(String zipcode) {
        String link = "http://ziptasticapi.com/" + zipcode;
        String cityCountry = "";

        String response = UNF.requestByLink(link);
        try {
            Log.d(TAG, response);
            JSONObject json = new JSONObject(response);
            if (json.has("error")) {
                cityCountry = "Unknown";
            } else {
                cityCountry = json.getString("city") + ", ";
                cityCountry += json.getString("state") + ", ";
                cityCountry += json.getString("country");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cityCountry;
    }

    /**
     * Builds M/D/YYYY text with the year from 1915 to 2014. Capping days at 28 keeps the date
     * valid in every month. For example, nextInt results 1, 27 and 99 give '2/28/2014'.
     */
    private String getRandomDate() {
        String randDate = "";
        Random rand = new Random();
        // month 1-12, day 1-28
        randDate += (rand.nextInt(12) + 1) + "/";
        randDate += (rand.nextInt(28) + 1) + "/";
        randDate += rand.nextInt(100) + 1915;
        return randDate;
    }
}
