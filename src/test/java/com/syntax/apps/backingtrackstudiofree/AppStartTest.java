/*
 * Checks the screen a fresh start shows: the drawer list has exactly four rows, Play, Explore,
 * Playlists and Help in that order, and the container's first child is the prompt to pick a
 * playlist, shown while none is chosen.
 */
package com.syntax.apps.backingtrackstudiofree;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syntax.apps.backingtrackstudiofree.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsWithTheDrawerAndThePlayPrompt() {
        MainActivity activity = TestApp.start();

        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // getCount counts every adapter row, so any added section also fails here.
        assertEquals(4, drawer.getCount());
        String[] sections = {"Play", "Explore", "Playlists", "Help"};
        for (int i = 0; i < sections.length; i++) {
            assertEquals(sections[i], drawer.getItemAtPosition(i));
        }
        TextView prompt = (TextView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
        assertEquals("Choose or create a playlist in Playlists.", prompt.getText().toString());
    }
}
