/*
 * Shows one dose row from the JSON string in the fragment arguments: a fixed "Next Dose" label and
 * the raw datetime value. Tapping the row parses the string again and shows a SharedData alert
 * with a formatted date and the location, or the exception message if parsing fails.
 */
package com.jalladex.catcconnect;

import android.app.Fragment;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class DoseFragment extends Fragment {

    Bundle args;

    SharedData data = new SharedData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){


        args = getArguments();
        final String message = args.getString("string","Empty");
        args.getInt("index",0);
        View v = inflater.inflate(R.layout.fragment_dose,null);

        try {

            JSONObject dose = new JSONObject(message);

            TextView textView1 = (TextView) v.findViewById(R.id.textView1);
            textView1.setText("Next Dose");

            TextView textView2 = (TextView) v.findViewById(R.id.textView2);
            // Unlike the appointment row, the full datetime string is shown without splitting.
            textView2.setText(dose.getString("datetime"));



        } catch (Exception e) { }

        // Reached even when parsing failed, so the row stays tappable and a tap then reports the
        // parse error.
        ConstraintLayout c = (ConstraintLayout)v.findViewById(R.id.cLayout);

        c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    JSONObject dose = new JSONObject(message);

                    SimpleDateFormat formatter = new SimpleDateFormat(Integer.parseInt(dose.getString("datetime").substring(0, 4)) + "-" + Integer.parseInt(dose.getString("datetime").substring(5, 7)) + "-" + Integer.parseInt(dose.getString("datetime").substring(8, 10)));
                    Calendar date = Calendar.getInstance();
                    // Hour and minute are set to zero, so only the date part of datetime is used;
                    // the month is characters 5–6 minus one for Calendar's zero-based months.
                    date.set(Integer.parseInt(dose.getString("datetime").substring(0, 4)), Integer.parseInt(dose.getString("datetime").substring(5, 7)) - 1, Integer.parseInt(dose.getString("datetime").substring(8, 10)),0,0);

                    data.displayAlert("Dose\n" + formatter.format(date.getTime()) + "\n" + dose.getString("location"), v.getContext());


                } catch (Exception e) {

                    data.displayAlert(e.getMessage(),v.getContext());
                }

            }
        });

        return v;
    }



}
