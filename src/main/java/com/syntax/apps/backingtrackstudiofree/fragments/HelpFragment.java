package com.syntax.apps.backingtrackstudiofree.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syntax.apps.backingtrackstudiofree.R;
import com.syntax.apps.backingtrackstudiofree.activities.MainActivity;

/**
 * Static help screen.
 */
public class HelpFragment extends Fragment {


    public HelpFragment() {
        // Required empty public constructor
    }


    // creates the fragment's view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_help, container, false);

    }

    // attached to the activity
    @Override
    public void onAttach(Activity activity) {
        // Each fragment passes its own section number: Explore 2, Playlists 3, Help 4.
        super.onAttach(activity);
        ((MainActivity)activity).setSectionTitle(4);
    }
}
