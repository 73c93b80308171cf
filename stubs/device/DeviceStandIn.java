/*
 * The device's stand-in: starts the app as a phone would, on the Robolectric host. It starts the
 * portal stand-in, creates the app's LaunchActivity (the manifest's LAUNCHER), follows each
 * activity that the app starts, and prints the screen it lands on: the activity's name and the
 * texts it shows. Run by `mvn -q test-compile exec:exec@start` (README); no test run picks it up.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalladex.catcconnect.LaunchActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import portal.PortalStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceStandIn {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(DeviceStandIn.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        PortalStandIn.start();
        // An AsyncTask's work runs at execute(); its result waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity screen = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Class<? extends Activity> activity =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(activity, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    /** Each text that the view shows: a field's hint while it is empty, a spinner's choice. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + (text.length() > 0 ? shown : "[" + shown + "]"));
            }
        } else if (view instanceof Spinner) {
            System.out.println("  " + ((Spinner) view).getSelectedItem());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
