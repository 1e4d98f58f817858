/*
 * Hosts the navigation drawer and swaps the content fragment for the chosen section. onCreate
 * clears the stored playlists once when restricted mode is enabled, then counts launches and shows
 * a "like this app" dialog after enough time and runs. Key presses from arrow and page keys are
 * turned into left or right pedal events for a listener that a fragment registers. onAnswer
 * continues the like dialog to either a rating dialog or a feedback dialog.
 */
package com.syntax.apps.backingtrackstudiofree.activities;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;

import com.syntax.apps.backingtrackstudiofree.R;
import com.syntax.apps.backingtrackstudiofree.dialogs.FeedbackDialog;
import com.syntax.apps.backingtrackstudiofree.dialogs.LikeAppDialog;
import com.syntax.apps.backingtrackstudiofree.dialogs.RateAppDialog;
import com.syntax.apps.backingtrackstudiofree.fragments.ExploreFragment;
import com.syntax.apps.backingtrackstudiofree.fragments.HelpFragment;
import com.syntax.apps.backingtrackstudiofree.fragments.NavigationDrawerFragment;
import com.syntax.apps.backingtrackstudiofree.fragments.PlayFragment;
import com.syntax.apps.backingtrackstudiofree.fragments.PlaylistsFragment;
import com.syntax.apps.backingtrackstudiofree.models.Playlist;

import java.util.Calendar;
import java.util.Date;

public class MainActivity extends android.support.v7.app.AppCompatActivity
        implements LikeAppDialog.LikeAppListener, NavigationDrawerFragment.DrawerCallbacks {

    /**
     * Receives "left pedal press" or "right pedal press" from onKeyDown.
     */
    public interface PedalListener {
        public void onPedalPress(String eventName);
    }

    private MainActivity.PedalListener pedalListener;
    /**
     * Only one listener is held; a new call replaces the one before it.
     */
    public void setPedalListener(MainActivity.PedalListener listener) { pedalListener = listener; }

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment navigationFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence sectionTitle;

    // preference keys and package names
    private static String rateShownKey = "intelligent rateshown";
    private static String runCountKey = "run count";
    private static String dataClearedKey = "data cleared";
    private static String appPackage = "com.syntax.apps.backingtrackstudiofree";
    private static String legacyPackage = "com.syntax.apps.backingtrackstudio";

    /**
     * Called by LikeAppDialog: yes leads to the rating dialog and no leads to the feedback dialog.
     */
    @Override
    public void onAnswer(boolean answer) {
        if(answer) {
            // show dialog "rate this app"
            RateAppDialog rateDialog = new RateAppDialog();
            rateDialog.show(this.getSupportFragmentManager(), null);

        } else {
            // show dialog "Feedback"
            FeedbackDialog dialog = new FeedbackDialog();
            dialog.show(this.getSupportFragmentManager(), null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // clear stored playlists once in restricted mode
        if(getResources().getBoolean(R.bool.enable_restricted_mode) && !preferences.getBoolean(dataClearedKey, false)) {
            // Runs only while dataClearedKey is unset; the flag is written after deleteAll
            // succeeds, so an exception leaves it unset and the clear is tried again on the next
            // launch.
            try {
                Playlist.initCount(this);
                Playlist.deleteAll(getApplicationContext());
                preferences.edit().putBoolean(dataClearedKey, true).apply();
                // The selected playlist is reset to the same key that LyricsActivity reads when it
                // loads a playlist.
                preferences.edit().putString("currently selected playlist", "no playlist selected").apply();
            } catch (Exception e) {}
        }

        navigationFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        sectionTitle = getTitle();

        // Set up the drawer.
        navigationFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        // check the last time the "rate this app" was shown
        try {
            // determine if rate this app has been shown
            if(!preferences.getBoolean(rateShownKey, false)) {
                // if the rate has not been shown

                // get the date of installation
                PackageInfo appInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                // The install time and elapsed are both in milliseconds since the epoch.
                Date installDate = new Date(appInfo.firstInstallTime);

                // get the run count
                int runCount = preferences.getInt(runCountKey, 0);

                // calculate time elapsed and run count for rate app dialog
                long elapsed = Calendar.getInstance().getTime().getTime() - installDate.getTime();
                // 345600000 ms is 4 days (4 × 86400000). The dialog needs both more than 4 days
                // since install and at least 10 recorded runs, and it shows at most once because
                // rateShownKey is set first.
                if(elapsed > 345600000L && runCount >= 10) {

                    // show the dialog and set rateShownKey
                    preferences.edit().putBoolean(rateShownKey, true).apply();
                    LikeAppDialog like = new LikeAppDialog();
                    like.setListener(this);
                    like.show(this.getSupportFragmentManager(), null);
                }

                // increment run count up to 12 while rate has not been shown
                if(runCount < 12) {
                    // The count stops at 12, which is above the threshold of 10, so it cannot grow
                    // without limit; once the dialog has been shown, the whole block is skipped.
                    preferences.edit().putInt(runCountKey, runCount + 1).apply();
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Positions 0, 1 and 2 pick play, explore and playlists; any other position shows help.
     */
    @Override
    public void onNavigationItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        if(position == 0) {
            fragmentManager.beginTransaction().replace(R.id.container, new PlayFragment()).commit();

        } else if(position == 1) {
            fragmentManager.beginTransaction().replace(R.id.container, new ExploreFragment()).commit();

        } else if(position == 2) {
            fragmentManager.beginTransaction().replace(R.id.container, new PlaylistsFragment()).commit();

        } else {
            fragmentManager.beginTransaction().replace(R.id.container, new HelpFragment()).commit();
        }
    }

    /**
     * Numbers outside 1 to 4 leave the current title unchanged.
     */
    public void setSectionTitle(int number) {
        switch (number) {
            case 1:
                sectionTitle = getString(R.string.title_section1);
                break;
            case 2:
                sectionTitle = getString(R.string.title_section2);
                break;
            case 3:
                sectionTitle = getString(R.string.title_section3);
                break;
            case 4:
                sectionTitle = getString(R.string.title_section4);
                break;
        }
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(sectionTitle);
    }


    /**
     * The options menu is used only to put back the standard action bar and the section title; no
     * items are inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        restoreActionBar();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Up, Left and Page Down count as the left pedal; Down, Right and Page Up count as the
        // right pedal.
        switch (event.getKeyCode()) {

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                pedalListener.onPedalPress("left pedal press");
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_PAGE_UP:
                pedalListener.onPedalPress("right pedal press");
                break;
        }

        // Keys are always passed on to the default handling as well, whether or not they were
        // turned into pedal events.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The container takes focus on every resume so key events reach this activity's content.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // focus the content container
        findViewById(R.id.container).requestFocus();
    }
}
