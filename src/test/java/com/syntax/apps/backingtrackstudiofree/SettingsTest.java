/*
 * Checks the playback and lyrics settings screens. Values set through their toggles, spinners and
 * edit text are written to the default SharedPreferences when the activity pauses, and the Play
 * screen and LyricsActivity then apply them. setUp launches MainActivity and saves a "Rock"
 * playlist of two 10-second tracks, so the Play list and the lyrics screen have a track at index
 * 0. launch builds an activity and idles the main looper; select and selected work spinners by
 * their label text; stored reads an int preference, or -1 when it is absent.
 */
package com.syntax.apps.backingtrackstudiofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syntax.apps.backingtrackstudiofree.activities.LyricsActivity;
import com.syntax.apps.backingtrackstudiofree.activities.LyricsSettingsActivity;
import com.syntax.apps.backingtrackstudiofree.activities.MainActivity;
import com.syntax.apps.backingtrackstudiofree.activities.SettingsActivity;
import com.syntax.apps.backingtrackstudiofree.fragments.PlayFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity main;
    /**
     * Both settings screens write this default SharedPreferences, and the test reads it by string
     * resource keys.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        main = TestApp.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
        TestApp.choose("Rock", TestApp.tracks(new File(Environment.getExternalStorageDirectory(), "Tracks"), 10, 10));
    }

    private static <T extends Activity> ActivityController<T> launch(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        // Runs the work the screen posted during setup, so its widgets show the stored values
        // before the test acts.
        TestApp.idle();
        return controller;
    }

    private static void select(Activity activity, int spinner, String label) {
        Spinner view = (Spinner) activity.findViewById(spinner);
        for (int i = 0; i < view.getCount(); i++) {
            // Compares each item to the label with equals and selects every match; with no match,
            // the selection and the stored value stay as they were.
            if (view.getItemAtPosition(i).equals(label)) view.setSelection(i);
        }
        // Lets the spinner's selection listener run before the activity is paused.
        TestApp.idle();
    }

    private static String selected(Activity activity, int spinner) {
        return ((Spinner) activity.findViewById(spinner)).getSelectedItem().toString();
    }

    private int stored(int key) {
        // A default of -1 tells a missing key apart from any stored size or delay.
        return prefs.getInt(main.getString(key), -1);
    }

    @Test
    public void playbackSettingsAreStoredAndApplied() {
        ActivityController<SettingsActivity> settings = launch(SettingsActivity.class);
        SettingsActivity activity = settings.get();
        ToggleButton autoRemove = (ToggleButton) activity.findViewById(R.id.autoRemoveToggle);
        ToggleButton autoAdvance = (ToggleButton) activity.findViewById(R.id.autoAdvanceToggle);
        autoAdvance.setChecked(true);
        // Auto-advance is checked first; turning auto-remove on then disables auto-advance but
        // leaves it checked.
        autoRemove.setChecked(true);
        assertFalse(autoAdvance.isEnabled());
        assertTrue(autoAdvance.isChecked());
        ((ToggleButton) activity.findViewById(R.id.bigButtonsToggle)).setChecked(true);
        // For the playback font, "Big" maps to 35, as the table in fontSizeLabelsMapToSizesAndBack
        // shows.
        select(activity, R.id.spinner, "Big");
        select(activity, R.id.spinner3, "Always");
        // All the assertions below rely on the values being written by onPause.
        settings.pause();

        assertTrue(prefs.getBoolean(main.getString(R.string.auto_remove_key), false));
        assertTrue(prefs.getBoolean(main.getString(R.string.auto_advance_key), false));
        assertTrue(prefs.getBoolean(main.getString(R.string.large_controls_key), false));
        assertEquals(35, stored(R.string.selected_font_key));
        assertEquals("Always", prefs.getString(main.getString(R.string.screen_on_type_key), null));

        // The home item finishes the settings activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());

        TestApp.open(main, TestApp.PLAY);
        ImageButton play = (ImageButton) main.findViewById(R.id.buttonPlay);
        // Big buttons make the Play button load ic_play_big.
        assertEquals(R.drawable.ic_play_big, shadowOf(play.getDrawable()).getCreatedFromResId());
        ViewGroup base = (ViewGroup) main.findViewById(R.id.baseLayout);
        // The track list is the last child of baseLayout, and its adapter builds row 0 so the
        // title size can be read.
        ListView tracks = (ListView) base.getChildAt(base.getChildCount() - 1);
        TextView title = (TextView) tracks.getAdapter().getView(0, null, tracks).findViewById(R.id.textSongTitle);
        // Text size in pixels is 35 sp times scaledDensity, compared within 0.01.
        assertEquals(35 * main.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01);
    }

    @Test
    public void lyricsSettingsAreStoredAndApplied() {
        ActivityController<LyricsSettingsActivity> settings = launch(LyricsSettingsActivity.class);
        LyricsSettingsActivity activity = settings.get();
        ToggleButton overlay = (ToggleButton) activity.findViewById(R.id.toggleOverlay);
        // Overlay controls are on before the test changes them.
        assertTrue(overlay.isChecked());
        overlay.setChecked(false);
        // "Enormous" maps to 50 for the lyrics font.
        select(activity, R.id.spinner2, "Enormous");
        ((EditText) activity.findViewById(R.id.delayEditText)).setText("7");
        select(activity, R.id.spinner4, "Playback");
        settings.pause();

        assertFalse(prefs.getBoolean(main.getString(R.string.overlay_controls_key), true));
        assertEquals(50, stored(R.string.selected_font_lyrics_key));
        assertEquals(7, stored(R.string.scroll_delay_key));
        assertEquals("Playback", prefs.getString(main.getString(R.string.screen_on_type_lyrics_key), null));

        // Opens LyricsActivity on song 0. With overlay controls off, the docked play control is
        // present and the lyrics text uses 50 sp.
        Intent open = new Intent(main, LyricsActivity.class).putExtra(PlayFragment.selectedSongExtra, 0);
        LyricsActivity lyrics = Robolectric.buildActivity(LyricsActivity.class, open).setup().get();
        assertNotNull(lyrics.findViewById(R.id.dockedPlay));
        TextView text = (TextView) lyrics.findViewById(R.id.lyricsText);
        assertEquals(50 * main.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);
    }

    @Test
    public void fontSizeLabelsMapToSizesAndBack() {
        String[] labels = {"Very Small", "Small", "Medium", "Big", "Very Big", "Enormous"};
        // The two screens map the same labels to different sizes; for example, "Very Small" is 20
        // for playback but 15 for lyrics.
        int[] playback = {20, 25, 30, 35, 40, 45};
        int[] lyrics = {15, 20, 30, 35, 40, 50};
        for (int i = 0; i < labels.length; i++) {
            ActivityController<SettingsActivity> settings = launch(SettingsActivity.class);
            select(settings.get(), R.id.spinner, labels[i]);
            // The full pause, stop and destroy saves the choice; a fresh launch must then read it
            // back as the same label, a round trip per label.
            settings.pause().stop().destroy();
            assertEquals(playback[i], stored(R.string.selected_font_key));
            assertEquals(labels[i], selected(launch(SettingsActivity.class).get(), R.id.spinner));

            ActivityController<LyricsSettingsActivity> lyricsSettings = launch(LyricsSettingsActivity.class);
            select(lyricsSettings.get(), R.id.spinner2, labels[i]);
            lyricsSettings.pause().stop().destroy();
            assertEquals(lyrics[i], stored(R.string.selected_font_lyrics_key));
            assertEquals(labels[i], selected(launch(LyricsSettingsActivity.class).get(), R.id.spinner2));
        }
    }

    @Test
    public void aDelayThatIsNotANumberKeepsTheStoredDelay() {
        // commit writes 5 at once, before the screen reads it.
        prefs.edit().putInt(main.getString(R.string.scroll_delay_key), 5).commit();
        ActivityController<LyricsSettingsActivity> settings = launch(LyricsSettingsActivity.class);
        EditText delay = (EditText) settings.get().findViewById(R.id.delayEditText);
        assertEquals("5", delay.getText().toString());
        // Empty text is not a number, so pausing leaves the stored 5 unchanged.
        delay.setText("");
        settings.pause();
        assertEquals(5, stored(R.string.scroll_delay_key));
    }
}
