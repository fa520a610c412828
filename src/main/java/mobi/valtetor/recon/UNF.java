/*
 * Static helpers and process-wide state for talking to the proxy server over plain HTTP. init
 * stores the host and port and fills two tables that map each recon_* data type to a short noun
 * phrase and to a sentence about its privacy risk. testConnection sets connectToMeddle, which
 * initToken checks before it registers. initToken loads or fetches the token into authToken, which
 * callers add to form bodies built by the populate methods and post through requestInfoFromServer.
 * The request helpers return the reply as one string, or the sentinels "", "Timeout" or "Unknown",
 * instead of throwing.
 */
package mobi.valtetor.recon;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UNF {
    public static String server_host;
    public static String server_port;
    /**
     * Both maps hold the same keys once init has run, and both are null before that.
     */
    public static HashMap<String, String> typeDesc;
    public static HashMap<String, String> threatDesc;

    private static String TAG = "UNF";

    /**
     * Sent unchanged in posts until initToken replaces it with a cached or newly registered token.
     */
    public static String authToken = "unknown";
    public static long authTime = -1;
    public static boolean tokenRetrieved = false;
    /**
     * Written only by testConnection. It stays false until a probe succeeds, so initToken skips
     * registration before then.
     */
    public static boolean connectToMeddle = false;
    public static boolean isDebugging = true;

    public static int currentAlertId = -1;

    /**
     * Must run before any request helper, because server_host and server_port go straight into
     * every URL. Calling it again replaces both maps.
     */
    public static void init(String sh, String sp){
        server_host = sh;
        server_port = sp;

        typeDesc = new HashMap<String, String>();
        threatDesc = new HashMap<String, String>();

        typeDesc.put("recon_imei", "an IMEI number");
        typeDesc.put("recon_imsi", "an IMSI number");
        typeDesc.put("recon_iccid", "an ICCID number");
        typeDesc.put("recon_meid","an MEID number");
        typeDesc.put("recon_pswd","your password");
        typeDesc.put("recon_firstName","a first name");
        typeDesc.put("recon_lastName","a last name");
        typeDesc.put("recon_middleName","a middle name");
        typeDesc.put("recon_androidid","an Android ID");
        typeDesc.put("recon_gender","the gender");
        typeDesc.put("recon_macAddr","a MAC address");
        typeDesc.put("recon_relationship","the relationship status");
        typeDesc.put("recon_email","an emaill address");
        typeDesc.put("recon_username","a user name");
        typeDesc.put("recon_ifa_id","an iOS Ads tracking ID");
        typeDesc.put("recon_location","the GPS location");
        typeDesc.put("recon_address","a mailing/home/working address");
        typeDesc.put("recon_zipcode","a zip code");
        typeDesc.put("recon_phonenumber","a phone number");
        typeDesc.put("recon_customized","information defined by you");

        threatDesc.put("recon_imei","This identifier allows various organizations to track you as you use apps and browse the Web");
        threatDesc.put("recon_imsi","This identifier allows various organizations to track you as you use apps and browse the Web");
        threatDesc.put("recon_iccid","This identifier allows various organizations to track you as you use apps and browse the Web");
        threatDesc.put("recon_meid","This identifier allows various organizations to track you as you use apps and browse the Web");
        threatDesc.put("recon_pswd","Your password can be read by others over the Internet, and when using public/open WiFi hotspots.");
        threatDesc.put("recon_firstName","Your name reveals your identity to eavesdroppers");
        threatDesc.put("recon_lastName","Your name reveals your identity to eavesdroppers");
        threatDesc.put("recon_middleName","Your name reveals your identity to eavesdroppers");
        threatDesc.put("recon_androidid","This identifier allows various organizations to track you as you use apps and browse the Web");
        threatDesc.put("recon_gender","Your gender is being revealed to this party, which may use it to customize ads or other content");
        threatDesc.put("recon_macAddr","This identifier allows various organizations to track you as you use apps and browse the Web");
        threatDesc.put("recon_relationship","Your relationship status is being shared with this party, and it might be used to customize content");
        threatDesc.put("recon_email","Your e-mail address is shared with this party, and may be used to contact you.");
        threatDesc.put("recon_username","Your username can be learned by eavedroppers on the network");
        threatDesc.put("recon_ifa_id","This identifier allows various organizations to track you as you use apps and browse the Web");
        threatDesc.put("recon_location","Your location can be used to track where you are over time, and where your home/work are located");
        threatDesc.put("recon_address","Your location can be used to track where you are over time, and where your home/work are located");
        threatDesc.put("recon_zipcode","Your location can be used to track where you are over time, and where your home/work are located");
        threatDesc.put("recon_phonenumber","Your phone number allows other parties to track and call you");
        threatDesc.put("recon_customized","information defined by you");
    }

    /**
     * The token is cached in token.txt inside localFolder. If the file is missing and the flag is
     * set, the method registers with the server and writes the reply to the file. If the file is
     * missing and the flag is false, authToken keeps its current value. If the file exists, only
     * its first line is used, trimmed, and no request is made.
     */
    public static void initToken(String localFolder){
        Log.d(TAG, "initToken");
        Log.d(TAG, localFolder);
        File file = new File(localFolder, "token.txt");
        if (!file.exists()) {
            if (connectToMeddle) {
                Log.d(TAG, "Get from server");
                /*Request to server to get token*/
                String response = requestInfoFromServer("register", null);
                try {
                    // Any of the three sentinels means no token came back. Nothing is then cached,
                    // so a later call tries to register again.
                    if (!response.equals("Unknown") && !response.equals("Timeout") && !response.equals("")) {
                        BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                        bw.write(response);
                        bw.close();
                        authToken = response;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "ddd2");
                    e.printStackTrace();
                }
            }
        } else {
            Log.d(TAG, "Get from file");
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line = br.readLine();
                // An empty file leaves authToken unchanged.
                if (line != null)
                    authToken = line.trim();
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String requestInfoFromServer(String event, String postData){
        String response = "";
        try {
            String req_url = "http://" + server_host + ":" + server_port + "/app?event=" + event;
            Log.d(TAG, req_url);
            URL url = new URL(req_url);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The one-second limit covers only connecting, and no read timeout is set here.
            conn.setConnectTimeout(1000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // getOutputStream opens the connection, so the request goes out even when postData is
            // null.
            OutputStream os = conn.getOutputStream();

            if(postData != null) {
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(postData);
                writer.flush();
                writer.close();
            }

            os.close();

            // getResponseCode completes the exchange. A non-200 reply is reported as "", the same
            // as an empty 200 body.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line;
                while ((line = br.readLine()) != null) {
                    response += line;
                }
                br.close();
            }else {
                response = "";
            }
        }catch (java.net.SocketTimeoutException e) {
            response = "Timeout";
            e.printStackTrace();
        }catch (IOException e){
            response = "Unknown";
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Builds a URL-encoded form body, with spaces turned into "+". Pairs come out in HashMap
     * iteration order, so {r_coarse=true, authToken=a b} gives "r_coarse=true&authToken=a+b" or
     * the two pairs swapped. Null or empty input gives "".
     */
    public static String populatePOSTBodyFromHashMap(HashMap<String, String> params){
        if(params == null || params.size() == 0)
            return "";

        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Map.Entry<String, String> entry : params.entrySet()){
            // The flag places "&" between pairs but not before the first one.
            if (first)
                first = false;
            else
                result.append("&");

            try {
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.d(TAG, entry.getKey());
            }
        }
        return result.toString();
    }

    /**
     * Same encoding for a JSONObject. getString turns non-string values into text, so 5 becomes
     * "5".
     */
    public static String populatePOSTBodyFromJson(JSONObject params){
        if(params == null || params.length() == 0)
            return "";

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> iter = params.keys();
        while(iter.hasNext()){
            String key = iter.next();
            if (first)
                first = false;
            else
                result.append("&");

            try {
                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(params.getString(key), "UTF-8"));
            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * GET version of requestInfoFromServer for a full URL. It has the same one-second connect
     * limit and the same "", "Timeout" and "Unknown" results, and it logs errors through Log
     * instead of printing them.
     */
    public static String requestByLink(String link){
        String response = "";
        try {
            Log.d(TAG, link);
            URL url = new URL(link);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(1000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line;
                while ((line = br.readLine()) != null) {
                    response += line;
                }
                br.close();
            }else {
                response = "";
            }
        }catch (java.net.SocketTimeoutException e) {
            response = "Timeout";
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (IOException e){
            response = "Unknown";
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return response;
    }

    public static void testConnection(){
        // The probe URL has no port, so it uses HTTP's default port 80 rather than server_port.
        // Every call overwrites connectToMeddle.
        connectToMeddle = isConnectedToServer("http://" + server_host, 1000);
        if(connectToMeddle)
            Log.d(TAG, "connected");
    }

    /**
     * Returns true as soon as connect() succeeds, without checking any response code. Any
     * exception, including a malformed URL, gives false.
     */
    public static boolean isConnectedToServer(String url, int timeout) {
        boolean connected;
        try {
            Log.d(TAG, url);
            URL myUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
            connection.setConnectTimeout(timeout);
            connection.connect();
            connection.disconnect();
            connected = true;
        } catch (Exception e) {
            e.printStackTrace();
            connected = false;
        }

        return connected;
    }

    /**
     * Returns true without making any network call.
     */
    public static boolean postFormToServer(){
        return true;
    }
}
