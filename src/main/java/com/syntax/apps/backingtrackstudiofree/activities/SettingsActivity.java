/*
 * Lets the user view and change stored playback and display settings. onCreate reads every value
 * from the default shared preferences and loads it into three toggle buttons and two spinners.
 * While the screen is open, the font size and screen-on choices are held only in fields, and the
 * toggles hold their own state. onPause writes all five values back in a single edit, so any way
 * of leaving the screen saves them. Checking the auto-remove toggle disables the auto-advance
 * toggle, both at load time and while the user changes it.
 */
package com.syntax.apps.backingtrackstudiofree.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.ToggleButton;

public class SettingsActivity extends android.support.v7.app.AppCompatActivity implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Fallback when no font size is stored. The value 30 maps to the "Medium" label in both lookup
     * methods below.
     */
    public static int defaultFontSize = 30;

    private SharedPreferences preferences;
    private ToggleButton autoRemoveToggle, autoAdvanceToggle, bigButtonsToggle;
    /**
     * Numeric size picked in the font spinner. It is written to preferences only in onPause, not
     * on each selection.
     */
    private int fontSize;
    /**
     * Holds the spinner label itself, not a number, and it is saved as that string.
     */
    private String wakeLockType;

    /**
     * Maps the six font labels to sizes from 20 to 45 in steps of 5; for example "Big" gives 35.
     * Any other text returns -1, so the entries of font_sizes_array must match these labels
     * exactly.
     */
    private int sizeFromLabel(String label) {
        int size = -1;
        switch (label) {
            case "Very Small":
                size = 20;
                break;
            case "Small":
                size = 25;
                break;
            case "Medium":
                size = 30;
                break;
            case "Big":
                size = 35;
                break;
            case "Very Big":
                size = 40;
                break;
            case "Enormous":
                size = 45;
                break;
        }
        return size;
    }

    /**
     * Inverse of sizeFromLabel; for example 40 gives "Very Big". Any number that is not one of the
     * six sizes, such as 32, returns null.
     */
    private String labelFromSize(int size) {
        String label = null;
        switch (size) {
            case 20:
                label = "Very Small";
                break;
            case 25:
                label = "Small";
                break;
            case 30:
                label = "Medium";
                break;
            case 35:
                label = "Big";
                break;
            case 40:
                label = "Very Big";
                break;
            case 45:
                label = "Enormous";
                break;
        }
        return label;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only autoRemoveToggle registers this listener. Turning auto-remove on greys out
        // auto-advance, but the auto-advance checked state is kept and still saved in onPause.
        if (compoundButton.equals(autoRemoveToggle))
            autoAdvanceToggle.setEnabled(!b);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.syntax.apps.backingtrackstudiofree.R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button

        // Keys come from string resources, so the reads here and the writes in onPause use the
        // same names.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        fontSize = preferences.getInt(getString(com.syntax.apps.backingtrackstudiofree.R.string.selected_font_key),
                defaultFontSize);

        // The "Disabled" default is matched against the wake_lock_types entries when the spinner
        // is selected below.
        wakeLockType = preferences.getString(getString(com.syntax.apps.backingtrackstudiofree.R.string.screen_on_type_key),
                "Disabled");

        bigButtonsToggle = (ToggleButton) findViewById(com.syntax.apps.backingtrackstudiofree.R.id.bigButtonsToggle);
        bigButtonsToggle.setChecked(preferences.getBoolean(getString(
                com.syntax.apps.backingtrackstudiofree.R.string.large_controls_key), false));

        autoRemoveToggle = (ToggleButton) findViewById(com.syntax.apps.backingtrackstudiofree.R.id.autoRemoveToggle);
        // The state is set before the listener is attached on the next line, so onCheckedChanged
        // does not run for this initial value.
        autoRemoveToggle.setChecked(preferences.getBoolean(getString(
                com.syntax.apps.backingtrackstudiofree.R.string.auto_remove_key), false));
        autoRemoveToggle.setOnCheckedChangeListener(this);

        autoAdvanceToggle = (ToggleButton) findViewById(com.syntax.apps.backingtrackstudiofree.R.id.autoAdvanceToggle);
        autoAdvanceToggle.setChecked(preferences.getBoolean(getString(
                com.syntax.apps.backingtrackstudiofree.R.string.auto_advance_key), false));
        // This applies the auto-remove rule once by hand, because the listener was not yet
        // attached when the toggle was restored.
        autoAdvanceToggle.setEnabled(!autoRemoveToggle.isChecked());

        // font size spinner
        Spinner spinner = (Spinner) findViewById(com.syntax.apps.backingtrackstudiofree.R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                com.syntax.apps.backingtrackstudiofree.R.array.font_sizes_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        // Converts the stored number back to its label and then to its position in the adapter,
        // for example 30 becomes "Medium" and then its index.
        spinner.setSelection(adapter.getPosition(labelFromSize(fontSize)));

        // wake lock spinner
        Spinner spinner3 = (Spinner) findViewById(com.syntax.apps.backingtrackstudiofree.R.id.spinner3);
        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this,
                com.syntax.apps.backingtrackstudiofree.R.array.wake_lock_types, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner3.setAdapter(adapter3);
        spinner3.setOnItemSelectedListener(this);
        // The stored wake-lock string is looked up directly, because this spinner keeps labels
        // rather than numbers.
        spinner3.setSelection(adapter3.getPosition(wakeLockType));
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Both spinners share this activity as their listener, so the view id decides which field
        // the selected item updates.
        switch (adapterView.getId()) {
            case com.syntax.apps.backingtrackstudiofree.R.id.spinner:
                // For example, picking "Small" stores 25.
                fontSize = sizeFromLabel(adapterView.getItemAtPosition(i).toString());
                break;
            case com.syntax.apps.backingtrackstudiofree.R.id.spinner3:
                wakeLockType = adapterView.getItemAtPosition(i).toString();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // This is the up arrow enabled in onCreate. finish() leads to onPause, which saves the
            // settings.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // One editor batches all five values. apply() writes them in the background, so there is
        // no separate save button.
        preferences.edit().putBoolean(getString(com.syntax.apps.backingtrackstudiofree.R.string.auto_remove_key),
                autoRemoveToggle.isChecked())
                .putBoolean(getString(com.syntax.apps.backingtrackstudiofree.R.string.auto_advance_key),
                        autoAdvanceToggle.isChecked())
                .putBoolean(getString(com.syntax.apps.backingtrackstudiofree.R.string.large_controls_key),
                        bigButtonsToggle.isChecked())
                .putInt(getString(com.syntax.apps.backingtrackstudiofree.R.string.selected_font_key), fontSize)
                .putString(getString(com.syntax.apps.backingtrackstudiofree.R.string.screen_on_type_key), wakeLockType)
                .apply();
        super.onPause();
    }
}
