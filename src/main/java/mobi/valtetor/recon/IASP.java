/*
 * Collects the string constants used as field names and event names when talking to the server.
 * The "r_" values name fields in alert JSON, POST bodies and push payloads. The event constants
 * are passed to UNF.requestInfoFromServer to pick the server action. The "recon_" values form a
 * further key set. Interface fields are implicitly public static final, so these are compile-time
 * constants.
 */
package mobi.valtetor.recon;

/**
 * This class defines constants used in this app
 */
public interface IASP
{
    /**
     * These are the alert JSON fields that AlertActivity.pullAlert reads; the destination path is
     * the only one it checks for before reading.
     */
    String reconType = "r_type";
    String reconKey = "r_key";
    String reconValue = "r_value";
    String dstHost = "r_dst_host";
    String dstPath = "r_dst_path";

    String messageContent = "r_message";
    /**
     * This has the same text as the event hard-coded in the history URL that
     * ActionGcmListenerService builds.
     */
    String eventPullHistory = "pullhistory";
    String eventPullAlert = "alert";
    /**
     * This one key serves as the intent extra, the preferences key, the POST field and the alert
     * JSON field; the push payload uses the same literal text.
     */
    String alertID = "r_alert_id";
    String appName = "r_app_name";
    String zipCode = "r_zip_code";
    String cityCountry = "r_city_country";
    String gender = "r_gender";
    String birthday = "r_birthday";
    String validTime = "r_valid_time";
    String mockEmail = "r_mock_email";
    String reconDescription = "r_description";
    String reconPontentialThreat = "r_ptt_threat";
    String reconConfigBlock = "r_block";
    String reconConfigRandID = "r_rand_device";
    String reconConfigCoarse = "r_coarse";
    String reconConfigHoldInsecure = "r_insecure";
    String reconSettingKey = "r_setting_key";
    String reconSettingValue = "r_setting_value";
    String defaultAction = "r_default_action";
    String otherActions = "r_other_actions";
    String changedAction = "r_change_action";
    String reconUSERNAME = "recon_username";
    String reconPASSWORD = "recon_pswd";
    String regId = "r_reg_id";

    String eventGetRules = "getrules";
    /**
     * The rule post sends this event with the action, range host, protocol, auth token and alert
     * id fields.
     */
    String eventApplyRule = "rule";
    String eventApplyAction = "applyaction";
    String rangeHost = "r_range";
    String protocol = "r_protocol";
    /**
     * This is the POST field name under which UNF.authToken is sent with both alert pulls and rule
     * posts.
     */
    String authTokenName = "authToken";
    String authTime = "authTime";
    String eventHistory = "history";
    String eventSettingConfiguration = "config";
    String eventSubmitProfile = "profile";
    String eventUpdateToken = "token";
    String eventRegisterDevice = "register";
    String action = "r_action";
    String actionDetail = "r_action_detail";

    String reconFIRSTNAME = "recon_firstName";
    String reconMIDDLENAME = "recon_middleName";
    String reconLASTNAME = "recon_lastName";
    String reconGENDER = "recon_gender";
    String reconIMEI = "recon_imei";
    String reconIMSI = "recon_imsi";
    String reconICCID = "recon_iccid";
    String reconIFAID = "recon_ifa_id";
    String reconMACADDR = "recon_macAddr";
    String reconMEID = "recon_meid";
    String reconLOCATION = "recon_location";
    String reconZipCode = "recon_zipcode";
    String reconADDRESS = "recon_address";
    String reconANDROIDID = "recon_androidid";
    String reconPHONENUMBER = "recon_phonenumber";
    String reconEMAIL = "recon_email";
    String reconRELATIONSHIP = "recon_relationship";
    String reconCUSTOMIZED = "recon_customized";

    String firstName = "r_first_name";
    String lastName = "r_last_name";
    String code_NOPROFILE = "NOPROFILE";
}
