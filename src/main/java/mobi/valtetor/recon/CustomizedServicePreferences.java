/*
 * Holds string keys shared in the app; SHARED_STATUSES names the preferences file where the push
 * service and AlertActivity store the current alert id.
 */
package mobi.valtetor.recon;

/**
 * Shared preferences used locally
 */
public class CustomizedServicePreferences {
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String NOTIFICATION_RECEIVED = "notificationReceived";
    public static final String NETWORK_CHANGE = "networkStatusChanged";
    public static final String SHARED_STATUSES = "sharedStatuses";
}
