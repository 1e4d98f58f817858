package com.syntax.apps.backingtrackstudiofree.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.b.q;
import android.support.v4.widget.DrawerLayout;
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

public class NavigationDrawerFragment extends q {
    private NavigationDrawerFragment.DrawerCallbacks callbacks;
    private android.support.v4.b.a drawerToggle;

    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View fragmentContainerView;

    private int currentPosition = 0;
    private boolean fromSavedState;
    private boolean userLearnedDrawer;

    private android.support.v7.a.a getActionBar() {
        return ((android.support.v7.a.b) j()).g();
    }

    // Shows the app title in the action bar while the drawer is open.
    private void setupActionBar() {
        android.support.v7.a.a actionBar = getActionBar();
        actionBar.b(true);
        actionBar.b(0);
        actionBar.a(com.syntax.apps.backingtrackstudiofree.R.string.app_name);
    }

    /**
     * Each step checks for null, so this works before the list is inflated, before setUp, and
     * after callbacks are cleared.
     */
    private void selectItem(int position) {
        currentPosition = position;
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.i(fragmentContainerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationItemSelected(position);
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drawerListView = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);

        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // Four entries, so positions 0 to 3 reach onNavigationItemSelected.
        drawerListView.setAdapter(new ArrayAdapter<String>(
                getActionBar().c(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1,
                new String[]{
                        a(R.string.title_section1),
                        a(R.string.title_section2),
                        a(R.string.title_section3),
                        a(R.string.title_section4),
                }));

        // The list is freshly inflated, so the check mark is reapplied from the stored position.
        drawerListView.setItemChecked(currentPosition, true);
        return drawerListView;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        fragmentContainerView = j().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.a(
                com.syntax.apps.backingtrackstudiofree.R.drawable.drawer_shadow,
                Gravity.START);

        android.support.v7.a.a actionBar = getActionBar();
        actionBar.a(true);
        actionBar.c(true);

        drawerToggle = new android.support.v4.b.a(
                j(),
                this.drawerLayout,
                com.syntax.apps.backingtrackstudiofree.R.drawable.ic_drawer,
                com.syntax.apps.backingtrackstudiofree.R.string.navigation_drawer_open,
                com.syntax.apps.backingtrackstudiofree.R.string.navigation_drawer_close) {

            @Override
            public void a(View drawerView) {
                super.a(drawerView);
                // Does nothing unless n() is true.
                if (!NavigationDrawerFragment.this.n()) {
                    return;
                }
                // The flag is stored only once, under "navigation_drawer_learned", which is read
                // back on creation.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.j());
                    settings.edit().putBoolean("navigation_drawer_learned", true).apply();
                }
                NavigationDrawerFragment.this.j().d();
            }

            @Override
            public void b(View drawerView) {
                super.b(drawerView);
                if (!NavigationDrawerFragment.this.n()) {
                    return;
                }
                NavigationDrawerFragment.this.j().d();
            }
        };

        // Auto-open happens only on first use and only when no saved state was restored.
        if (!userLearnedDrawer && !fromSavedState) {
            this.drawerLayout.h(fragmentContainerView);
        }
        // post runs this after work already queued on the layout rather than immediately.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.a();
            }
        });
        // Without this the toggle's overrides above would never be called.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        // The object passed in must implement DrawerCallbacks; the failed cast is rethrown with a
        // clearer message.
        try {
            callbacks = (NavigationDrawerFragment.DrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(j());
        userLearnedDrawer = sp.getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            // The key must match the one written in e(Bundle).
            currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            fromSavedState = true;
        }
        selectItem(currentPosition);
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        // drawerLayout is null until setUp runs.
        if (drawerLayout != null && isDrawerOpen()) {
            setupActionBar();
        }
        super.a(menu, inflater);
    }

    public boolean isDrawerOpen() {
        // Reports closed before setUp.
        return drawerLayout != null && drawerLayout.j(fragmentContainerView);
    }

    @Override
    public boolean a(MenuItem item) {
        if (drawerToggle.a(item)) {
            return true;
        }

        return super.a(item);
    }

    @Override
    public void c() {
        super.c();
        callbacks = null;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        d(true);
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        outState.putInt("selected_navigation_drawer_position", currentPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.a(newConfig);
    }

    public static interface DrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationItemSelected(int position);
    }
}
