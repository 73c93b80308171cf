/*
 * Renders one appointment row from the JSON string passed in the fragment arguments under
 * "string". It shows the care provider, the first ten characters of the datetime and the part from
 * index 11 on. Tapping the row's layout parses the same string again and shows a SharedData alert
 * with the provider, a formatted date, hour and minute, and the location. Parsing failures while
 * building the view are swallowed, so the texts stay as the layout sets them, while failures on
 * tap show the exception message.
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

public class AppointmentFragment extends Fragment {

    Bundle args;
    String  json;
    SharedData data = new SharedData();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        args = getArguments();
        // Falls back to "Empty" when the key is absent, which fails JSON parsing and ends in the
        // empty catch below.
        final String message = args.getString("string","Empty");
        View v = inflater.inflate(R.layout.fragment_appointment,null);
        try {

            JSONObject appointment = new JSONObject(message);

            TextView textView1 = (TextView) v.findViewById(R.id.textView1);
            textView1.setText(appointment.getString("careProvider"));

            TextView textView2 = (TextView) v.findViewById(R.id.textView2);
            // Takes the date from characters 0–9 and the time from index 11 on, so a shorter
            // datetime throws here and the second and third texts stay unset while the provider is
            // already shown.
            textView2.setText(appointment.getString("datetime").substring(0,10));

            TextView textView3 = (TextView) v.findViewById(R.id.textView3);
            textView3.setText(appointment.getString("datetime").substring(11));

            this.json = message;


        } catch (Exception e) { }

        ConstraintLayout c = (ConstraintLayout)v.findViewById(R.id.cLayout);

        c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {

                    JSONObject appointment = new JSONObject(message);

                    SimpleDateFormat formatter = new SimpleDateFormat(Integer.parseInt(appointment.getString("datetime").substring(0, 4)) + "-" + Integer.parseInt(appointment.getString("datetime").substring(5, 7)) + "-" + Integer.parseInt(appointment.getString("datetime").substring(8, 10)));
                    Calendar date = Calendar.getInstance();
                    // The month is characters 5–6 minus one because Calendar months start at zero,
                    // so "03" becomes 2; hour and minute come from characters 11–12 and 14–15.
                    date.set(Integer.parseInt(appointment.getString("datetime").substring(0, 4)), Integer.parseInt(appointment.getString("datetime").substring(5, 7)) - 1, Integer.parseInt(appointment.getString("datetime").substring(8, 10)), Integer.parseInt(appointment.getString("datetime").substring(11, 13)), Integer.parseInt(appointment.getString("datetime").substring(14, 16)));
                    data.displayAlert("Appointment\n" + appointment.getString("careProvider") + "\n" + formatter.format(date.getTime()) + " " + appointment.getString("datetime").substring(11, 13) + ":" + appointment.getString("datetime").substring(14, 16) + "\n" + appointment.getString("location"), v.getContext());

                } catch (Exception e) {

                    data.displayAlert(e.getMessage(),v.getContext());
                }

            }
        });

        return v;
    }



}
