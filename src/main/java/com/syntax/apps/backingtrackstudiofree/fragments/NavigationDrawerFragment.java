/*
 * A navigation drawer shows four section titles in a ListView inside a DrawerLayout and reports
 * the chosen index to the host activity through DrawerCallbacks. onAttach binds the activity as
 * the callback, and onCreate restores the selected position and whether the drawer was ever
 * opened. onCreateView builds the list, and the host must then call setUp with the drawer
 * container id and layout to wire the action bar toggle. currentPosition is shared by selectItem,
 * onCreateView and onSaveInstanceState, so the checked row survives recreation.
 */
package com.syntax.apps.backingtrackstudiofree.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syntax.apps.backingtrackstudiofree.R;

public class NavigationDrawerFragment extends Fragment {
    /**
     * Set in onAttach from the host activity and cleared in onDetach; selectItem skips the
     * notification while it is null.
     */
    private NavigationDrawerFragment.DrawerCallbacks callbacks;
    /**
     * Created only in setUp, so onOptionsItemSelected and onConfigurationChanged depend on setUp
     * having run first.
     */
    private android.support.v4.app.ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    /**
     * The view found by the id passed to setUp; it is the drawer that gets opened, closed and
     * queried.
     */
    private View fragmentContainerView;

    /**
     * Index of the checked row, starting at 0; written by selectItem and restored from the saved
     * Bundle in onCreate.
     */
    private int currentPosition = 0;
    /**
     * True when onCreate received a saved Bundle, which stops setUp from opening the drawer again
     * after recreation.
     */
    private boolean fromSavedState;
    /**
     * Mirrors the "navigation_drawer_learned" preference; once true, setUp no longer opens the
     * drawer on start.
     */
    private boolean userLearnedDrawer;

    /**
     * Casts the host to AppCompatActivity, so any other host fails here with a ClassCastException.
     */
    private ActionBar getActionBar() {
        return ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
    }

    // Shows the app title in the action bar while the drawer is open.
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    /**
     * Each step is null-guarded because onCreate calls this before onCreateView and setUp have set
     * the list and the layout.
     */
    private void selectItem(int position) {
        currentPosition = position;
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationItemSelected(position);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the ListView itself; attachToRoot is false because onCreateView
        // returns it for the framework to attach.
        drawerListView = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);

        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // The array order defines the positions 0 to 3 passed to onNavigationItemSelected, and the
        // themed action bar context styles the rows.
        drawerListView.setAdapter(new ArrayAdapter<String>(
                getActionBar().getThemedContext(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1,
                new String[]{
                        getString(R.string.title_section1),
                        getString(R.string.title_section2),
                        getString(R.string.title_section3),
                        getString(R.string.title_section4),
                }));

        // Checks the row again here, because the selectItem call from onCreate ran before the list
        // existed.
        drawerListView.setItemChecked(currentPosition, true);
        return drawerListView;
    }

    /**
     * Needs an attached activity whose layout contains fragmentId; on a first start with no saved
     * state, it opens the drawer to show it to the user.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(
                R.drawable.drawer_shadow,
                Gravity.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The toggle ties the action bar home button to the drawer and uses the two strings as
        // descriptions for the open and closed states.
        drawerToggle = new android.support.v4.app.ActionBarDrawerToggle(
                getActivity(),
                this.drawerLayout,
                R.drawable.ic_drawer,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Does nothing unless isAdded() is true.
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }
                // The first opening marks the drawer as learned both in memory and in default
                // preferences; apply writes in the background.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
                    settings.edit().putBoolean("navigation_drawer_learned", true).apply();
                }
                // Invalidating the menu makes onCreateOptionsMenu run again, so the action bar
                // reflects the drawer's new state.
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }
        };

        if (!userLearnedDrawer && !fromSavedState) {
            this.drawerLayout.openDrawer(fragmentContainerView);
        }
        // syncState is posted to the layout's queue so it runs after the current pass, when the
        // drawer state is settled.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        // Without this registration the toggle's open and close callbacks above would never fire.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Replaces the cast failure with a message saying which interface the host must implement.
        try {
            callbacks = (NavigationDrawerFragment.DrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement DrawerCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here so setUp, which runs later, already knows whether to open the drawer.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        userLearnedDrawer = sp.getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState(Bundle).
            currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            fromSavedState = true;
        }
        // Notifies the host of the first or restored position, which is 0 on a fresh start.
        selectItem(currentPosition);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open the action bar shows the app title; when it is closed the
        // host's own menu setup stands.
        if (drawerLayout != null && isDrawerOpen()) {
            setupActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean isDrawerOpen() {
        // Null-checked, so it returns false before setUp has run.
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle consume home button taps that open or close the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads back the same key.
        outState.putInt("selected_navigation_drawer_position", currentPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The host activity must implement this; onAttach enforces it.
     */
    public static interface DrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationItemSelected(int position);
    }
}
