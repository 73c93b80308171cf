package com.jalladex.catcconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import portal.PortalStandIn;

/** Runs the app on Robolectric against the portal stand-in, and follows it from screen to screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /** Patients in stubs/portal-data.json. */
    static final String[] TREMBLAY = {"Tremblay", "4839201756", "1984", "July", "21"};
    static final String[] GAGNON = {"Gagnon", "5172039481", "1961", "December", "3"};

    private static int devices;

    @BeforeClass
    public static void startPortal() throws Exception {
        PortalStandIn.start();
    }

    @Before
    public void newDevice() {
        // Each AsyncTask's doInBackground runs at execute(); its onPostExecute waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID,
                "device-" + (++devices));
        System.clearProperty("https.proxyHost");
    }

    /** The device has a network, but the portal can't be reached: requests go to a closed port. */
    static void portalUnreachable() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Starts the app at LaunchActivity, as the launcher does, and lets its request finish. */
    static void launch() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        idle();
    }

    /** Creates the activity that the app started next, which must be of the class given. */
    static <T extends Activity> T follow(Class<T> expected) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    /** The main screen, opened with the alerts reply given, its list built. */
    static MainActivity main(String reply) {
        Intent intent = new Intent(app(), MainActivity.class).putExtra(SharedData.EXTRA_MESSAGE, reply);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    /** An alerts reply in the portal's form, each list given as the text of its items. */
    static String reply(String appointments, String samples, String doses, String notices) {
        return "{\"errorCode\":\"00000\",\"appointments\":[" + appointments + "],\"sample\":["
                + samples + "],\"doses\":[" + doses + "],\"notices\":[" + notices + "]}";
    }

    /** Picks an item of the main screen's drawer. */
    static void pick(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static SharedPreferences store(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static String stored(String key) {
        return store("DATABASE").getString(key, null);
    }

    static void select(Activity activity, int spinnerId, String item) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
            }
        }
    }

    /** Fills the registration form with a patient's details and taps Register. */
    static void register(RegisterPageActivity screen, String[] patient) {
        ((EditText) screen.findViewById(R.id.editTextLastName)).setText(patient[0]);
        ((EditText) screen.findViewById(R.id.editTextHealthCard)).setText(patient[1]);
        select(screen, R.id.spinnerYear, patient[2]);
        select(screen, R.id.spinnerMonth, patient[3]);
        select(screen, R.id.spinnerDay, patient[4]);
        click(screen, R.id.registerButton);
    }

    /** Runs the action and returns the authentication code that the portal emailed meanwhile. */
    static String emailedCode(Runnable action) {
        PrintStream console = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            action.run();
        } finally {
            System.setOut(console);
            console.print(seen);
        }
        Matcher code = Pattern.compile("authentication code is (\\d+)").matcher(seen.toString());
        return code.find() ? code.group(1) : null;
    }

    /** A first start, registration and log-in by code, up to the main screen with its list built. */
    static MainActivity logIn(String[] patient) {
        launch();
        RegisterPageActivity registration = follow(RegisterPageActivity.class);
        String code = emailedCode(() -> register(registration, patient));
        AuthenticationPageActivity authentication = follow(AuthenticationPageActivity.class);
        ((EditText) authentication.findViewById(R.id.editTextAuthenticationCode)).setText(code);
        click(authentication, R.id.logInButton);
        return follow(MainActivity.class);
    }

    /** The texts of the main screen's list, row by row. */
    static List<String> rows(MainActivity main) {
        List<String> rows = new ArrayList<>();
        ViewGroup list = (ViewGroup) main.findViewById(R.id.fragment_container);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i)).trim());
        }
        return rows;
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
