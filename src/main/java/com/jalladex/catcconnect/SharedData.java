/*
 * Helpers shared by screens: pulling the error code and message out of server replies, reading the
 * device's Android ID, showing a simple OK alert, checking connectivity, and holding alert timing
 * values from the server configuration. The timing values are static, so setConfigs called on any
 * instance changes what every instance's getters return.
 */
package com.jalladex.catcconnect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONObject;

public class SharedData {
    /**
     * Sent as appVersion with registration requests.
     */
    public static final String VERSION_NUM = "1.01.00";
    public static final String EXTRA_MESSAGE = "com.jalladex.patientportal.MESSAGE";

    public static int appointment_alert_long = 0;
    public static int appointment_alert_short = 0;
    public static int sample_alert_long = 0;
    public static int sample_alert_short = 0;
    public static int dose_alert_long = 0;
    public static int dose_alert_short = 0;


    /**
     * Returns null when the reply has no errorCode key; otherwise skips the 9-character key plus 3
     * characters for quote, colon and quote, then takes 5 characters, so "errorCode":"00300"
     * yields "00300".
     */
    public String getErrorCode(String s) {
        int errorCodeLocation = s.indexOf("errorCode");
        if (errorCodeLocation == -1) {
            return null;
        }
        errorCodeLocation = errorCodeLocation + 12;
        return s.substring(errorCodeLocation, errorCodeLocation + 5);
    }

    public String getErrorMessage(String s) {
        // Splits on either the errorMessage key with its quote-colon-quote or the text before an
        // email key; piece 1 starts at the message and the second split cuts it at the next quote.
        // The reply must contain the errorMessage marker for piece 1 to exist.
        String[] errorMessage = s.split("errorMessage\":\"|\",\"email");
        return errorMessage[1].split("\"")[0];
    }

    public String getAndroidID(Context c) {
        return Settings.Secure.getString(c.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public void displayAlert(String alertString, Context c) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
        // The OK button has an empty listener, so pressing it only closes the dialog, as does
        // cancelling.
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setMessage(alertString);
        alertDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public boolean isConnected(Context c) {
        ConnectivityManager cm =
                (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected; no active network gives false.
        return activeNetwork != null &&
               activeNetwork.isConnectedOrConnecting();
    }

    public void setConfigs(String output) {
        // assemble JSON object
        String[] bits;
        try {
            JSONObject json = new JSONObject(output);

            // The configuration value is text wrapping a JSON array; splitting on brackets leaves
            // the first element's text in bits[1], parsed as one object.
            bits = json.getString("configuration").split("\\[|\\]");

            JSONObject configuration = new JSONObject(bits[1]);
            // Each setting is multiplied by 60, so a value of 15 is stored as 900.
            appointment_alert_long = configuration.getInt("appointment_alert_long")*60;
            appointment_alert_short = configuration.getInt("appointment_alert_short")*60;
            sample_alert_long = configuration.getInt("sample_alert_long")*60;
            sample_alert_short = configuration.getInt("sample_alert_short")*60;
            dose_alert_long = configuration.getInt("dose_alert_long")*60;
            dose_alert_short = configuration.getInt("dose_alert_short")*60;
        } catch (Exception e) {
            // On failure, fields set before the error keep their new values and the rest keep
            // their old ones.
            Log.e("SETCONFIGSERROR", e.getMessage(), e);
        }
    }

    public int getAppointment_alert_long() {
        return appointment_alert_long;
    }

    public int getAppointment_alert_short() {
        return appointment_alert_short;
    }

    public int getSample_alert_long() {
        return sample_alert_long;
    }

    public int getSample_alert_short() {
        return sample_alert_short;
    }

    public int getDose_alert_long() {
        return dose_alert_long;
    }

    public int getDose_alert_short() {
        return dose_alert_short;
    }
}
