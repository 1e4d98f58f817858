package com.syntax.apps.backingtrackstudiofree.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.b.q;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syntax.apps.backingtrackstudiofree.R;
import com.syntax.apps.backingtrackstudiofree.activities.MainActivity;

/**
 * Static help screen.
 */
public class HelpFragment extends q {


    public HelpFragment() {
        // Required empty public constructor
    }


    // creates the fragment's view
    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_help, container, false);

    }

    // attached to the activity
    @Override
    public void a(Activity activity) {
        // Each fragment passes its own section number: Explore 2, Playlists 3, Help 4.
        super.a(activity);
        ((MainActivity)activity).setSectionTitle(4);
    }
}
