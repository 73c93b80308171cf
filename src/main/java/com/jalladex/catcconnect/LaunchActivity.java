/*
 * Start-up router that reads "state" from the "DATABASE" preferences and picks a screen: "0" opens
 * registration, "1" opens authentication, "2" runs an automatic login with the stored code, and
 * any other value is reset to "0" and routed again. The automatic login is an AsyncTask that calls
 * the same alert endpoint as the login screen and passes the reply to endAutoLogIn. Both an
 * unreachable server and a reply with code "00000" open MainActivity. Any other reply is shown as
 * an alert, the state is reset to "0" and routing starts again.
 */
package com.jalladex.catcconnect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LaunchActivity extends AppCompatActivity {

    private Context c = this;
    SharedData data = new SharedData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        launchFunction();


    }

    private void launchFunction() {

        SharedPreferences database = getSharedPreferences("DATABASE", Context.MODE_PRIVATE);

        // An unset key yields "default", which falls to the last branch.
        String state = database.getString("state", "default");


        if (state.equals("0")) {
            // go to Register
            Intent intent = new Intent(this, RegisterPageActivity.class);
            startActivity(intent);
            finish();

        } else if (state.equals("1")) {
            // go to Authentication
            Intent intent = new Intent(this, AuthenticationPageActivity.class);
            startActivity(intent);
            finish();
        } else if (state.equals("2")) {
            // auto login

            AutoLogInDatabaseQuery databaseQuery = new AutoLogInDatabaseQuery();
            databaseQuery.execute();

            finish();

        } else {

            SharedPreferences.Editor editor = database.edit();
            editor.putString("state", "0");
            editor.apply();

            // The recursion goes only one level deep: with state now "0", the next call takes the
            // registration branch, and apply updates the in-memory preferences at once, so the
            // re-read sees "0".
            launchFunction();

        }

    }

    private ProgressBar getProgressBar() {
        return (ProgressBar) findViewById(R.id.progressBarLaunchActivity);
    }

    private class AutoLogInDatabaseQuery extends AsyncTask<Void, Void, Void> {

        /**
         * Builds the request URL first, then after setLength(0) collects the reply lines, each
         * followed by a newline.
         */
        StringBuilder stringBuilder = new StringBuilder();
        boolean successConnection = false;
        @Override
        protected void onPreExecute() {

            ProgressBar progressBar = getProgressBar();
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected void onProgressUpdate(Void... values) {



        }

        @Override
        protected Void doInBackground(Void... params) {

            // When offline no request is made and the flag stays false, which leads to the offline
            // path.
            if (data.isConnected(c)) {

                SharedPreferences database = getSharedPreferences("DATABASE", Context.MODE_PRIVATE);
                // The stored code is sent as securityToken, and if none was saved the literal
                // "default" is sent instead.
                stringBuilder.append("https://portal.example/api/getAlerts?appVersion=").append(SharedData.VERSION_NUM).append("&deviceId=").append(data.getAndroidID(getApplicationContext())).append("&securityToken=").append(database.getString("authenticationCode", "default"));

                try {

                    URL url = new URL(stringBuilder.toString());
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    stringBuilder.setLength(0);

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();

                    // Only a reply read to its end counts; a failed request opens offline mode.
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




            if (successConnection == false) {

                // if no connection, auto redirect to mainActivity

                endAutoLogIn("NoInternet");



            } else {

                endAutoLogIn(stringBuilder.toString());

            }
        }
    }

    private void endAutoLogIn(String string) {

        if (string.equals("NoInternet")) {

            Intent intent = new Intent(this, MainActivity.class);
            // The "NoInternet" marker travels as the extra in place of a server reply.
            intent.putExtra(SharedData.EXTRA_MESSAGE, string);
            startActivity(intent);

        } else {

            if (data.getErrorCode(string).equals("00000")) {

                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra(SharedData.EXTRA_MESSAGE, string);
                startActivity(intent);



            } else {

                // Shows the whole raw reply, not getErrorMessage's text as the login screen does.
                data.displayAlert(string,c);

                SharedPreferences database = getSharedPreferences("DATABASE",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = database.edit();
                // Resetting to "0" makes the launchFunction call that follows open registration.
                editor.putString("state","0");
                editor.apply();

                launchFunction();

            }
        }

    }

}
