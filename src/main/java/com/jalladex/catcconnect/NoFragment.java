/*
 * Placeholder row that shows the "string" argument, or "Empty", in its header text view and has no
 * click handling.
 */
package com.jalladex.catcconnect;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NoFragment extends Fragment {



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        final String message = args.getString("string","Empty");
        args.getInt("index",0);
        View v = inflater.inflate(R.layout.fragment_no,null);
        try {

            // Any failure, such as the layout having no headerText view, is swallowed and the
            // inflated view is returned as it is.
            TextView textView1 = (TextView) v.findViewById(R.id.headerText);
            textView1.setText(message);

        } catch (Exception e) { }

        return v;
    }






}
