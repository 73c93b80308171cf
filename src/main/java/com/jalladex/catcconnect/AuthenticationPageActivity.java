/*
 * Login screen that sends the typed authentication code, the app version and the device ID as
 * query parameters of an HTTP GET and acts on the reply. logIn starts a LogInDatabaseQuery, which
 * shows a progress bar and disables the layout's children, reads the reply on a background thread,
 * then re-enables the inputs and hands the text to endLogIn. endLogIn either reports a connection
 * problem, or stores state "2" and the code in the "DATABASE" preferences and opens MainActivity
 * with the reply, or shows the server's error message.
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
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AuthenticationPageActivity extends AppCompatActivity {

    /**
     * Kept so the background task and the alerts can use this activity as their Context.
     */
    private Context c = this;


    SharedData data = new SharedData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication_page);
    }

    @NonNull
    private String getEditTextAuthenticationCode() {
        EditText editTextAuthenticationCode = (EditText) findViewById(R.id.editTextAuthenticationCode);
        return  editTextAuthenticationCode.getText().toString();
    }

    private ProgressBar getProgressBar() {
        return (ProgressBar) findViewById(R.id.progressBarAuthenticationActivity);
    }

    /**
     * Starts RegisterPageActivity without finishing this screen.
     */
    public void backButton(View view) {
            Intent intent = new Intent(this,RegisterPageActivity.class);
        startActivity(intent);
    }

    public void logIn(View view) {

        LogInDatabaseQuery databaseQuery = new LogInDatabaseQuery();
        databaseQuery.execute();

    }

    private class LogInDatabaseQuery extends AsyncTask<Void, Void, Void> {

        /**
         * Serves first as the URL builder and then, after setLength(0), as the buffer for the
         * reply body.
         */
        StringBuilder stringBuilder = new StringBuilder();
        boolean successConnection = false;
        @Override
        protected void onPreExecute() {

            ProgressBar progressBar = getProgressBar();
            progressBar.setVisibility(View.VISIBLE);

            // Disable all inputs while the request is running
            ConstraintLayout myLayout = (ConstraintLayout) findViewById(R.id.authenticationLayout);
            for (int i = 0, count = myLayout.getChildCount(); i < count; ++i) {
                View view = myLayout.getChildAt(i);
                view.setEnabled(false);
            }



        }

        @Override
        protected void onProgressUpdate(Void... values) {



        }

        @Override
        protected Void doInBackground(Void... params) {

            // When isConnected is false no request is made, the flag stays false and onPostExecute
            // passes "NoInternet".
            if (data.isConnected(c)) {

                stringBuilder.append("https://portal.example/api/getAlerts?appVersion=").append(SharedData.VERSION_NUM).append("&deviceId=").append(data.getAndroidID(getApplicationContext())).append("&securityToken=").append(getEditTextAuthenticationCode());

                try {

                    URL url = new URL(stringBuilder.toString());
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    stringBuilder.setLength(0);

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Each line gets its newline back, so a non-empty reply ends with one.
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();

                    // Only a reply read to its end counts; a failed request leaves the flag false.
                    successConnection = true;

                } catch (Exception e) {
                    Log.e("ERROR", e.getMessage(), e);
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            ProgressBar progressBar = getProgressBar();
            progressBar.setVisibility(View.INVISIBLE);


            ConstraintLayout myLayout = (ConstraintLayout) findViewById(R.id.authenticationLayout);
            for (int i = 0, count = myLayout.getChildCount(); i < count; ++i) {
                View view = myLayout.getChildAt(i);
                view.setEnabled(true);
            }



            // The "NoInternet" marker covers both an offline device and any exception thrown while
            // fetching.
            if (successConnection == false) {

                endLogIn("NoInternet");



            } else {

                endLogIn(stringBuilder.toString());

            }
        }
    }

    private void endLogIn(String string) {

        // A reply read by the task cannot equal the marker, because a non-empty reply ends in a
        // newline.
        if (string.equals("NoInternet")) {

            data.displayAlert("We have detected a problem with your internet connection.",c );
        } else {

            // Only an error code of "00000" from getErrorCode leads on; any other code shows
            // getErrorMessage's text for the same reply.
            if (data.getErrorCode(string).equals("00000")) {

                SharedPreferences database = getSharedPreferences("DATABASE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = database.edit();
                // State "2" makes LaunchActivity log in on its own with the stored code at the
                // next start.
                editor.putString("state", "2");
                editor.putString("authenticationCode",getEditTextAuthenticationCode());
                editor.commit();

                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra(SharedData.EXTRA_MESSAGE, string);
                startActivity(intent);
                // Finishing removes the login screen, so Back from MainActivity does not return to
                // it.
                finish();
            } else {

                data.displayAlert(data.getErrorMessage(string), c);
            }
        }

    }
}
