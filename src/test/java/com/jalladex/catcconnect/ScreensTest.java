/*
 * Checks what each screen shows when opened as the app opens it. Covered are start routing on the
 * stored state, moving between registration and authentication, the main list's rows and the
 * details shown when one is tapped, About, and the drawer and options menu. Most tests build
 * MainActivity straight from the fixed alerts reply ROWS, so no registration or log-in is needed.
 * Only launchRoutesOnTheStoredState goes through LaunchActivity.
 */
package com.jalladex.catcconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

/** The screens and the main screen's rows, each opened as the app opens it. */
public class ScreensTest extends AppHarness {

    /**
     * One item of each list kind, plus a second appointment, A8, that has only a care provider.
     * Its row shows just that name, and tapping it shows the JSON error for the missing datetime
     * instead of its fields.
     */
    static final String ROWS = reply(
            "{\"appointmentId\":\"A9\",\"careProvider\":\"Dr. Roy\",\"datetime\":\"2027-04-01 13:45 EST\","
                    + "\"duration\":\"30\",\"location\":\"Room 9\"},{\"appointmentId\":\"A8\",\"careProvider\":\"Dr. Bad\"}",
            "{\"sampleId\":\"S9\",\"datetime\":\"2027-04-02 08:00 EST\",\"location\":\"Laboratory\"}",
            "{\"doseId\":\"D9\",\"datetime\":\"2027-04-03 10:00 EST\",\"location\":\"Pharmacy\"}",
            "{\"message\":\"Bring your health card.\"}");

    @Test
    public void launchRoutesOnTheStoredState() {
        launch();
        RegisterPageActivity registration = follow(RegisterPageActivity.class);
        // A first start must write state "0" and open a form whose spinners hold 117 years, months
        // starting at January, and 31 days, with Next hidden.
        assertEquals("0", stored("state"));
        assertEquals(117, ((Spinner) registration.findViewById(R.id.spinnerYear)).getCount());
        assertEquals("January", ((Spinner) registration.findViewById(R.id.spinnerMonth)).getItemAtPosition(0));
        assertEquals(31, ((Spinner) registration.findViewById(R.id.spinnerDay)).getCount());
        assertEquals(View.INVISIBLE, registration.findViewById(R.id.nextButton).getVisibility());

        // Setting state "1" alone routes launch to authentication.
        store("DATABASE").edit().putString("state", "1").commit();
        launch();
        follow(AuthenticationPageActivity.class);
    }

    @Test
    public void nextAndBackMoveBetweenRegistrationAndAuthentication() {
        store("DATABASE").edit().putString("state", "1").commit();
        RegisterPageActivity registration = Robolectric.buildActivity(RegisterPageActivity.class).setup().get();
        // Next shows because the state is already "1"; it opens authentication, whose Back reopens
        // registration.
        assertEquals(View.VISIBLE, registration.findViewById(R.id.nextButton).getVisibility());
        click(registration, R.id.nextButton);
        click(follow(AuthenticationPageActivity.class), R.id.backButton);
        follow(RegisterPageActivity.class);
    }

    @Test
    public void rowsShowTheirFieldsAndTheirDetailsOnTap() {
        MainActivity main = main(ROWS);
        List<String> rows = rows(main);
        assertEquals(Arrays.asList("Appointments", "Dr. Roy 2027-04-01 13:45 EST", "Dr. Bad", "Samples",
                "Next sample 2027-04-02 08:00 EST", "Doses", "Next Dose 2027-04-03 10:00 EST", "Notices",
                "Bring your health card."), rows.subList(0, 9));

        // Expected details, indexed by the row's child position in the list; null marks header
        // rows, which are not tapped. The details drop leading zeros from month and day and leave
        // out the time zone, unlike the rows.
        String[] details = {null, "Appointment\nDr. Roy\n2027-4-1 13:45\nRoom 9", "No value for datetime", null,
                "Sample\n2027-4-2\nLaboratory", null, "Dose\n2027-4-3\nPharmacy", null, "Notice\nBring your health card."};
        for (int i = 0; i < details.length; i++) {
            if (details[i] != null) {
                ((ViewGroup) main.findViewById(R.id.fragment_container)).getChildAt(i).performClick();
                assertEquals(details[i], alert());
            }
        }
    }

    @Test
    public void aboutShowsTheVersion() {
        pick(main(ROWS), R.id.nav_about);
        AboutActivity about = follow(AboutActivity.class);
        // The version number that AboutActivity shows after the app name.
        assertTrue(((TextView) about.findViewById(R.id.aboutText)).getText().toString().contains("1.01.00"));
    }

    @Test
    public void backClosesTheOpenDrawerAndSettingsDoesNothing() {
        MainActivity main = main(ROWS);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is fully open at once; back must then close it
        // rather than finish the activity.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        // Closing slides, so a second of looper time passes before the drawer can report itself
        // closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // as a frame's drawing would, once the slide's time is over
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        Menu options = new RoboMenu(main);
        main.onCreateOptionsMenu(options);
        // Settings reports the item as handled, yet starts no screen and leaves the activity open.
        assertTrue(main.onOptionsItemSelected(options.findItem(R.id.action_settings)));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }
}
