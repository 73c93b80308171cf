/*
 * Shows the text passed under the "string" argument as a header on a cyan background, falling back
 * to "Empty" when the arguments lack that key; it keeps no state and reads its arguments afresh in
 * each onCreateView.
 */
package com.jalladex.catcconnect;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TimeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        String text = args.getString("string", "Empty");
        View v = inflater.inflate(R.layout.fragment_time, null);
        TextView headerTextView = (TextView) v.findViewById(R.id.headerText);
        headerTextView.setText(text);

        //Change background color of fragments
        v.setBackgroundColor(Color.CYAN);

        return v;
    }
}
