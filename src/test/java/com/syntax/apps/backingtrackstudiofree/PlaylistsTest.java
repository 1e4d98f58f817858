/*
 * Drives the playlists screen under Robolectric. Its list ends with a "New Playlist..." row that
 * opens a name dialog. Creating a playlist stores it, makes it the current one in the default
 * preferences ("currently selected playlist") and highlights its row ("high pos key"). Other tests
 * cover empty and duplicate names, the demo edition's one-playlist limit, and deletion, which
 * renumbers the stored names and shifts the highlight. Several tests seed playlists with
 * TestApp.choose and check storage through Playlist.loadAll or the "shared pref playlists"
 * preferences.
 */
package com.syntax.apps.backingtrackstudiofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.syntax.apps.backingtrackstudiofree.activities.MainActivity;
import com.syntax.apps.backingtrackstudiofree.fragments.PlaylistsFragment;
import com.syntax.apps.backingtrackstudiofree.models.Playlist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = TestApp.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.playlistsList);
    }

    private void click(int position) {
        list().performItemClick(null, position, 0);
        TestApp.idle();
    }

    private void longPress(int position) {
        // Invokes the long-click listener directly, as the play tests do.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, 0);
        TestApp.idle();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestApp.idle();
    }

    private void create(String name) {
        // The "New Playlist..." row is last, so its index is the count minus one.
        click(list().getCount() - 1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText(name);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private ArrayList<String> storedNames() throws Exception {
        // Names as read back from storage, proving what was saved rather than what is listed.
        ArrayList<String> names = new ArrayList<>();
        for (Playlist playlist : Playlist.loadAll(activity)) names.add(playlist.getName());
        return names;
    }

    private String rowName(int position) {
        return ((Playlist) list().getItemAtPosition(position)).getName();
    }

    @Test
    public void createsAndChoosesAPlaylist() throws Exception {
        TestApp.open(activity, TestApp.PLAYLISTS);
        assertEquals(1, list().getCount());
        assertEquals("New Playlist...", rowName(0));

        create("Rock");

        assertEquals(2, list().getCount());
        // New playlists are listed above the "New Playlist..." row.
        assertEquals("Rock", rowName(0));
        assertEquals("New Playlist...", rowName(1));
        assertEquals("Rock", prefs.getString("currently selected playlist", null));
        assertEquals(0, prefs.getInt("high pos key", -1));
        assertEquals("Playlist Rock loaded", ShadowToast.getTextOfLatestToast());
        assertEquals("[Rock]", storedNames().toString());

        TestApp.open(activity, TestApp.HELP);
        TestApp.open(activity, TestApp.PLAYLISTS);
        // The highlight at row 0 survives leaving the screen and returning.
        assertEquals("Rock", rowName(0));
        assertEquals(0, prefs.getInt("high pos key", -1));
    }

    @Test
    public void rejectsEmptyAndTakenNamesAndCancelDoesNothing() throws Exception {
        TestApp.open(activity, TestApp.PLAYLISTS);
        create("");
        assertEquals("Names have to be unique and cannot be empty.", ShadowToast.getTextOfLatestToast());
        assertTrue(storedNames().isEmpty());

        // With nothing stored, row 0 is "New Playlist...". Cancelling its dialog must neither add
        // a row nor store anything.
        click(0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("Jazz");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, list().getCount());
        assertTrue(storedNames().isEmpty());

        create("Jazz");
        // Clears earlier toasts so that the next assertion sees only the one for the duplicate.
        ShadowToast.reset();
        PlaylistsFragment fragment = (PlaylistsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Calls the name handler directly, skipping the dialog, to prove duplicates are refused
        // there as well.
        fragment.onNameEntered("Jazz");
        assertEquals("Names have to be unique and cannot be empty.", ShadowToast.getTextOfLatestToast());
        assertEquals("[Jazz]", storedNames().toString());
    }

    @Test
    public void demoEditionCreatesOnlyOnePlaylist() {
        TestApp.open(activity, TestApp.PLAYLISTS);
        create("Rock");
        // With one playlist, row 1 is "New Playlist...". The demo edition answers with the upgrade
        // dialog and adds no row.
        click(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Get Full Version", shadowOf(dialog).getTitle().toString());
        assertEquals(2, list().getCount());
    }

    @Test
    public void deletingRenumbersStoredNames() throws Exception {
        TestApp.choose("A");
        TestApp.choose("B");
        TestApp.choose("C");

        Playlist.removePlaylist("A", activity);

        assertEquals("[B, C]", storedNames().toString());
        SharedPreferences stored = activity.getSharedPreferences("shared pref playlists", 0);
        // Names are kept under namesKey plus index with a count, so deleting A moves B to 0 and C
        // to 1, leaving no gap.
        assertEquals(2, stored.getInt(Playlist.countKey, -1));
        assertEquals("B", stored.getString(Playlist.namesKey + 0, null));
        assertEquals("C", stored.getString(Playlist.namesKey + 1, null));
    }

    @Test
    public void deleteAsksFirstAndMovesTheHighlight() throws Exception {
        TestApp.choose("A");
        TestApp.choose("B");
        TestApp.choose("C");
        TestApp.open(activity, TestApp.PLAYLISTS);
        click(2);
        // A, B and C fill rows 0 to 2 and "New Playlist..." is row 3. Clicking row 2 highlights C.
        assertEquals(2, prefs.getInt("high pos key", -1));

        longPress(3);
        // Long-pressing the "New Playlist..." row asks nothing.
        assertNull(ShadowDialog.getLatestDialog());

        longPress(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete playlist?", shadowOf(dialog).getTitle().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, list().getCount());

        longPress(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, list().getCount());
        assertEquals("B", rowName(0));
        // Deleting A moves C from row 2 to row 1, and the highlight follows it. The current
        // playlist reads "no playlist selected".
        assertEquals(1, prefs.getInt("high pos key", -1));
        assertEquals("no playlist selected", prefs.getString("currently selected playlist", null));
        assertEquals("[B, C]", storedNames().toString());
    }
}
