package com.jalladex.catcconnect;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the version of the app in use. Back finishes this activity, returning to the screen that
 * opened it.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView about = (TextView) findViewById(R.id.aboutText);
        about.setText(getString(R.string.app_name) + "\nVersion " + SharedData.VERSION_NUM);
    }


    public void backButton(View view) {

        finish();
    }
}
