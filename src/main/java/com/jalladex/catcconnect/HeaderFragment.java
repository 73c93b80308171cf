/*
 * Inflates a header row whose text is the "string" argument, or "Empty" when it is absent, on a
 * fixed light grey background.
 */
package com.jalladex.catcconnect;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class HeaderFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        String message = getArguments().getString("string","Empty");
        View v = inflater.inflate(R.layout.fragment_header,null);
        TextView t = (TextView)v.findViewById(R.id.headerText);
        t.setText(message);

        // Set on the inflated root, so it replaces any background the layout declares.
        v.setBackgroundColor(Color.parseColor("#f8f8f8"));

        return v;
    }



}
