/*
 * Shows one sample entry passed as JSON text under the "string" argument: the card reads "Next
 * sample" and the entry's datetime, and tapping it opens an alert with a formatted date and the
 * entry's location. The datetime is read as year, month and day at character positions 0–4, 5–7
 * and 8–10.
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

public class SampleFragment extends Fragment {
    Bundle args;
    SharedData data = new SharedData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        args = getArguments();
        // When the key is absent, "Empty" fails JSON parsing and the labels keep their layout
        // text.
        String message = args.getString("string", "Empty");
        View v = inflater.inflate(R.layout.fragment_sample, null);
        // Parse or lookup failures are swallowed, so a bad entry still yields a view, just without
        // the datetime.
        try {
            JSONObject sample = new JSONObject(message);
            TextView textView1 = (TextView) v.findViewById(R.id.textView1);
            textView1.setText("Next sample");
            TextView textView2 = (TextView) v.findViewById(R.id.textView2);
            textView2.setText(sample.getString("datetime"));
        } catch (Exception e) {

        }

        ConstraintLayout c = (ConstraintLayout) v.findViewById(R.id.cLayout);

        // The listener reparses message on each tap rather than reusing an object parsed earlier.
        c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject sample = new JSONObject(message);
                    SimpleDateFormat formatter = new SimpleDateFormat(
                            Integer.parseInt(sample.getString("datetime").substring(0, 4)) +
                                    "-" +
                                    Integer.parseInt(sample.getString("datetime").substring(5, 7)) +
                                    "-" +
                                    Integer.parseInt(sample.getString("datetime").substring(8, 10))
                    );

                    final Calendar date = Calendar.getInstance();
                    // Month subtracts 1 because Calendar months start at 0, so "03" at positions
                    // 5–7 becomes 2; hour and minute are set to 0.
                    date.set(
                            Integer.parseInt(sample.getString("datetime").substring(0, 4)),
                            Integer.parseInt(sample.getString("datetime").substring(5, 7)) - 1,
                            Integer.parseInt(sample.getString("datetime").substring(8, 10)),
                            0,
                            0
                    );

                    data.displayAlert(
                            ("Sample\n" +
                                    formatter.format(date.getTime()) +
                                    "\n" +
                                    sample.getString("location")), v.getContext()
                    );
                } catch (Exception e) {
                    // Any parse or format failure is shown to the user as the exception's message.
                    data.displayAlert(e.getMessage(), v.getContext());
                }
            }
        });
        return v;
    }
}
