/*
 * Drives the app's portal jobs end to end under Robolectric: registration, log-in by emailed code,
 * the start with a stored code, the main list, calendar sync, refresh, help and deregistration.
 * Each job runs through the app's own screens against the local portal that AppHarness starts.
 * Every test gets a new device id from AppHarness, so the portal meets each test's device as new.
 * Shared preferences are read, and sometimes edited, directly to check or set the app's state.
 * Network failure comes in two kinds: offline() removes the active network, while
 * portalUnreachable() keeps it but points HTTPS at a closed port. Each follow() call also asserts
 * the class of the next activity, so screens must be followed in the order the app starts them.
 */
package com.jalladex.catcconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/** The jobs that talk to the portal, through the app's own screens and the portal stand-in. */
public class PortalTest extends AppHarness {

    /**
     * The shared-preferences files that deregistration must leave empty. The deregister test
     * checks each by name and passes that name as the assertion message, so a failure says which
     * store kept data.
     */
    static final String[] STORES = {"DATABASE", "CALENDAR", "APPOINTMENTS", "BACKUPAPPOINTMENTS", "SAMPLES",
            "BACKUPSAMPLES", "DOSES", "BACKUPDOSES"};

    /**
     * Clears the active network in the shadow ConnectivityManager, so the app's connectivity check
     * finds none; this holds for the rest of the test.
     */
    static void offline() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /**
     * Robolectric's resolver shadow records, in order, each insert and delete made against the
     * calendar provider; events() and the deleted-URI checks read them back.
     */
    static ShadowContentResolver calendar() {
        return shadowOf(app().getContentResolver());
    }

