/*
 * Edits the lyrics-view preferences read by LyricsActivity: font size, overlay or docked controls,
 * scroll delay and screen-on mode. onCreate fills each control from SharedPreferences; the
 * spinners report changes to onItemSelected, which only updates fields. Every value is written
 * back in a single apply in onPause, so changes are saved whenever the screen is left.
 */
package com.syntax.apps.backingtrackstudiofree.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.syntax.apps.backingtrackstudiofree.R;

public class LyricsSettingsActivity extends android.support.v7.app.AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private SharedPreferences preferences;

    private int fontSize;
    /**
     * Also the default for LyricsActivity; 30 maps to "Medium" in the label tables below.
     */
    public static int defaultFontSize = 30;

    private ToggleButton overlayToggle;
    private String screenOnType;

    private EditText delayEdit;

    /**
     * Maps a spinner label to its font size; any label that is not one of the six gives -1.
     */
    private int fontSizeFromLabel(String fontLabel) {
        int fontSize = -1;
        switch (fontLabel) {
            case "Very Small": fontSize = 15; break;
            case "Small": fontSize = 20; break;
            case "Medium": fontSize = 30; break;
            case "Big": fontSize = 35; break;
            case "Very Big": fontSize = 40; break;
            case "Enormous": fontSize = 50; break;
        }
        return fontSize;
    }

    /**
     * The reverse of fontSizeFromLabel; any size outside the six (for example 25) gives null, so
     * no spinner entry matches it.
     */
    private String labelFromFontSize(int fontSize) {
        String label = null;
        switch (fontSize) {
            case 15: label = "Very Small"; break;
            case 20: label = "Small"; break;
            case 30: label = "Medium"; break;
            case 35: label = "Big"; break;
            case 40: label = "Very Big"; break;
            case 50: label = "Enormous"; break;
        }
        return label;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lyrics_settings);

        // enable back in the nav bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // create preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // determine if screen should remain active
        screenOnType = preferences.getString(getString(R.string.screen_on_type_lyrics_key), "Disabled");

        // assign and load state of overlay_lyrics preference
        overlayToggle = (ToggleButton) findViewById(R.id.toggleOverlay);
        overlayToggle.setChecked(preferences.getBoolean(getString(R.string.overlay_controls_key), true));

        // establish spinners (dropdowns)
        // lyrics font size
        fontSize = preferences.getInt(getString(R.string.selected_font_lyrics_key), defaultFontSize);
        Spinner sizeSpinner = (Spinner) findViewById(R.id.spinner2);
        ArrayAdapter<CharSequence> sizeAdapter = ArrayAdapter.createFromResource(this,
                R.array.font_sizes_array, android.R.layout.simple_spinner_item);
        sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizeSpinner.setAdapter(sizeAdapter);
        sizeSpinner.setOnItemSelectedListener(this);
        // The stored size is turned into a label, and the label's position in the font array
        // selects the starting entry.
        sizeSpinner.setSelection(sizeAdapter.getPosition(labelFromFontSize(fontSize)));

        // set the delay field content
        delayEdit = (EditText) findViewById(R.id.delayEditText);
        // The delay is shown as text and parsed back in onPause.
        delayEdit.setText(String.valueOf(preferences.getInt(getString(R.string.scroll_delay_key), 0)));

        // screen wake options
        Spinner wakeSpinner = (Spinner) findViewById(R.id.spinner4);
        ArrayAdapter<CharSequence> wakeAdapter = ArrayAdapter.createFromResource(this,
                R.array.wake_lock_types, android.R.layout.simple_spinner_item);
        wakeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        wakeSpinner.setAdapter(wakeAdapter);
        wakeSpinner.setOnItemSelectedListener(this);
        // The stored mode string is matched against the wake_lock_types entries, with "Disabled"
        // when unset; LyricsActivity compares the saved value with "Always", "Playback" and
        // "Disabled".
        wakeSpinner.setSelection(wakeAdapter.getPosition(screenOnType));
    }

    /**
     * Both spinners share this listener and are told apart by view id; it also fires for the
     * initial setSelection calls, which give back the loaded values.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        switch (parent.getId()) {

            case R.id.spinner2:
                String fontSizeText = parent.getItemAtPosition(position).toString();
                // The chosen label is turned into a size, so the number rather than the label is
                // what gets saved.
                fontSize = fontSizeFromLabel(fontSizeText);
                break;

            case R.id.spinner4:
                // The entry text itself is stored as the screen-on mode.
                screenOnType = parent.getItemAtPosition(position).toString();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * All four settings are saved together each time the screen pauses, including on Up
     * navigation, which calls finish.
     */
    @Override
    protected void onPause() {

        // keep the stored delay when the field is not a number
        int scrollDelay;
        // Text that is not a number, such as an empty field or "abc", keeps the delay already
        // stored instead of saving 0.
        try {
            scrollDelay = Integer.parseInt(delayEdit.getText().toString());
        } catch (NumberFormatException e) {
            scrollDelay = preferences.getInt(getString(R.string.scroll_delay_key), 0);
        }

        // save preferences
        preferences.edit()
                .putInt(getString(R.string.selected_font_lyrics_key), fontSize)
                .putBoolean(getString(R.string.overlay_controls_key), overlayToggle.isChecked())
                .putInt(getString(R.string.scroll_delay_key), scrollDelay)
                .putString(getString(R.string.screen_on_type_lyrics_key), screenOnType)
                .apply();

        // super.onPause runs last, after the preferences have been queued.
        super.onPause();
    }
}
