/*
 * Covers the profile screen against the local server. A fresh registration has no stored profile.
 * A submitted profile returns when the screen opens again. The "Random every time" choice is kept
 * by the server. Randomize fills fields with generated values and looks up a city. The tests also
 * cover a submit while the server is gone and closing when the VPN is off.
 */
package mobi.valtetor.recon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ProfileActivityTest extends ServerTest {

    /**
     * Each call builds a new activity, which loads the profile from the server again.
     */
    private ProfileActivity open() {
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    private static String text(ProfileActivity profile, int id) {
        return ((EditText) profile.findViewById(id)).getText().toString();
    }

    @Test
    public void submittedProfileIsDownloadedNextTime() {
        ProfileActivity profile = open();
        // resetApp registered a new token, so the server holds no profile for it yet.
        assertEquals("No profile is stored in the server.", toast());
        ((EditText) profile.findViewById(R.id.editText_firstName)).setText("Ann");
        ((EditText) profile.findViewById(R.id.editText_zipCode)).setText("02115");
        ((Spinner) profile.findViewById(R.id.spinner_gender)).setSelection(1);
        // Gender index 1 is read back as "Female" below.
        click(profile, "Submit");
        assertEquals("Profile updated", toast());

        ProfileActivity again = open();
        // A second instance shows the submitted values, so they made the round trip through the
        // server.
        assertEquals("Ann", text(again, R.id.editText_firstName));
        assertEquals("02115", text(again, R.id.editText_zipCode));
        assertEquals("Female", ((Spinner) again.findViewById(R.id.spinner_gender)).getSelectedItem());
    }

    @Test
    public void randomEveryTimeIsKeptByServer() {
        click(open(), "Random every time");
        assertEquals("Randomize Every Time", toast());
        // The server's mock page shows the kept flag.
        assertTrue(UNF.requestByLink(SERVER + "/mock.html?auth=" + UNF.authToken).contains("Random every time: true"));
    }

    @Test
    public void randomizeFillsFieldsAndLooksUpCity() {
        ProfileActivity profile = open();
        click(profile, "Randomize");
        assertEquals("Random Profile created", toast());
        // Expected formats: an 8-letter first name, an email of 8 lowercase letters at a 5-letter
        // ".com" domain, a 5-digit zip code, and a birthday of month/day/year with one or two
        // digits for month and day.
        assertEquals(8, text(profile, R.id.editText_firstName).length());
        assertTrue(text(profile, R.id.editText_mockEmail).matches("[a-z]{8}@[a-z]{5}\\.com"));
        assertTrue(text(profile, R.id.editText_zipCode).matches("\\d{5}"));
        assertTrue(text(profile, R.id.editText_birthday).matches("\\d{1,2}/\\d{1,2}/\\d{4}"));
        // The look-up's table knows a handful of zip codes; any other gets its error, shown as "Unknown".
        String city = text(profile, R.id.editText_cityCountry);
        // The city is passed as the assertion message so that a failure shows the value.
        assertTrue(city, city.equals("Unknown") || city.endsWith(", US"));
    }

    @Test
    public void submitWithServerGoneShowsBadResponse() throws Exception {
        // Opened before the outage so that loading succeeds. Only the submit meets the "Unknown"
        // answer, which is not JSON and is shown after "Bad response:".
        ProfileActivity profile = open();
        withServerGone(() -> {
            click(profile, "Submit");
            assertEquals("Bad response:Unknown", toast());
        });
    }

    @Test
    public void notConnectedClosesProfile() {
        UNF.connectToMeddle = false;
        // Only create() runs, because the check and finish happen during creation.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).create().get();
        assertTrue(ShadowToast.showedToast("VPN not connected"));
        assertTrue(profile.isFinishing());
    }
}