    @Test
    public void registerOpensAuthenticationOrSaysWhyNot() {
        RegisterPageActivity registration = Robolectric.buildActivity(RegisterPageActivity.class).setup().get();
        // A blank health card must produce this alert and start no screen.
        register(registration, new String[] {"Gagnon", "", "1961", "December", "3"});
        assertEquals("Please enter your last name, health card number and date of birth.", alert());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // A non-null code means the portal accepted the details and printed a code. The app must
        // then store state "1", finish the form and open authentication.
        assertNotNull(emailedCode(() -> register(registration, GAGNON)));
        assertEquals("1", stored("state"));
        assertTrue(registration.isFinishing());
        follow(AuthenticationPageActivity.class);

        // Stored data gone, as on a new install: the same device again is already registered.
        store("DATABASE").edit().clear().commit();
        RegisterPageActivity again = Robolectric.buildActivity(RegisterPageActivity.class).setup().get();
        // With the stored state cleared, the form starts with Next hidden. The already-registered
        // reply must both alert and reveal Next, so the user can reach authentication without a
        // new code.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.nextButton).getVisibility());
        register(again, GAGNON);
        assertEquals("This device is already registered. Enter the code that was emailed to you.", alert());
        assertEquals(View.VISIBLE, again.findViewById(R.id.nextButton).getVisibility());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void logInByCodeOpensTheMainScreen() {
        RegisterPageActivity registration = Robolectric.buildActivity(RegisterPageActivity.class).setup().get();
        String code = emailedCode(() -> register(registration, GAGNON));
        AuthenticationPageActivity authentication = follow(AuthenticationPageActivity.class);
        EditText field = (EditText) authentication.findViewById(R.id.editTextAuthenticationCode);

        // A wrong code must alert and leave the state at "1". Only the emailed code moves it to
        // "2" and stores the code for later starts.
        field.setText("wrong");
        click(authentication, R.id.logInButton);
        assertEquals("The authentication code is not valid for this device.", alert());
        assertEquals("1", stored("state"));

        field.setText(code);
        click(authentication, R.id.logInButton);
        assertEquals("2", stored("state"));
        assertEquals(code, stored("authenticationCode"));
        assertTrue(rows(follow(MainActivity.class)).contains("Dr. Bergeron 2027-01-28 11:15 EST"));
    }

    @Test
    public void withoutNetworkOrPortalRegisterAndLogInShowTheConnectionAlert() throws Exception {
        portalUnreachable();
        // Pass 0 has a network but cannot reach the portal. The offline() call at the end of pass
        // 0 means pass 1 also has no network. Both passes must give the same alert and start no
        // screen.
        for (int pass = 0; pass < 2; pass++) {
            RegisterPageActivity registration = Robolectric.buildActivity(RegisterPageActivity.class).setup().get();
            register(registration, GAGNON);
            assertEquals("We have detected a problem with your internet connection.", alert());
            AuthenticationPageActivity authentication =
                    Robolectric.buildActivity(AuthenticationPageActivity.class).setup().get();
            click(authentication, R.id.logInButton);
            assertEquals("We have detected a problem with your internet connection.", alert());
            assertNull(shadowOf(app()).getNextStartedActivity());
            offline();
        }
    }

    @Test
    public void storedCodeLogsInByItself() throws Exception {
        logIn(GAGNON);
        // This launch finds state "2" and the stored code, so it goes straight to the main screen
        // without registering again.
        launch();
        assertTrue(rows(follow(MainActivity.class)).contains("Dr. Bergeron 2027-01-28 11:15 EST"));

        // The portal can't be reached: the main screen opens offline, from the stored copy.
        portalUnreachable();
        launch();
        assertTrue(rows(follow(MainActivity.class)).contains("Dr. Bergeron 2027-01-28 11:15 EST"));
        assertTrue(alert().startsWith("Failed internet connection, displaying previously cached version"));
    }

    @Test
    public void mainScreenListsTheSectionsWithTheConfigApplied() {
        List<String> rows = rows(logIn(TREMBLAY));
        assertEquals(Arrays.asList("Appointments", "Dr. Lefebvre 2027-02-09 09:30 EST",
                "Nurse Ouellet 2027-03-16 14:00 EST", "Samples", "Next sample 2027-02-02 08:00 EST", "Doses",
                "Next Dose 2027-02-05 10:00 EST", "Notices", "There are no Notices available."), rows.subList(0, 9));
        // Row 9 is the update timestamp, which changes from run to run, so only its form is
        // checked.
        assertTrue(rows.get(9).matches("Last Updated: \\S.*"));
        assertEquals(10, rows.size());
        // The alert lead times the test expects after log-in, in minutes. For example, 24 * 60 =
        // 1440 for the long appointment alert and 2 * 60 = 120 for the short one; the calendar
        // test finds these same numbers as reminder minutes.
        assertEquals(24 * 60, SharedData.appointment_alert_long);
        assertEquals(2 * 60, SharedData.appointment_alert_short);
        assertEquals(48 * 60, SharedData.sample_alert_long);
        assertEquals(3 * 60, SharedData.sample_alert_short);
        assertEquals(12 * 60, SharedData.dose_alert_long);
        assertEquals(60, SharedData.dose_alert_short);
    }

    /**
     * One appointment item with the fixed id A1, so two replies that differ only in datetime
     * describe the same appointment, moved.
     */
    static String appointment(String datetime) {
        return "{\"appointmentId\":\"A1\",\"careProvider\":\"Dr. Roy\",\"datetime\":\"" + datetime
                + "\",\"duration\":\"30\",\"location\":\"Room 9\"}";
    }

    /** Each calendar event inserted, in order: its title, then the minutes of its reminders. */
    static List<String> events() {
        // A reminder insert appends its MINUTES to the last entry, so this relies on each event
        // being inserted before its reminders. For example, an event titled "Dr. Roy" followed by
        // reminders of 1440 and 120 gives "Dr. Roy 1440 120".
        List<String> events = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert : calendar().getInsertStatements()) {
            if (insert.getUri().equals(CalendarContract.Reminders.CONTENT_URI)) {
                events.add(events.remove(events.size() - 1) + " "
                        + insert.getContentValues().getAsInteger(CalendarContract.Reminders.MINUTES));
            } else {
                events.add(insert.getContentValues().getAsString(CalendarContract.Events.TITLE));
            }
        }
        return events;
    }

    @Test
    public void calendarHoldsAnEventWithTwoRemindersForEachListedItem() {
        String sample = "{\"sampleId\":\"S1\",\"datetime\":\"2027-04-02 08:00 EST\",\"location\":\"Laboratory\"}";
        String dose = "{\"doseId\":\"D1\",\"datetime\":\"2027-04-03 10:00 EST\",\"location\":\"Pharmacy\"}";
        // The first build starts from an empty calendar, and each listed item must get one event
        // and two reminders. The reminder minutes are the long and short lead times, e.g. 48 * 60
        // = 2880 and 3 * 60 = 180 for the sample.
        main(reply(appointment("2027-04-01 13:45 EST"), sample, dose, ""));
        assertEquals(Arrays.asList("Dr. Roy 1440 120", "Next Sample 2880 180", "Next Dose 720 60"), events());
        // The CALENDAR store maps each item id to its event id; -1 would mean the item was never
        // recorded.
        int appointmentEvent = store("CALENDAR").getInt("A1", -1);
        int sampleEvent = store("CALENDAR").getInt("S1", -1);

        // The next build: the appointment has moved, the sample is no longer listed.
        main(reply(appointment("2027-04-08 13:45 EST"), "", dose, ""));
        // Only the moved appointment is inserted again, as a fourth event. The unchanged dose is
        // not, so the total stays at four.
        assertEquals("Dr. Roy 1440 120", events().get(3));
        assertEquals(4, events().size());
        // The moved appointment's old event and the dropped sample's event are deleted, in that
        // order. Their ids leave the store, which keeps only A1 and D1.
        assertEquals(Arrays.asList(event(appointmentEvent), event(sampleEvent)), calendar().getDeletedUris());
        assertEquals(new HashSet<>(Arrays.asList("A1", "D1")), store("CALENDAR").getAll().keySet());
    }

