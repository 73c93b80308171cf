package com.jalladex.catcconnect;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/*
The activity that will be streamed in once the initialization has taken place and the user has been authenticated.
It will allow them to view the string received from the server to view their appointments, samples, doses and notices.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    //String array to store the results from the string passed in by the launching activity, using the given tokens as split points.
    String[] splits;

    //The alerts reply that splits came from, which createBackups stores for offline mode.
    String backup;

    //Create data and context objects.
    private Context c = this;
    SharedData data = new SharedData();


    @Override
    /*On initial creation of this activity (onCreate()) it does the following:
    1. Sets the ToolBar.
    2. Sets the NavigationView for the drawer.
    3. Determines if it is in offline mode (the message passed in is NoInternet), and if so uses the cached copy.
    4. Otherwise updates the database with the latest update time.
    5. Splits the resulting string using the tokens provided by the server.
    6. Calls config() to fetch the configuration before the page is built.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle is registered as the drawer listener so the toolbar icon follows the drawer
        // state, and syncState sets that icon to match the current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //Read the string passed in by the launching activity.
        Intent intent = getIntent();
        backup = intent.getStringExtra(SharedData.EXTRA_MESSAGE);

        //If the message passed in is actually 'NoInternet', pull from the database what was stored the last time a successful query was submitted.
        if(backup.equals("NoInternet")){
            //Display the alert letting the user know that they have not gotten the latest version of the app.
            data.displayAlert("Failed internet connection, displaying previously cached version of app. Please connect to the internet for up to date information.", c);

            //Pull the data from the backup String.
            SharedPreferences info = getSharedPreferences("DATABASE", MODE_PRIVATE);
            backup = info.getString("BackupString", "");

            //With no cached copy there is nothing to show, so deregister the user.
            if(backup.equals("")){
                // deregister only starts the request. endDeregister later clears the local stores
                // and returns to LaunchActivity.
                deregister();
                // This return keeps config() from running, because splitting an empty string
                // yields a single element and endConfig reads indexes 1 to 4.
                return;
            }
        }
        else{
            //Update the database with the time that the last successful database query was submitted.
            SharedPreferences database = getSharedPreferences("DATABASE", MODE_PRIVATE);
            SharedPreferences.Editor edit = database.edit();
            String date = DateFormat.getDateTimeInstance().format(new Date());
            // lastUpdate is written only on the online path, so in offline mode the time fragment
            // shows the previous successful update.
            edit.putString("lastUpdate", date);
            edit.commit();
        }


        //Split the string given at the token punctuation given here.
        splits = backup.split("\"appointments\":|\"sample\":|\"doses\":|\"notices\":");

        //Fetch the configuration, then build the page.
        config();
    }

    /*Attached to the xml, if the back button on the phone is pressed edit the view (what is being displayed) as follows:
     1. If the navigationbar on the left is open, close it.
     2. Otherwise, run the normal method.
    * */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press first. Only a closed drawer lets back leave the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    //Attached to the xml, Inflates the menu the activity.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    //Attached to the xml, Determines what action to take when an item in the options menu is pressed.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //If settings is pressed, consume the event without doing anything.
        int id = item.getItemId();


        // Returning true marks the settings event as handled even though it does nothing.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*Attached to the xml, Determines what action to take when an item on the Navigationbar is pressed.
  * */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        //Determines which option on the NavigationBar was pressed and then runs the corresponding function.

        /*
        If refresh is selected, go to the refresh() method, which restarts the LaunchActivity.
         */
        if (id == R.id.nav_refresh) {
            refresh();
        }

        /*
        If help is selected, go to the help() method, for requesting the help page from the server.
         */
        else if (id == R.id.nav_help) {
            help();
        }

        /*
        If about is selected, go to the about() method, for opening the AboutActivity.
         */
        else if (id == R.id.nav_about){
            about();
        }

        /*
        If deregister is selected, go to the deregister() method, for accessing the deregister function of the server.
         */
        else if (id == R.id.nav_deregister){
            deregister();
        }


        //Close the navigationbar on the left, as the view has now changed.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes after every selection, including ids that match none of the cases
        // above.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //Create the appointment fragments to be displayed to the user.
    private void createAppointmentFragments(String s) {

        addHeaderFragment("Appointments");

        try {
            //Create the array from the given String 's'.
            JSONArray array = new JSONArray(s);

            //If there is only one object in the Array, it is error object.
            try {
                // A list with nothing to show arrives as an array whose first object carries
                // errorCode, here "00200". Real appointment objects have no errorCode, so this
                // lookup throws and the catch below builds the list. Any other errorCode value
                // adds nothing after the header.
                String error = array.getJSONObject(0).getString("errorCode");
                if (error.equals("00200")) {
                    addNoFragment("There are no Appointments scheduled.");
                }
            }
            catch (Exception e){
                // This compares against the exact message text of the JSON library's missing-key
                // exception. Every other failure, such as an empty array where index 0 does not
                // exist, is shown as a header holding the exception message.
                if (e.getMessage().equals("No value for errorCode")){
                    //Iterate through each object in the given String 's'.
                    for (int x = 0; x < array.length(); x++) {
                        //Add each object as a AppointmentFragment.
                        addAppointmentFragment(array.getJSONObject(x).toString());
                    }
                }
                else {
                    addHeaderFragment(e.getMessage());
                }
            }

        } catch (Exception e) {
            addHeaderFragment(e.getMessage());
        }
    }

    //Create single AppointmentFragments.
    private void addAppointmentFragment(String s) {

        //Create the View to be added/displayed to the user.
        FragmentManager FM = getFragmentManager();
        FragmentTransaction FT = FM.beginTransaction();
        AppointmentFragment frag = new AppointmentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("string", s);
        frag.setArguments(bundle);
        // All fragments go into the same container with the same tag. Display order is therefore
        // the order of these add calls: each section header comes first, then its items.
        FT.add(R.id.fragment_container, frag, "HEADER");

        //Commit the transaction to the xml.
        FT.commit();
        //Add this to the calendar on the device.
        addAppointmentToCalendar(s);

        //Add this to the local database containing each individual appointment stored from each initial fragment creation.
        JSONObject obj;
        // This runs after the calendar step, and that order matters. When the datetime changed,
        // the calendar step removed this id from APPOINTMENTS, so the store-only-if-absent check
        // below saves the new JSON. endConfig empties the store before each build.
        try {
            obj = new JSONObject(s);
            SharedPreferences app = getSharedPreferences("APPOINTMENTS", MODE_PRIVATE);
            SharedPreferences.Editor appedit = app.edit();
            if (app.getString(obj.getString("appointmentId"), "").equals("")) {
                appedit.putString(obj.getString("appointmentId"), obj.toString());
                appedit.commit();
            }
        } catch (Exception e) {
        }
    }

    //Create SampleFragments.
    private void createSampleFragments(String s) {

        addHeaderFragment("Samples");

        try {
            //Create the array from the given String 's'.
            JSONArray array = new JSONArray(s);

            try {
                //If there is only one object in the Array, it is error object.
                String error = array.getJSONObject(0).getString("errorCode");
                if (error.equals("00201")) {
                    addNoFragment("There are no Samples scheduled.");
                }
            }
            catch (Exception e){
                if (e.getMessage().equals("No value for errorCode")){
                    //Iterate through each object in the given String 's'.
                    for (int x = 0; x < array.length(); x++) {
                        //Add each object as a SampleFragment.
                        addSampleFragment(array.getJSONObject(x).toString());
                    }
                }
                else {
                    addHeaderFragment(e.getMessage());
                }
            }

        } catch (Exception e) {
            addHeaderFragment(e.getMessage());

        }
    }

    //Create single SampleFragment.
    private void addSampleFragment(String s) {

        //Create the View to be added/displayed to the user.
        FragmentManager FM = getFragmentManager();
        FragmentTransaction FT = FM.beginTransaction();
        SampleFragment frag = new SampleFragment();
        Bundle bundle = new Bundle();
        bundle.putString("string", s);
        frag.setArguments(bundle);
        FT.add(R.id.fragment_container, frag, "HEADER");

        //Commit the transaction to the xml.
        FT.commit();
        //Add this to the calendar on the device.
        addSampleToCalendar(s);

        //Add this to the local database containing each individual sample stored from the each initial fragment creation.
        JSONObject obj;
        // Same ordering as for appointments. addSampleToCalendar runs first and may drop a changed
        // sample from SAMPLES so that the new version is stored here.
        try {
            obj = new JSONObject(s);
            SharedPreferences sam = getSharedPreferences("SAMPLES", MODE_PRIVATE);
            SharedPreferences.Editor samedit = sam.edit();
            if (sam.getString(obj.getString("sampleId"), "").equals("")) {
                samedit.putString(obj.getString("sampleId"), obj.toString());
                samedit.commit();
            }
        } catch (Exception e) {
        }
    }

    //Create DoseFragments.
    private void createDoseFragments(String s) {

        addHeaderFragment("Doses");

        try {
            //Create the array from the given String 's'.
            JSONArray array = new JSONArray(s);

            try {
                //If there is only one object in the Array, it is error object.
                String error = array.getJSONObject(0).getString("errorCode");
                if (error.equals("00202")) {
                    addNoFragment("There are no Doses scheduled.");
                }
            }
            catch (Exception e){
                if (e.getMessage().equals("No value for errorCode")){
                    //Iterate through each object in the given String 's'.
                    for (int x = 0; x < array.length(); x++) {
                        //Add each object as a DoseFragment.
                        addDoseFragment(array.getJSONObject(x).toString());
                    }
                }
                else {
                    addHeaderFragment(e.getMessage());
                }
            }

        } catch (Exception e) {
            addHeaderFragment(e.getMessage());
        }
    }

    //Create single DoseFragment.
    private void addDoseFragment(String s) {

        //Create the View to be added/displayed to the user.
        FragmentManager FM = getFragmentManager();
        FragmentTransaction FT = FM.beginTransaction();
        DoseFragment frag = new DoseFragment();
        Bundle bundle = new Bundle();
        bundle.putString("string", s);
        frag.setArguments(bundle);
        FT.add(R.id.fragment_container, frag, "HEADER");

        //Commit the transaction to the xml.
        FT.commit();
        //Add this to the calendar on the device.
        addDoseToCalendar(s);

        //Add this to the local database containing each individual dose stored from each initial fragment creation.
        JSONObject obj;
        // Same ordering as for appointments. addDoseToCalendar runs first and may drop a changed
        // dose from DOSES so that the new version is stored here.
        try {
            obj = new JSONObject(s);
            SharedPreferences dose = getSharedPreferences("DOSES", MODE_PRIVATE);
            SharedPreferences.Editor doseedit = dose.edit();
            if (dose.getString(obj.getString("doseId"), "").equals("")) {
                doseedit.putString(obj.getString("doseId"), obj.toString());
                doseedit.commit();
            }
        } catch (Exception e) {
        }
    }

    //Create NoticeFragments.
    private void createNoticeFragments(String s) {

        addHeaderFragment("Notices");

        try {
            //Create the array from the given String 's'.
            JSONArray array = new JSONArray(s);

            try {
                //If there is only one object in the Array, it is error object.
                String error = array.getJSONObject(0).getString("errorCode");
                if (error.equals("00203")) {
                    addNoFragment("There are no Notices available.");
                }
            }
            catch (Exception e){
                //If there are notices for the person, display them to the user.
                if (e.getMessage().equals("No value for errorCode")){
                    //Iterate through each object in the given String 's'.
                    for (int x = 0; x < array.length(); x++) {
                        //Add each object as a NoticeFragment.
                        addNoticeFragment(array.getJSONObject(x).toString());
                    }
                }
                else {
                    addHeaderFragment(e.getMessage());
                }
            }
        } catch (Exception e) {
            addHeaderFragment(e.getMessage());

        }
    }

    //Create single NoticeFragments.
    private void addNoticeFragment(String s) {

        //Create the View to be added/displayed to the user.
        FragmentManager FM = getFragmentManager();
        FragmentTransaction FT = FM.beginTransaction();
        NoticeFragment frag = new NoticeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("string", s);
        frag.setArguments(bundle);
        FT.add(R.id.fragment_container, frag, "HEADER");

        //Commit the transaction to the xml.
        FT.commit();
    }

    //Add the given String 's' to the calendar.
    private void addAppointmentToCalendar(String s) {
        //Add this to the local database containing dates of calendar events.
        SharedPreferences ids = getSharedPreferences("CALENDAR", MODE_PRIVATE);
        // CALENDAR maps an item id to its device event id. Appointment, sample and dose ids all
        // share this one store, and -1 marks an id that has no event yet.
        SharedPreferences.Editor cal_ids_edit = ids.edit();

        //Create the String into a JSONObject.
        JSONObject obj;

        //Attempt to add this to the device calendar.
        try {
            obj = new JSONObject(s);
            //If the calendar has not identified this appointment yet.
            if (ids.getInt(obj.getString("appointmentId"), -1) == -1) {


                //setup the start date of the event.
                Calendar startTime = Calendar.getInstance();
                // The datetime string is read by fixed positions, so it must follow the layout
                // yyyy-MM-dd HH:mm with three more characters at 17 to 20. Calendar months count
                // from zero, which is why a month text of "03" becomes 2. This five-argument set
                // leaves seconds and milliseconds untouched, so the event keeps the seconds of the
                // moment this code runs.
                startTime.set(Integer.parseInt(obj.getString("datetime").substring(0, 4)), Integer.parseInt(obj.getString("datetime").substring(5, 7)) - 1, Integer.parseInt(obj.getString("datetime").substring(8, 10)), Integer.parseInt(obj.getString("datetime").substring(11, 13)), Integer.parseInt(obj.getString("datetime").substring(14, 16)));

                //setup the end date of the event.
                Calendar endTime = Calendar.getInstance();
                // The end time is the start time plus "duration" minutes. Calendar is lenient, so
                // an overflowing minute rolls into the next hour: minute 50 plus a duration of 30
                // gives 80, which becomes 20 minutes past the following hour. The "duration" value
                // must parse as a whole number of minutes.
                endTime.set(Integer.parseInt(obj.getString("datetime").substring(0, 4)), Integer.parseInt(obj.getString("datetime").substring(5, 7)) - 1, Integer.parseInt(obj.getString("datetime").substring(8, 10)), Integer.parseInt(obj.getString("datetime").substring(11, 13)), Integer.parseInt(obj.getString("datetime").substring(14, 16)) + Integer.parseInt(obj.getString("duration")));
                ContentValues valueEvent = new ContentValues();
                // Every event is inserted into the calendar with id 1, for appointments, samples
                // and doses alike.
                valueEvent.put(CalendarContract.Events.CALENDAR_ID, 1);
                valueEvent.put(CalendarContract.Events.TITLE, obj.getString("careProvider"));
                valueEvent.put(CalendarContract.Events.EVENT_LOCATION, obj.getString("location"));
                valueEvent.put(CalendarContract.Events.DTSTART, startTime.getTimeInMillis());
                valueEvent.put(CalendarContract.Events.DTEND, endTime.getTimeInMillis());
                // The event timezone is the three characters at positions 17 to 20 of datetime.
                // The start and end times above are still built in the device's default zone.
                valueEvent.put(CalendarContract.Events.EVENT_TIMEZONE, obj.getString("datetime").substring(17, 20));
                valueEvent.put(CalendarContract.Events.ALL_DAY, 0);
                valueEvent.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
                valueEvent.put(CalendarContract.Events.HAS_ALARM, 1);

                String eventUriString = "content://com.android.calendar/events";
                // The provider returns the new event's URI. Its last segment is the numeric event
                // id that the reminders and the CALENDAR store refer to.
                Uri eventUri = c.getApplicationContext().getContentResolver().insert(Uri.parse(eventUriString), valueEvent);

                //The new event's id is the last segment of the returned uri.
                int id = Integer.parseInt(eventUri.getLastPathSegment());

                //Long alert setup.
                ContentResolver cr = getContentResolver();
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Reminders.MINUTES, data.getAppointment_alert_long());
                values.put(CalendarContract.Reminders.EVENT_ID, id);
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                try {
                    // A SecurityException from a reminder insert is logged and the event is kept
                    // without that reminder. The short reminder below is still attempted.
                    cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
                } catch (SecurityException e) {
                    Log.e("SECURITYERROR", e.getMessage(), e);
                }

                //Short alert setup.
                ContentResolver cr2 = getContentResolver();
                ContentValues values2 = new ContentValues();
                values2.put(CalendarContract.Reminders.MINUTES, data.getAppointment_alert_short());
                values2.put(CalendarContract.Reminders.EVENT_ID, id);
                values2.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                try {
                    cr2.insert(CalendarContract.Reminders.CONTENT_URI, values2);
                } catch (SecurityException e) {
                    Log.e("SECURITYERROR", e.getMessage(), e);
                }
                //Put the appointmentID in the database with the calendar ID linked to it.
                cal_ids_edit.putInt(obj.getString("appointmentId"), id);
                // The event id is recorded only after both reminders. An exception other than
                // SecurityException before this point leaves the event in the calendar with no
                // stored id, so it would be inserted again on the next build.
                cal_ids_edit.commit();
            } else{
                //Check if there is a difference in the dates of the appointment.
                SharedPreferences backupapp = getSharedPreferences("BACKUPAPPOINTMENTS", MODE_PRIVATE);
                // The backup copy comes from the previous successful build. If no copy exists, the
                // default "" is not valid JSON, the exception is caught at the end of this method,
                // and the existing event stays as it is.
                JSONObject backup = new JSONObject(backupapp.getString(obj.getString("appointmentId"), ""));

                // This only runs when an event id is already stored for this appointment. If the
                // datetime differs from the backup copy, deleteFromCalendar removes the stored
                // event id, so the recursive call below takes the create branch and recurses only
                // once. Removing the APPOINTMENTS entry lets addAppointmentFragment store the new
                // version afterwards.
                if (!backup.getString("datetime").equals(obj.getString("datetime"))) {
                    //Delete the old event from the calendar.
                    deleteFromCalendar(obj.getString("appointmentId"));
                    SharedPreferences app = getSharedPreferences("APPOINTMENTS", MODE_PRIVATE);
                    SharedPreferences.Editor delete = app.edit();
                    delete.remove(obj.getString("appointmentId"));
                    delete.commit();

                    //Create or update a new event.
                    addAppointmentToCalendar(s);
                }
            }
        } catch (Exception e) {
            Log.e("APPOINTMENTERROR", e.getMessage(), e);
        }
    }

    /**
     * Creates an all-day sample event with two reminders, or replaces the existing one when the
     * sample's datetime has changed.
     */
    private void addSampleToCalendar(String s) {
        //Add this to the local database containing dates of calendar events.
        SharedPreferences ids = getSharedPreferences("CALENDAR", MODE_PRIVATE);
        SharedPreferences.Editor cal_ids_edit = ids.edit();

        //Create the String into a JSONObject.
        JSONObject obj;
        try {
            obj = new JSONObject(s);

            //If the calendar has not identified this sample yet.
            if (ids.getInt(obj.getString("sampleId"), -1) == -1) {

                //setup the start date of the event.
                Calendar startTime = Calendar.getInstance();
                // Samples are all-day events at local midnight of the given date. Only the date
                // part of datetime is read, and the start and end are set to the same instant.
                startTime.set(Integer.parseInt(obj.getString("datetime").substring(0, 4)), Integer.parseInt(obj.getString("datetime").substring(5, 7)) - 1, Integer.parseInt(obj.getString("datetime").substring(8, 10)), 0, 0);

                //setup the end date of the event.
                Calendar endTime = Calendar.getInstance();
                endTime.set(Integer.parseInt(obj.getString("datetime").substring(0, 4)), Integer.parseInt(obj.getString("datetime").substring(5, 7)) - 1, Integer.parseInt(obj.getString("datetime").substring(8, 10)), 0, 0);
                //Start creating the event for the calendar.
                ContentValues valueEvent = new ContentValues();
                valueEvent.put(CalendarContract.Events.CALENDAR_ID, 1);
                valueEvent.put(CalendarContract.Events.TITLE, "Next Sample");
                valueEvent.put(CalendarContract.Events.EVENT_LOCATION, obj.getString("location"));
                valueEvent.put(CalendarContract.Events.DTSTART, startTime.getTimeInMillis());
                valueEvent.put(CalendarContract.Events.DTEND, endTime.getTimeInMillis());
                valueEvent.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                // ALL_DAY is 1 here while the zone is the device default, unlike appointments,
                // which take their zone from the datetime string.
                valueEvent.put(CalendarContract.Events.ALL_DAY, 1);
                valueEvent.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
                valueEvent.put(CalendarContract.Events.HAS_ALARM, 1);

                String eventUriString = "content://com.android.calendar/events";
                Uri eventUri = c.getApplicationContext().getContentResolver().insert(Uri.parse(eventUriString), valueEvent);
                int id = Integer.parseInt(eventUri.getLastPathSegment());

                //Put the sampleID in the database with the calendar ID linked to it.
                cal_ids_edit.putInt(obj.getString("sampleId"), id);
                // Unlike appointments, the sample's event id is stored before its reminders are
                // added. A failure while adding reminders therefore still leaves the event
                // tracked.
                cal_ids_edit.commit();

                //Long alert setup.
                ContentResolver cr = getContentResolver();
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Reminders.MINUTES, data.getSample_alert_long());
                values.put(CalendarContract.Reminders.EVENT_ID, id);
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                try {
                    cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
                } catch (SecurityException e) {
                    Log.e("SECURITYERROR", e.getMessage(), e);
                }

                //Short alert setup.
                ContentResolver cr2 = getContentResolver();
                ContentValues values2 = new ContentValues();
                values2.put(CalendarContract.Reminders.MINUTES, data.getSample_alert_short());
                values2.put(CalendarContract.Reminders.EVENT_ID, id);
                values2.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

                try {
                    cr2.insert(CalendarContract.Reminders.CONTENT_URI, values2);
                } catch (SecurityException e) {
                    Log.e("SECURITYERROR", e.getMessage(), e);
                }
            } else {
                //Check if there is a difference in the dates of the sample.
                SharedPreferences backupsam = getSharedPreferences("BACKUPSAMPLES", MODE_PRIVATE);
                JSONObject backup = new JSONObject(backupsam.getString(obj.getString("sampleId"), ""));

                if (!backup.getString("datetime").equals(obj.getString("datetime"))) {
                    //Delete the old event from the calendar.
                    deleteFromCalendar(obj.getString("sampleId"));
                    SharedPreferences sam = getSharedPreferences("SAMPLES", MODE_PRIVATE);
                    SharedPreferences.Editor delete = sam.edit();
                    delete.remove(obj.getString("sampleId"));
                    delete.commit();

                    //Create or update a new event.
                    addSampleToCalendar(s);
                }
            }
        } catch (Exception e) {
            Log.e("SAMPLEERROR", e.getMessage(), e);
        }
    }

    /**
     * Creates an all-day dose event with two reminders, or replaces the existing one when the
     * dose's datetime has changed.
     */
    private void addDoseToCalendar(String s) {
        //Add this to the local database containing dates of calendar events.
        SharedPreferences ids = getSharedPreferences("CALENDAR", MODE_PRIVATE);
        SharedPreferences.Editor cal_ids_edit = ids.edit();

        //Create the String into a JSONObject.
        JSONObject obj;
        try {
            obj = new JSONObject(s);

            //If the calendar has not identified this dose yet.
            if (ids.getInt(obj.getString("doseId"), -1) == -1) {
                //setup the start date of the event.
                Calendar startTime = Calendar.getInstance();
                // Doses are handled like samples: an all-day event at local midnight, with start
                // and end equal and only the date part of datetime used.
                startTime.set(Integer.parseInt(obj.getString("datetime").substring(0, 4)), Integer.parseInt(obj.getString("datetime").substring(5, 7)) - 1, Integer.parseInt(obj.getString("datetime").substring(8, 10)), 0, 0);

                //setup the end date of the event.
                Calendar endTime = Calendar.getInstance();
                endTime.set(Integer.parseInt(obj.getString("datetime").substring(0, 4)), Integer.parseInt(obj.getString("datetime").substring(5, 7)) - 1, Integer.parseInt(obj.getString("datetime").substring(8, 10)), 0, 0);
                //Start creating the event for the calendar.
                ContentValues valueEvent = new ContentValues();
                valueEvent.put(CalendarContract.Events.CALENDAR_ID, 1);
                valueEvent.put(CalendarContract.Events.TITLE, "Next Dose");
                valueEvent.put(CalendarContract.Events.EVENT_LOCATION, obj.getString("location"));
                valueEvent.put(CalendarContract.Events.DTSTART, startTime.getTimeInMillis());
                valueEvent.put(CalendarContract.Events.DTEND, endTime.getTimeInMillis());
                valueEvent.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

                valueEvent.put(CalendarContract.Events.ALL_DAY, 1);
                valueEvent.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
                valueEvent.put(CalendarContract.Events.HAS_ALARM, 1);

                String eventUriString = "content://com.android.calendar/events";
                Uri eventUri = c.getApplicationContext().getContentResolver().insert(Uri.parse(eventUriString), valueEvent);

                int id = Integer.parseInt(eventUri.getLastPathSegment());

                //Put the doseID in the database with the calendar ID linked to it.
                cal_ids_edit.putInt(obj.getString("doseId"), id);
                // As with samples, the id is stored before the reminders, so the event stays
                // tracked even if adding a reminder fails.
                cal_ids_edit.commit();

                //Long alert setup.
                ContentResolver cr = getContentResolver();
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Reminders.MINUTES, data.getDose_alert_long());
                values.put(CalendarContract.Reminders.EVENT_ID, id);
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                try {
                    cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
                } catch (SecurityException e) {
                    Log.e("SECURITYERROR", e.getMessage(), e);
                }

                //Short alert setup.
                ContentResolver cr2 = getContentResolver();
                ContentValues values2 = new ContentValues();
                values2.put(CalendarContract.Reminders.MINUTES, data.getDose_alert_short());
                values2.put(CalendarContract.Reminders.EVENT_ID, id);
                values2.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                try {
                    cr2.insert(CalendarContract.Reminders.CONTENT_URI, values2);
                } catch (SecurityException e) {
                    Log.e("SECURITYERROR", e.getMessage(), e);
                }
            } else {
                //Check if there is a difference in the dates of the dose.
                SharedPreferences backupdose = getSharedPreferences("BACKUPDOSES", MODE_PRIVATE);
                JSONObject backup = new JSONObject(backupdose.getString(obj.getString("doseId"), ""));
                if (!backup.getString("datetime").equals(obj.getString("datetime"))) {
                    //Delete the old event from the calendar.
                    deleteFromCalendar(obj.getString("doseId"));
                    SharedPreferences dose = getSharedPreferences("DOSES", MODE_PRIVATE);
                    SharedPreferences.Editor delete = dose.edit();
                    delete.remove(obj.getString("doseId"));
                    delete.commit();

                    //Call same method to make or update event.
                    addDoseToCalendar(s);
                }
            }
        } catch (Exception e) {
            Log.e("DOSEERROR", e.getMessage(), e);
        }

    }

    /**
     * Writes the alerts reply under BackupString, which onCreate reads in offline mode. It then
     * snapshots the three item stores for the next comparison.
     */
    private void createBackups(String s) {

        //Write the String as the backup String.
        SharedPreferences backupstring = getSharedPreferences("DATABASE", MODE_PRIVATE);
        SharedPreferences.Editor edit = backupstring.edit();
        edit.putString("BackupString", s);
        edit.commit();

        //Call the backup methods to store the appointments, samples and the doses in copies of what was originally put into the database.
        createBackupAppointments();
        createBackupSamples();
        createBackupDoses();

    }

    /**
     * The backup store is cleared and committed before copying, so it ends up mirroring
     * APPOINTMENTS exactly.
     */
    private void createBackupAppointments() {
        //Clear the current backup appointments.
        SharedPreferences backupapp = getSharedPreferences("BACKUPAPPOINTMENTS", MODE_PRIVATE);
        SharedPreferences.Editor backupappedit = backupapp.edit();
        backupappedit.clear();
        backupappedit.commit();

        //Store each individual appointment into the backup database.
        SharedPreferences app = getSharedPreferences("APPOINTMENTS", MODE_PRIVATE);
        // APPOINTMENTS is written only through putString in this class, which is why each value
        // can be cast to String below.
        Map<String, ?> allEntries = app.getAll();

        //cycle through each entry in the appointments database.
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            //Put the String of the entry into the backup.
            backupappedit.putString(entry.getKey(), (String) entry.getValue());
            // Each entry is committed separately. The clear above was committed first, so ids no
            // longer present are dropped from the backup.
            backupappedit.commit();
        }
    }

    private void createBackupSamples() {
        //Clear the current backup samples.
        SharedPreferences backupsam = getSharedPreferences("BACKUPSAMPLES", MODE_PRIVATE);
        SharedPreferences.Editor backupsamedit = backupsam.edit();
        backupsamedit.clear();
        backupsamedit.commit();

        //Store each individual sample into the backup database.
        SharedPreferences sam = getSharedPreferences("SAMPLES", MODE_PRIVATE);
        Map<String, ?> allEntries = sam.getAll();

        //cycle through each entry in the samples database.
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            //Put the String of the entry into the backup.
            backupsamedit.putString(entry.getKey(), (String) entry.getValue());
            backupsamedit.commit();
        }
    }

    private void createBackupDoses() {
        //Clear the current backup doses.
        SharedPreferences backupdose = getSharedPreferences("BACKUPDOSES", MODE_PRIVATE);
        SharedPreferences.Editor backupdoseedit = backupdose.edit();
        backupdoseedit.clear();
        backupdoseedit.commit();

        //Store each individual dose into the backup database.
        SharedPreferences dose = getSharedPreferences("DOSES", MODE_PRIVATE);
        Map<String, ?> allEntries = dose.getAll();

        //cycle through each entry in the doses database.
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            //Put the String of the entry into the backup.
            backupdoseedit.putString(entry.getKey(), (String) entry.getValue());
            backupdoseedit.commit();
        }
    }


    //If refresh is selected in the NavigationBar restart the LaunchActivity.
    private void refresh() {
        Intent intent = new Intent(this, LaunchActivity.class);
        startActivity(intent);
        // finish closes this activity, so going back from the restarted LaunchActivity does not
        // return to this stale page.
        finish();
    }

    //clear the Local database.
    private void clearDatabase(String database) {
        SharedPreferences prefs = getSharedPreferences(database, MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }

    //When adding fragments, give the fragment a title, so that we can display it is the category for the following events. (Appointment, Sample, Dose, etc)
    private void addHeaderFragment(String s) {
        FragmentManager FM = getFragmentManager();
        FragmentTransaction FT = FM.beginTransaction();
        HeaderFragment frag = new HeaderFragment();
        Bundle bundle = new Bundle();
        bundle.putString("string", s);
        frag.setArguments(bundle);
        FT.add(R.id.fragment_container, frag, "HEADER");

        FT.commit();
    }

    //Add fragment for indicating when the fragments were created to verify that they have been updated.
    private void addTimeFragment(String s) {
        FragmentManager FM = getFragmentManager();
        FragmentTransaction FT = FM.beginTransaction();
        TimeFragment frag = new TimeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("string", s);
        frag.setArguments(bundle);
        FT.add(R.id.fragment_container, frag, "HEADER");

        FT.commit();
    }

    //If a category has no scheduled events (ex. no appointments scheduled) then return a fragment indicating this to the user.
    private void addNoFragment(String s) {
        FragmentManager FM = getFragmentManager();
        FragmentTransaction FT = FM.beginTransaction();
        NoFragment frag = new NoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("string", s);
        frag.setArguments(bundle);
        FT.add(R.id.fragment_container, frag, "HEADER");

        FT.commit();
    }

    //Remove calendar events that are no longer present in the local appointments, samples or doses databases.
    private void cleanCalendar() {

        //Check to make sure that each event mentioned in the calendar database is still known locally.
        SharedPreferences calendar = getSharedPreferences("CALENDAR", MODE_PRIVATE);
        // Runs after all items are built, so any item that was dropped or replaced during this
        // build is already missing from its store.
        SharedPreferences apps = getSharedPreferences("APPOINTMENTS", MODE_PRIVATE);
        SharedPreferences sams = getSharedPreferences("SAMPLES", MODE_PRIVATE);
        SharedPreferences dose = getSharedPreferences("DOSES", MODE_PRIVATE);

        //cycle through the entire calendar database, checking each entry.
        Map<String, ?> allEntries = calendar.getAll();
        // An event is deleted only when its key is missing from all three item stores. Notices
        // never reach these stores or the calendar.
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            //If the entry is not found in any of the databases, delete it.
            if (apps.getString(entry.getKey(), "").equals("") && sams.getString(entry.getKey(), "").equals("") && dose.getString(entry.getKey(), "").equals("")) {
                deleteFromCalendar(entry.getKey());
            }
        }
    }

    //Delete every calendar event created by this app.
    private void deleteAllFromCalendar() {

        SharedPreferences calendar = getSharedPreferences("CALENDAR", MODE_PRIVATE);

        //cycle through the entire calendar database and delete each entry.
        Map<String, ?> allEntries = calendar.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            deleteFromCalendar(entry.getKey());

        }
    }

    //Delete the scheduled eventID with the passed value of 's' from the device calendar.
    private void deleteFromCalendar(String s) {
        //Delete the entry from the local database.
        SharedPreferences calendar = getSharedPreferences("CALENDAR", MODE_PRIVATE);
        SharedPreferences.Editor edit = calendar.edit();

        Uri CALENDAR_URI = Uri.parse("content://com.android.calendar/events");
        // The event URI is built from the stored event id. The CALENDAR entry is removed after the
        // provider delete returns.
        Uri evidUri = ContentUris.withAppendedId(CALENDAR_URI, calendar.getInt(s, -1));
        getContentResolver().delete(evidUri, null, null);
        edit.remove(s);
        edit.commit();
    }


    /*RETRIEVE INFORMATION FROM THE SERVER*/

    //Query the server for the configuration.
    private void config() {

        //Create and execute a task that attempts to connect to a database.
        ConfigDatabaseQuery task = new ConfigDatabaseQuery();
        task.execute();
    }

    //Once the configuration query returns, build the page from the split string, update the calendar and store backups.
    private void endConfig(String s) {

        //Apply the received configuration.

        try {
            // A configuration that fails to apply is only logged. The page is still built
            // afterwards with whatever values data already holds.
            data.setConfigs(s);
        } catch (Exception e) {
            Log.e("CONFIGERROR", e.getMessage(), e);
        }

        //Empty the item stores, so that after this build they hold only the items of this reply.
        clearDatabase("APPOINTMENTS");
        clearDatabase("SAMPLES");
        clearDatabase("DOSES");

        //Creating the new fragments to be stored to local database.
        createAppointmentFragments(splits[1]);
        createSampleFragments(splits[2]);
        createDoseFragments(splits[3]);
        createNoticeFragments(splits[4]);

        //Remove calendar events that are no longer present.
        cleanCalendar();

        //Let the user know the time of the last successful database query that was submitted.
        SharedPreferences database = getSharedPreferences("DATABASE", MODE_PRIVATE);
        // With no stored lastUpdate, the fragment shows the label with an empty time.
        addTimeFragment("Last Updated: " + database.getString("lastUpdate", ""));

        // This runs last so the backup stores copy the entries written while the fragments were
        // built. On the next launch, the calendar steps compare each item's datetime against these
        // copies.
        createBackups(backup);
    }

    //Query the server for the help content shown in the HelpActivity.
    private void help() {

        //Create and execute a task that attempts to connect to a database.
        HelpDatabaseQuery task = new HelpDatabaseQuery();
        task.execute();
    }

    //Start the HelpActivity with the String returned by the query.
    private void endHelp(String s) {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra(SharedData.EXTRA_MESSAGE, s);
        startActivity(intent);
    }

    //Open the AboutActivity.
    private void about() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }


    //Send the deregistration request to the server.
    private void deregister() {

        //Create and execute a task that attempts to connect to a database.
        DeregisterDatabaseQuery task = new DeregisterDatabaseQuery();
        task.execute();
    }

    //Once the deregistration request returns, remove all local data and return to the LaunchActivity.
    private void endDeregister(String s) {

        //Delete all calendar events created from this app.
        deleteAllFromCalendar();

        //Delete all data associated with this user from the application.
        clearDatabase("DATABASE");
        // CALENDAR is cleared only after deleteAllFromCalendar has used it to find the events to
        // delete. Reversing these two steps would leave those events on the device.
        clearDatabase("CALENDAR");
        clearDatabase("APPOINTMENTS");
        clearDatabase("BACKUPAPPOINTMENTS");
        clearDatabase("SAMPLES");
        clearDatabase("BACKUPSAMPLES");
        clearDatabase("DOSES");
        clearDatabase("BACKUPDOSES");

        //Return to the LaunchActivity.
        Intent intent = new Intent(this, LaunchActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Fetches the configuration off the UI thread and hands the response text to endConfig.
     */
    private class ConfigDatabaseQuery extends AsyncTask<Void, Void, Void> {

        //Connect to a URL via HTTP as a GET; holds the request url and then the response.
        StringBuilder sb = new StringBuilder();


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        //Carried out once onPreExecute() is completed; submits the query and reads the response.
        @SuppressWarnings("ConstantConditions")
        @Override
        protected Void doInBackground(Void... args) {

            //Read the stored authenticationCode to submit as part of the query.
            SharedPreferences database = getSharedPreferences("DATABASE", MODE_PRIVATE);

            // The same query string is sent to all three endpoints. When no authenticationCode has
            // been stored, the literal "default" is sent as the securityToken.
            sb.append("https://demo.portal.example/api/getConfig")
                    .append("?appVersion=")
                    .append(SharedData.VERSION_NUM)
                    .append("&deviceId=")
                    .append(data.getAndroidID(getApplicationContext()))
                    .append("&securityToken=")
                    .append(database.getString("authenticationCode", "default"));


            try {
                URL url = new URL(sb.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    // The builder first holds the request URL and is emptied only after the
                    // response stream opens. If the connection or stream fails, the URL text is
                    // still in the builder and is what onPostExecute passes on.
                    sb.setLength(0);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    reader.close();

                } catch (Exception e) {
                    Log.e("ERROR", e.getMessage(), e);
                }
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the UI thread, which is why endConfig can add fragments
            // directly.
            endConfig(sb.toString());
        }
    }

    /**
     * Fetches the help text off the UI thread. Nothing opens until the request finishes, and then
     * endHelp starts HelpActivity.
     */
    private class HelpDatabaseQuery extends AsyncTask<Void, Void, Void> {

        //Connect to a URL via HTTP as a GET; holds the request url and then the response.
        StringBuilder sb = new StringBuilder();


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        //Carried out once onPreExecute() is completed; submits the query and reads the response.
        @SuppressWarnings("ConstantConditions")
        @Override
        protected Void doInBackground(Void... args) {

            //Read the stored authenticationCode to submit as part of the query.
            SharedPreferences database = getSharedPreferences("DATABASE", MODE_PRIVATE);

            sb.append("https://demo.portal.example/api/getHelp")
                    .append("?appVersion=")
                    .append(SharedData.VERSION_NUM)
                    .append("&deviceId=")
                    .append(data.getAndroidID(getApplicationContext()))
                    .append("&securityToken=")
                    .append(database.getString("authenticationCode", "default"));


            try {
                URL url = new URL(sb.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    sb.setLength(0);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    reader.close();

                } catch (Exception e) {
                    Log.e("ERROR", e.getMessage(), e);
                }
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            endHelp(sb.toString());
        }
    }

    /**
     * Sends the deregistration request off the UI thread, then always continues to endDeregister.
     */
    private class DeregisterDatabaseQuery extends AsyncTask<Void, Void, Void> {

        //Connect to a URL via HTTP as a GET; holds the request url and then the response.
        StringBuilder sb = new StringBuilder();


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        //Carried out once onPreExecute() is completed; submits the query and reads the response.
        @SuppressWarnings("ConstantConditions")
        @Override
        protected Void doInBackground(Void... args) {

            //Read the stored authenticationCode to submit as part of the query.
            SharedPreferences database = getSharedPreferences("DATABASE", MODE_PRIVATE);

            sb.append("https://demo.portal.example/api/deregister")
                    .append("?appVersion=")
                    .append(SharedData.VERSION_NUM)
                    .append("&deviceId=")
                    .append(data.getAndroidID(getApplicationContext()))
                    .append("&securityToken=")
                    .append(database.getString("authenticationCode", "default"));


            try {
                URL url = new URL(sb.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    sb.setLength(0);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    reader.close();

                } catch (Exception e) {
                    Log.e("ERROR", e.getMessage(), e);
                }
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // endDeregister does not read s, so local data and calendar events are removed whether
            // or not the request succeeded.
            endDeregister(sb.toString());
        }
    }

}
