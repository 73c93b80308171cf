/*
 * Shows one notice row holding the "message" field of the JSON string in the fragment arguments.
 * Tapping the row parses the string again and shows the message in a SharedData alert headed
 * "Notice".
 */
package com.jalladex.catcconnect;

import android.app.Fragment;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

public class NoticeFragment extends Fragment {

    Bundle args;
    SharedData data = new SharedData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        args = getArguments();
        // A missing argument gives "Empty", which fails to parse, so the text stays as the layout
        // sets it and a tap shows the parse error.
        final String message = args.getString("string","Empty");
        View v = inflater.inflate(R.layout.fragment_notice,null);
        try {

            JSONObject notice = new JSONObject(message);

            TextView textView1 = (TextView) v.findViewById(R.id.textView1);
            textView1.setText(notice.getString("message"));



        } catch (Exception e) { }

        ConstraintLayout c = (ConstraintLayout)v.findViewById(R.id.cLayout);

        c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    JSONObject notice = new JSONObject(message);
                    data.displayAlert("Notice\n" + notice.getString("message"), v.getContext());


                } catch (Exception e) {

                    // The exception message is shown as it is, so a missing "message" key appears
                    // as the JSON library's error text.
                    data.displayAlert(e.getMessage(),v.getContext());
                }

            }
        });

        return v;

    }
}