    /**
     * The URI that deleting calendar event id records, built to compare with getDeletedUris().
     */
    static Uri event(int id) {
        return Uri.parse("content://com.android.calendar/events/" + id);
    }

    @Test
    public void withoutNetworkTheListIsRebuiltFromTheStoredCopyOrTheAppDeregisters() {
        List<String> online = rows(logIn(TREMBLAY));
        // Offline with a stored copy, the start must reach the main screen with the cached-version
        // alert and the same rows as the online build.
        offline();
        launch();
        MainActivity main = follow(MainActivity.class);
        assertTrue(alert().startsWith("Failed internet connection, displaying previously cached version"));
        assertEquals(online, rows(main));

        // Without BackupString there is nothing to show offline. The app opens the main screen,
        // returns to LaunchActivity, goes on to registration and empties the CALENDAR store.
        store("DATABASE").edit().remove("BackupString").commit();
        launch();
        follow(MainActivity.class);
        follow(LaunchActivity.class);
        follow(RegisterPageActivity.class);
        assertTrue(store("CALENDAR").getAll().isEmpty());
    }

    @Test
    public void refreshRestartsLaunchWhichFetchesAgain() {
        MainActivity main = logIn(GAGNON);
        // Refresh must finish the main screen and start LaunchActivity, whose new fetch rebuilds
        // the list.
        pick(main, R.id.nav_refresh);
        assertTrue(main.isFinishing());
        follow(LaunchActivity.class);
        assertTrue(rows(follow(MainActivity.class)).contains("Dr. Bergeron 2027-01-28 11:15 EST"));
    }

    @Test
    public void helpOpensAfterGetHelpAndItsBackReturns() {
        pick(logIn(GAGNON), R.id.nav_help);
        // peek leaves the intent queued, so follow() below still finds it; the help text travels
        // in the EXTRA_MESSAGE extra.
        Intent intent = shadowOf(app()).peekNextStartedActivity();
        assertTrue(intent.getStringExtra(SharedData.EXTRA_MESSAGE).startsWith("CATC Connect lists your appointments"));
        HelpActivity help = follow(HelpActivity.class);
        WebView page = (WebView) help.findViewById(R.id.helpText);
        // The shadow WebView keeps the data of the last loadData call, which must contain the help
        // page's heading.
        assertTrue(shadowOf(page).getLastLoadData().data.contains("CATC Connect Help"));
        click(help, R.id.helpBackButton);
        assertTrue(help.isFinishing());
    }

    @Test
    public void deregisterClearsTheDeviceAndItsCodeStopsWorking() {
        MainActivity main = logIn(TREMBLAY);
        String code = stored("authenticationCode");
        // TREMBLAY's list has two appointments, one sample and one dose, hence four calendar
        // entries; deregistering must delete all four events.
        assertEquals(4, store("CALENDAR").getAll().size());
        pick(main, R.id.nav_deregister);
        assertEquals(4, calendar().getDeletedUris().size());
        for (String name : STORES) {
            assertTrue(name, store(name).getAll().isEmpty());
        }
        follow(LaunchActivity.class);
        follow(RegisterPageActivity.class);

        // The portal no longer knows the code: a start that logs in with it returns to registration.
        store("DATABASE").edit().putString("state", "2").putString("authenticationCode", code).commit();
        // The restored state "2" makes launch log in with the old code. The portal's refusal must
        // reset the state to "0" and lead to registration.
        launch();
        assertTrue(alert().contains("The authentication code is not valid for this device."));
        assertEquals("0", stored("state"));
        follow(RegisterPageActivity.class);
    }
}
