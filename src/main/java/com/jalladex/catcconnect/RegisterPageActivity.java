/*
 * Collects a patient's last name, health card number and birth date, sends them as a registration
 * GET request on a background task, and acts on the reply. onCreate fills the three date spinners
 * and shows the next button only when the stored "state" preference is "1". The register handler
 * starts RegisterDatabaseQuery, which locks the form, builds the query from the inputs, reads the
 * reply into its builder and hands it to endRegister on the UI thread. endRegister maps the
 * reply's error code to navigation, a stored state change or an alert.
 */
package com.jalladex.catcconnect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class RegisterPageActivity extends AppCompatActivity {

    /**
     * Activity context kept for the inner task and endRegister, which pass it to the network check
     * and to alert dialogs.
     */
    private Context c = this;
    SharedData data = new SharedData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_page);

        nextButtonVisibility();
        createSpinners();

    }

    private void nextButtonVisibility(){
        Button nextButton = (Button) findViewById(R.id.nextButton);

        SharedPreferences sharedPref = getSharedPreferences("DATABASE", Context.MODE_PRIVATE);

        // A missing "state" key falls back to "default", so the button stays hidden until a
        // registration reply of 00000 or 00300 has stored "1".
        if(sharedPref.getString("state", "default").equals("1")) {
            nextButton.setVisibility(View.VISIBLE);
        }
        else{
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the form does
            // not shift when it appears.
            nextButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the year, month and day spinners from string-array resources; getSpinnerDate later
     * reads their selections.
     */
    private void createSpinners(){
        Spinner yearSpinner = (Spinner) findViewById(R.id.spinnerYear);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> yearAdapter = ArrayAdapter.createFromResource(this,
                R.array.year_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        yearSpinner.setAdapter(yearAdapter);


        Spinner monthSpinner = (Spinner) findViewById(R.id.spinnerMonth);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(this,
                R.array.month_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        monthSpinner.setAdapter(monthAdapter);

        Spinner daySpinner = (Spinner) findViewById(R.id.spinnerDay);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> dayAdapter = ArrayAdapter.createFromResource(this,
                R.array.day_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        daySpinner.setAdapter(dayAdapter);
    }

    @NonNull
    private String getEditTextLastName() {
        EditText editTextLastName = (EditText) findViewById(R.id.editTextLastName);
        return editTextLastName.getText().toString();
    }

    @NonNull
    private String getEditTextHealthCard() {
        EditText editTextHealthCard = (EditText) findViewById(R.id.editTextHealthCard);
        return editTextHealthCard.getText().toString();
    }

    /**
     * Builds the value sent as dateofBirth from the three spinners; year and day use the selected
     * item text while the month uses its position.
     */
    private String getSpinnerDate() {
        Spinner spinnerYear = (Spinner) findViewById(R.id.spinnerYear);
        String year = spinnerYear.getSelectedItem().toString();

        Spinner spinnerMonth = (Spinner) findViewById(R.id.spinnerMonth);
        // The first month entry becomes "1"; months are not zero-padded, so the third entry gives
        // "3", not "03".
        String month = Integer.toString(spinnerMonth.getSelectedItemPosition()+1);

        Spinner spinnerDay = (Spinner) findViewById(R.id.spinnerDay);
        String day = spinnerDay.getSelectedItem().toString();

        return year + "-" + month + "-" + day;
    }

    // encode user input for use as a query parameter value
    private String encodeParam(String value) {
        // UTF-8 is always available on the platform, so returning the raw text is not expected to
        // run; a space in a name, for example, becomes "+".
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private ProgressBar getProgressBar(){
        return (ProgressBar) findViewById(R.id.progressBarRegisterActivity);
    }

    /**
     * Click handler for the next button; it opens authentication without finishing this screen, so
     * back returns here.
     */
    public void nextButton(View view){
        Intent intent = new Intent(this, AuthenticationPageActivity.class);
        startActivity(intent);
    }


    /**
     * A new task is created per click because an AsyncTask instance can be executed only once.
     */
    public void register(View view){
        RegisterDatabaseQuery databaseQuery = new RegisterDatabaseQuery();
        databaseQuery.execute();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so all view changes stay in the first two.
     */
    private class RegisterDatabaseQuery extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the request URL first, then is cleared and reused to hold the reply body that
         * onPostExecute passes on.
         */
        StringBuilder stringBuilder = new StringBuilder();
        /**
         * Stays false when there is no network or the request throws; onPostExecute then reports
         * "NoInternet" instead of the reply.
         */
        boolean successConnection = false;

        @Override
        protected void onPreExecute() {
            ProgressBar progressBar = getProgressBar();
            progressBar.setVisibility(View.VISIBLE);

            // disable screen
            ConstraintLayout myLayout = (ConstraintLayout) findViewById(R.id.registerLayout);
            // Only the layout's direct children are disabled; onPostExecute re-enables the same
            // set.
            for (int i = 0; i < myLayout.getChildCount(); i++) {
                View view = myLayout.getChildAt(i);
                view.setEnabled(false);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected Void doInBackground(Void... params) {

            // skip the request when there is no network connection
            if(!data.isConnected(c)){
                // Returning early leaves successConnection false, which onPostExecute treats as a
                // connection problem.
                return null;
            }

            // assemble URL
            stringBuilder.append("https://demo.clinic.example/ezapi/" +
                    "register?appVersion=")
                    .append(SharedData.VERSION_NUM)
                    .append("&deviceId=")
                    .append(data.getAndroidID(getApplicationContext()))
                    .append("&deviceType=and")
                    .append("&lastName=")
                    .append(encodeParam(getEditTextLastName()))
                    .append("&healthCard=")
                    .append(encodeParam(getEditTextHealthCard()))
                    .append("&dateofBirth=")
                    .append(getSpinnerDate());

            // HTTP get request
            try {
                // The connection uses the default GET method; getInputStream throws for an HTTP
                // error status, which lands in the catch and keeps the flag false.
                URL url = new URL(stringBuilder.toString());
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();

                BufferedReader textReader = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()));

                // read in the response
                stringBuilder.setLength(0);
                // Lines are appended without separators, so a multi-line reply becomes one string
                // for the error-code parsing.
                String line;
                while ((line = textReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                textReader.close();

                // Only a reply read to its end counts; a failed request leaves the flag false.
                successConnection = true;
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Controls are re-enabled before the outcome is handled, so an alert shown by
            // endRegister appears over a usable form.
            getProgressBar().setVisibility(View.INVISIBLE);
            ConstraintLayout myLayout = (ConstraintLayout) findViewById(R.id.registerLayout);
            for (int i = 0; i < myLayout.getChildCount(); i++) {
                View view = myLayout.getChildAt(i);
                view.setEnabled(true);
            }

            if(!successConnection){
                endRegister("NoInternet");
            }
            else {
                endRegister(stringBuilder.toString());
            }
        }
    }

    /**
     * Decides the outcome from the reply text: the "NoInternet" marker, success code 00000,
     * already-registered code 00300, or any other code with the server's message.
     */
    private void endRegister(String output){

        if(output.equals("NoInternet")){
            data.displayAlert("We have detected a problem with your internet connection.", c);
            return;
        }

        // Reads the five characters after the errorCode key, e.g. "00300" from a reply containing
        // "errorCode":"00300".
        String errorCode = data.getErrorCode(output);

        if(errorCode.equals("00000")){
            //open Authentication
            SharedPreferences sharedPref = getSharedPreferences("DATABASE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            //change state to 1
            editor.putString("state", "1");
            // commit writes synchronously, so the stored state is in place before the next screen
            // or nextButtonVisibility reads it.
            editor.commit();

            Intent intent = new Intent(this, AuthenticationPageActivity.class);
            startActivity(intent);
            // Finishing removes the registration screen from the back stack after a successful
            // registration.
            finish();
        }
        else if(errorCode.equals("00300")){
            // patient already exists-> display warning message
            data.displayAlert(data.getErrorMessage(output), c);
            SharedPreferences sharedPref = getSharedPreferences("DATABASE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            //change state to 1
            editor.putString("state", "1");
            editor.commit();

            // Rereads the state just stored as "1", so the next button appears and the user can
            // continue without registering again.
            nextButtonVisibility();
        }
        else{
            // other errors
            data.displayAlert(data.getErrorMessage(output), c);
        }
    }
}
