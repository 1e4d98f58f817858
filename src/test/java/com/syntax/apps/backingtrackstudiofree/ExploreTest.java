/*
 * Robolectric tests of the Explore section's file browser, driven through its list and toolbar
 * menu: walking from the storage roots into Music, which rows are listed and in what order, adding
 * ticked files or a whole folder to the playlist Rock, and the messages for a lost playlist,
 * unreadable files, the three-track trim, no chosen playlist, refused storage access and a folder
 * that stops being readable. Rows are found by label through rows(), and stored() reads Rock back
 * from storage as title and duration pairs after each add.
 */
package com.syntax.apps.backingtrackstudiofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.syntax.apps.backingtrackstudiofree.activities.MainActivity;
import com.syntax.apps.backingtrackstudiofree.models.Playlist;
import com.syntax.apps.backingtrackstudiofree.models.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    /**
     * Lies under Robolectric's external storage directory, which the Internal Storage row opens.
     */
    private final File music = new File(Environment.getExternalStorageDirectory(), "Music");
    private MainActivity activity;

    @Before
    public void setUp() {
        // The tracks load in the task's own thread; here it runs at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = TestApp.start();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.listViewExplorer);
    }

    private ArrayList<String> rows() {
        ArrayList<String> rows = new ArrayList<>();
        // Labels are the adapter items' toString values: Up, folder names and file names.
        for (int i = 0; i < list().getCount(); i++) rows.add(list().getItemAtPosition(i).toString());
        return rows;
    }

    private void click(String row) {
        // The position is the label's index in rows(), so each label used must be unique in the
        // list.
        list().performItemClick(null, rows().indexOf(row), 0);
        TestApp.idle();
    }

    private void tick(String row) {
        // Ticks the checkbox of a row view built with no convertView and never shown; the adds
        // below show that this tick reaches the adapter's state.
        View view = list().getAdapter().getView(rows().indexOf(row), null, list());
        ((CheckBox) view.findViewById(R.id.rowCheckBox)).setChecked(true);
    }

    private void send(int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        TestApp.idle();
    }

    private void openMusic() throws Exception {
        TestApp.open(activity, TestApp.EXPLORE);
        click("Internal Storage");
        click("Music");
    }

    private ArrayList<String> stored() throws Exception {
        ArrayList<String> tracks = new ArrayList<>();
        for (Track track : Playlist.load("Rock", activity).toArray()) {
            // A 30-second file named A.wav reads back as A 30000: the title without its extension,
            // then the duration in ms.
            tracks.add(track.getTitle() + " " + track.getDuration());
        }
        return tracks;
    }

    private static String title(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getTitle().toString();
    }

    @Test
    public void addsTickedFilesToTheChosenPlaylist() throws Exception {
        TestApp.choose("Rock");
        // The third argument comes back as seconds of audio, with 30 giving 30000 ms.
        TestApp.wav(music, "A.wav", 30);
        TestApp.wav(music, "B.wav", 45);
        TestApp.wav(music, "C.wav", 50);
        openMusic();

        tick("A.wav");
        tick("C.wav");
        send(R.id.toolbarSendFiles);

        // Only ticked rows go in, in list order: A and C, not B.
        assertEquals("[A 30000, C 50000]", stored().toString());
        assertEquals("Selected songs added to playlist", ShadowToast.getTextOfLatestToast());

        // A playlist that storage has lost takes nothing, and says so.
        activity.deleteFile("Rock");
        tick("B.wav");
        send(R.id.toolbarSendFiles);
        assertEquals("Songs could not be added to playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listsFoldersFirstSortedAndFilteredWithUp() throws Exception {
        TestApp.choose("Rock");
        // Marking the volume of the first external cache dir as removable adds the SD Card root
        // row.
        ShadowEnvironment.setExternalStorageRemovable(ContextCompat.getExternalCacheDirs(activity)[0], true);
        new File(music, "Zed").mkdirs();
        new File(music, "alpha").mkdirs();
        TestApp.wav(music, "b.wav", 5);
        TestApp.wav(music, "A.wav", 5);
        TestApp.wav(music, ".hidden.wav", 5);
        new FileWriter(new File(music, "notes.txt")).close();

        TestApp.open(activity, TestApp.EXPLORE);
        assertEquals("[Internal Storage, SD Card]", rows().toString());
        click("Internal Storage");
        click("Music");

        // Up comes first, then folders, then files, each group ordered without regard to case
        // (alpha before Zed, A.wav before b.wav); the dot-file and notes.txt are not listed.
        assertEquals("[Up, alpha, Zed, A.wav, b.wav]", rows().toString());
        TextView path = (TextView) activity.findViewById(R.id.textPath);
        assertEquals(music.getPath(), path.getText().toString());
        // From Music, one Up reaches the storage root, which still starts with Up; a second Up
        // returns to the roots, where the path line is hidden.
        click("Up");
        assertEquals("Up", rows().get(0));
        assertTrue(rows().contains("Music"));
        click("Up");
        assertEquals("[Internal Storage, SD Card]", rows().toString());
        assertEquals(View.GONE, path.getVisibility());
    }

    @Test
    public void listsUnreadableFilesAndAddsTheRest() throws Exception {
        TestApp.choose("Rock");
        TestApp.wav(music, "A.wav", 30);
        // An empty file with a .wma name cannot be read as audio, yet A.wav is still added.
        new FileWriter(new File(music, "broken.wma")).close();
        openMusic();

        send(R.id.toolbarSendFolder);

        assertEquals("[A 30000]", stored().toString());
        assertEquals("Current folder added to playlist", ShadowToast.getTextOfLatestToast());
        // One more dialog is shown after the error dialog, so the error dialog is taken second
        // from the end.
        Dialog errors = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertEquals("Error opening audio", title(errors));
        String message = shadowOf((AlertDialog) errors).getMessage().toString();
        assertTrue(message.startsWith("Your \".wma\" files are broken"));
        assertTrue(message.endsWith("broken.wma\n"));
    }

    @Test
    public void addsNoTrackTwice() throws Exception {
        TestApp.choose("Rock");
        TestApp.wav(music, "A.wav", 30);
        TestApp.wav(music, "B.wav", 40);
        openMusic();

        send(R.id.toolbarSendFolder);
        // The second send of the same folder adds nothing, so A and B each appear once.
        send(R.id.toolbarSendFolder);

        assertEquals("[A 30000, B 40000]", stored().toString());
    }

    @Test
    public void demoEditionTrimsToThreeTracksWithItsNotice() throws Exception {
        TestApp.choose("Rock");
        // Four equal files go in, and the stored list keeps the first three; the first notice
        // hides its negative button.
        for (String name : new String[]{"A.wav", "B.wav", "C.wav", "D.wav"}) TestApp.wav(music, name, 30);
        openMusic();

        send(R.id.toolbarSendFolder);
        assertEquals("[A 30000, B 30000, C 30000]", stored().toString());
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Get Full Version", title(notice));
        assertEquals(View.GONE, notice.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // From the second notice on, the negative button reads Don't show again, and pressing it
        // ends the notices.
        send(R.id.toolbarSendFolder);
        notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Don't show again", notice.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle();

        int shown = ShadowDialog.getShownDialogs().size();
        send(R.id.toolbarSendFolder);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size()); // the progress dialog only
        // The trim still holds on a later send: the playlist keeps three tracks.
        assertEquals(3, Playlist.load("Rock", activity).trackCount());
    }

    @Test
    public void withoutAChosenPlaylistShowsThePromptAndNoMenu() {
        // There is no TestApp.choose here, so no playlist is chosen; the fragment's menu is built
        // directly into a RoboMenu to check that it has no send item.
        TestApp.open(activity, TestApp.EXPLORE);
        TextView prompt = (TextView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
        assertEquals("Choose or create a playlist in Playlists.", prompt.getText().toString());
        RoboMenu menu = new RoboMenu(activity);
        activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .onCreateOptionsMenu(menu, activity.getMenuInflater());
        assertNull(menu.findItem(R.id.toolbarSendFiles));
    }

    @Test
    public void asksForStorageAccessUntilGranted() throws Exception {
        TestApp.choose("Rock");
        // Both storage permissions are refused, so the screen must ask; after answering false it
        // shows the tap-to-allow text.
        shadowOf(TestApp.app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestApp.open(activity, TestApp.EXPLORE);

        TestApp.answerPermissions(activity, false);
        ViewGroup screen = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        TextView refused = (TextView) screen.getChildAt(0);
        assertEquals("Tap to allow access to your storage.", refused.getText().toString());

        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        refused.performClick();
        // A tap on that text starts a new request, a different object from the first.
        assertTrue(first != shadowOf(activity).getLastRequestedPermission());
        TestApp.answerPermissions(activity, true);
        // Only Internal Storage is listed, since no volume is marked removable in this test.
        assertEquals("[Internal Storage]", rows().toString());
    }

    @Test
    public void aFolderThatCannotBeReadStepsBack() throws Exception {
        TestApp.choose("Rock");
        File locked = new File(music, "locked");
        locked.mkdirs();
        openMusic();
        // It stops being a readable folder after it was listed.
        locked.delete();
        // The plain file named locked that replaces the folder is not listed once Music reloads,
        // like notes.txt earlier, leaving just Up.
        new FileWriter(locked).close();

        click("locked");

        assertEquals("Access denied", ShadowToast.getTextOfLatestToast());
        assertEquals(music.getPath(), ((TextView) activity.findViewById(R.id.textPath)).getText().toString());
        assertEquals("[Up]", rows().toString());
    }
}
