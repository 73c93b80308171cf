/*
 * Help screen that loads a fixed HTML page into a WebView. The page explains the order of the list
 * (appointments, samples, doses, then messages), what each menu entry does and what the bottom bar
 * shows. backButton only finishes the activity, so control returns to the screen that opened help.
 */
package com.jalladex.catcconnect;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

public class HelpActivity extends AppCompatActivity {

    private Context c = this;
    SharedData data = new SharedData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        getIntent();

        // Built as one concatenated literal with inline style attributes for colours; the run of
        // br tags at the end leaves blank space after the last paragraph.
        String stringHelpText = "<string name=\"html\"><h1 style=\"color:purple;\">CATC Connect Help</h1>" +
                "<h2 style=\"color:green;\">Welcome to CATC Connect App</h2>" +
                "<p>This app will show and remind you of all your upcoming appointments, doses, and samples." +
                "</p><p>All of these events will be entered in your calendar.</p><h2 style=\"color:purple;\">List Area</h2>" +
                "<p>When you open the app, the <b>first</b> on the list is your <b>appointment</b>. <i style=\"color:green;\"><b>Click</b> on an <b>appointment</b> to see the details.</i></p>" +
                "<p>The <b>second Items</b> on the list are your requirements for <b>sample submissions</b>. <i style=\"color:green;\"><b>Click</b> on a <b>sample</b> to see the details.</i></p>" +
                "<p>The <b>third Items</b> on the list are your <b>dosess</b>. <i style=\"color:green;\"><b>Click</b> on a <b>dose</b> to see additional information about it.</i></p>" +
                "<p>The <b>fourth Items</b> on the list are <b>messages</b>, you may not have any showing and only appear if the clinic wants to advise you of an upcoming event or other item that needs attention. <i style=\"color:green;\"><b>Click</b> on a <b>message</b> to see the details.</i></p>" +
                "<h2 style=\"color:purple;\">Menu</h2>" +
                "<i style =\"color:green\"><b>Tap</b> the <b>3 bars</b> at the top left to display a menu.</i>" +
                "<p><b>Refresh</b> will look for new and changed events.</p>" +
                "<p><b>Help</b> will show this help page.</p>" +
                "<p><b>About</b> will display the version of the app you are using.</p>" +
                "<p><b>Deregister</b> will remove any personal information from this device and remove the registration from the server.</p>" +
                "<h2 style=\"color:purple;\">Bottom Bar</h2><p>The bottom of the screen will show the <b>last time</b> your list of events was <b>refreshed</b>.<br><br><br><br></p></string>\n";

        // Looked up after setContentView, which must run first for findViewById to find the
        // WebView.
        WebView help = (WebView) findViewById(R.id.helpText);

        // loadData takes the markup directly as text/html in utf-8 without a base URL, so the page
        // gets its styling from inline attributes and has no links to resolve.
        help.loadData(stringHelpText, "text/html", "utf-8");

    }


    public void backButton(View view) {

        // Finishing returns to the activity that opened help instead of starting a new one.
        finish();
    }



}
