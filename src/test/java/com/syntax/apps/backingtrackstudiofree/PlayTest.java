/*
 * Drives the play screen of the main activity under Robolectric and checks selection, the
 * transport buttons, time text, what happens at a track's end, drag reordering, long-press
 * deletion, pedal keys, unreadable files, the menu and the wake lock. Most tests pick a playlist
 * named "Rock" built from tracks of the given lengths in seconds and open the play screen. The
 * helpers then read the track list through its TrackOrderAdapter, looking each view up anew on
 * every call. Playback time is moved on by advancing the main looper's clock with elapse, so a
 * track's end or the demo limit is reached without waiting in real time.
 */
package com.syntax.apps.backingtrackstudiofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syntax.apps.backingtrackstudiofree.activities.LyricsActivity;
import com.syntax.apps.backingtrackstudiofree.activities.MainActivity;
import com.syntax.apps.backingtrackstudiofree.activities.SettingsActivity;
import com.syntax.apps.backingtrackstudiofree.adapters.TrackOrderAdapter;
import com.syntax.apps.backingtrackstudiofree.fragments.PlayFragment;
import com.syntax.apps.backingtrackstudiofree.models.Playlist;
import com.syntax.apps.backingtrackstudiofree.models.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    /**
     * Folder for the track files. openPlay fills the playlist from it, and
     * aMissingFileCannotBeLoaded deletes and recreates B.wav here.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Tracks");
    private MainActivity activity;

    @Before
    public void setUp() {
        // Each test starts from a fresh activity. Two tests replace it with one built by their own
        // ActivityController so they can drive its lifecycle.
        activity = TestApp.start();
    }

    /**
     * One track per duration. openPlay(60, 90), for example, gives rows A and B, as the first test
     * asserts.
     */
    private void openPlay(int... seconds) throws Exception {
        TestApp.choose("Rock", TestApp.tracks(dir, seconds));
        TestApp.open(activity, TestApp.PLAY);
    }

    private DragNDropListView list() {
        ViewGroup base = (ViewGroup) activity.findViewById(R.id.baseLayout);
        // Assumes the track list is the last child of baseLayout. If any view were added after it,
        // this cast would fail.
        return (DragNDropListView) base.getChildAt(base.getChildCount() - 1);
    }

    private TrackOrderAdapter adapter() {
        return (TrackOrderAdapter) list().getAdapter();
    }

    /**
     * Titles in the adapter's order, that is, what the screen shows. Rows hidden by auto-remove
     * are absent here but still counted by the stored playlist.
     */
    private ArrayList<String> rows() {
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter().getCount(); i++) rows.add(((Track) adapter().getItem(i)).getTitle());
        return rows;
    }

    /**
     * Titles of the playlist as saved under "Rock", used to prove that a reorder or a delete
     * reached storage and not just the adapter.
     */
    private ArrayList<String> stored() throws Exception {
        ArrayList<String> titles = new ArrayList<>();
        for (Track track : Playlist.load("Rock", activity).toArray()) titles.add(track.getTitle());
        return titles;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int row) {
        // Clicks with no view and id 0, then idles so the work posted by the click runs before any
        // assertion.
        list().performItemClick(null, row, 0);
        TestApp.idle();
    }

    private void press(int button) throws InterruptedException {
        // Every button press is followed by TestApp.pump(40).
        activity.findViewById(button).performClick();
        TestApp.pump(40);
    }

    private int playIcon() {
        // Compares drawables by the resource id they were created from, so assertions can name
        // R.drawable.ic_play, ic_pause or their big variants.
        return shadowOf(((ImageButton) activity.findViewById(R.id.buttonPlay)).getDrawable()).getCreatedFromResId();
    }

    private static void elapse(int seconds) {
        // Runs every main-looper task due within the given seconds. This is how a 10-second track
        // ends after elapse(11).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }


    /**
     * Going to help and back makes the play screen rebuild. Tests rely on this so that preferences
     * written by setPref take effect.
     */
    private void leaveAndReturn() {
        TestApp.open(activity, TestApp.HELP);
        TestApp.open(activity, TestApp.PLAY);
    }

    private void setPref(int key, boolean on) {
        // commit writes synchronously, so the value is in place before the next step reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getString(key), on).commit();
    }

    @Test
    public void playsTheSelectedTrackWithItsTime() throws Exception {
        openPlay(60, 90);
        assertEquals("[A, B]", rows().toString());

        // Selecting row 1 loads B without playing it. The total reads 01:30 for its 90 seconds,
        // formatted as mm:ss.
        click(1);
        assertEquals(1, adapter().getSelectedPosition());
        assertEquals("B", text(R.id.songTitleText));
        assertEquals("00:00", text(R.id.currentProgressText));
        assertEquals("01:30", text(R.id.totalProgressText));

        press(R.id.buttonPlay);
        assertEquals(R.drawable.ic_pause, playIcon());
        // Five seconds of clock give "00:05". The bar's progress is in milliseconds, so it must be
        // from 5000 up to but not including 6000.
        elapse(5);
        TestApp.pump(1200);
        assertEquals("00:05", text(R.id.currentProgressText));
        int progress = ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress();
        assertTrue(progress >= 5000 && progress < 6000);

        // A second press pauses and a third resumes, with the icon flipping each time.
        press(R.id.buttonPlay);
        assertEquals(R.drawable.ic_play, playIcon());
        press(R.id.buttonPlay);
        assertEquals(R.drawable.ic_pause, playIcon());

        // Stop rewinds to 00:00 but keeps B loaded and selected.
        press(R.id.buttonStop);
        assertEquals(R.drawable.ic_play, playIcon());
        assertEquals("00:00", text(R.id.currentProgressText));
        assertEquals("B", text(R.id.songTitleText));
        assertEquals(1, adapter().getSelectedPosition());

        // Forward on the last row stays on it. From row 0 it moves on to B.
        press(R.id.buttonForward);
        assertEquals(1, adapter().getSelectedPosition());
        click(0);
        press(R.id.buttonForward);
        assertEquals("B", text(R.id.songTitleText));
    }

    @Test
    public void demoEditionStopsPlaybackAfterTwentySeconds() throws Exception {
        openPlay(60);
        click(0);
        press(R.id.buttonPlay);

        // 21 seconds passes the demo edition's 20-second limit. The player is then stopped and
        // rewound, the selection is kept, and the upgrade dialog is shown.
        elapse(21);
        TestApp.pump(1200);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Get Full Version", shadowOf(dialog).getTitle().toString());
        assertEquals(R.drawable.ic_play, playIcon());
        assertEquals("00:00", text(R.id.currentProgressText));
        assertEquals(0, adapter().getSelectedPosition());
    }

    @Test
    public void atATracksEndAdvancesRemovesOrStays() throws Exception {
        // Three 10-second tracks, so elapse(11) passes the end of the one playing.
        openPlay(10, 10, 10);
        click(0);
        press(R.id.buttonPlay);
        // With neither setting on, the end leaves row 0 selected and stopped.
        elapse(11);
        assertEquals(0, adapter().getSelectedPosition());
        assertEquals(R.drawable.ic_play, playIcon());

        setPref(R.string.auto_advance_key, true);
        leaveAndReturn();
        click(0);
        press(R.id.buttonPlay);
        elapse(11);
        // With auto-advance on, the end moves the selection to B.
        assertEquals(1, adapter().getSelectedPosition());
        assertEquals("B", text(R.id.songTitleText));

        setPref(R.string.auto_remove_key, true);
        leaveAndReturn();
        click(0);
        press(R.id.buttonPlay);
        elapse(11);
        // With auto-remove on, A is hidden from the rows and index 0 now points at B.
        assertEquals("[B, C]", rows().toString());
        assertEquals(0, adapter().getSelectedPosition());
        assertEquals("B", text(R.id.songTitleText));

        leaveAndReturn();
        assertEquals("[B, C]", rows().toString());
        // Hiding is not deleting: the stored playlist still holds 3 tracks, and the unhide menu
        // item brings A back with a toast.
        assertEquals(3, Playlist.load("Rock", activity).trackCount());
        shadowOf(activity).clickMenuItem(R.id.action_unhide);
        assertEquals("[A, B, C]", rows().toString());
        assertEquals("Playlist restored", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unhidingKeepsTheSelectedAndThePlayingTrack() throws Exception {
        setPref(R.string.auto_remove_key, true);
        openPlay(10, 10, 10);
        click(1);
        press(R.id.buttonPlay);
        elapse(11);
        // B ended and was hidden, so row 1 is now C and the next Play loads it.
        assertEquals("[A, C]", rows().toString());
        press(R.id.buttonPlay);
        assertEquals("C", text(R.id.songTitleText));

        shadowOf(activity).clickMenuItem(R.id.action_unhide);
        assertEquals("[A, B, C]", rows().toString());
        // Unhiding puts B back at index 1, so the selection moves from 1 to 2 to stay on C.
        assertEquals(2, adapter().getSelectedPosition());
        // C plays on, so Play pauses it rather than loading another track.
        press(R.id.buttonPlay);
        assertEquals(R.drawable.ic_play, playIcon());
        assertEquals("C", text(R.id.songTitleText));
    }

    @Test
    public void anAutoRemovedLastRowLeavesNoSelectionAndStaysHiddenThroughADelete() throws Exception {
        setPref(R.string.auto_remove_key, true);
        openPlay(10, 10, 10);
        // Dragging B below C gives [A, C, B], so B is the last row.
        drop(grab(1), 2);
        click(2);
        press(R.id.buttonPlay);
        elapse(11);
        assertEquals("[A, C]", rows().toString());
        // The hidden B was last, so no row follows it and the selection becomes -1.
        assertEquals(-1, adapter().getSelectedPosition());

        deleteByLongPress(0);
        leaveAndReturn();
        // Deleting A and reloading keeps B hidden, leaving only C.
        assertEquals("[C]", rows().toString());
    }

    @Test
    public void longPressDeletesATrack() throws Exception {
        openPlay(10, 10, 10);
        deleteByLongPress(1);

        assertEquals("[A, C]", rows().toString());
        leaveAndReturn();
        // The deletion is saved, not only shown.
        assertEquals("[A, C]", stored().toString());

        click(0);
        press(R.id.buttonPlay);
        deleteByLongPress(0);
        assertEquals("[C]", rows().toString());
        // Deleting the loaded row A clears the title while C remains.
        assertEquals("No track selected", text(R.id.songTitleText));
    }

    private void deleteByLongPress(int row) throws InterruptedException {
        // Calls the long-click listener directly instead of simulating a long touch, then confirms
        // through the dialog's positive button.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, row, 0);
        TestApp.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title check also fails the test if some other dialog opened instead.
        assertEquals("Delete song?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A playing track's ticker hands the screen a tick as the answer comes.
        Thread.sleep(1100);
        TestApp.idle();
    }

    @Test
    public void deletingARowAboveThePlayingTrackKeepsItPlaying() throws Exception {
        // C is played for 2 seconds before row A above it is deleted.
        openPlay(30, 30, 30);
        click(2);
        press(R.id.buttonPlay);
        elapse(2);
        TestApp.pump(1200);
        deleteByLongPress(0);
        // C's index drops from 2 to 1, yet it remains the loaded track.
        assertEquals("[B, C]", rows().toString());

        // The press pauses C where it was, and the next one resumes it there.
        press(R.id.buttonPlay);
        assertEquals(R.drawable.ic_play, playIcon());
        assertEquals("00:02", text(R.id.currentProgressText));
        press(R.id.buttonPlay);
        assertEquals(R.drawable.ic_pause, playIcon());
        elapse(1);
        TestApp.pump(1200);
        assertEquals("00:03", text(R.id.currentProgressText));
        assertEquals("C", text(R.id.songTitleText));
    }

    @Test
    public void draggingARowByItsDurationReordersAndSaves() throws Exception {
        openPlay(10, 10, 10);
        float x = grab(0);
        // While dragged, the original row is made invisible. Dropping shows it again.
        assertEquals(View.INVISIBLE, list().getChildAt(0).getVisibility());
        drop(x, 2);
        // A dropped over row 2 moves to the end: [A, B, C] becomes [B, C, A].
        assertEquals("[B, C, A]", rows().toString());
        assertEquals(View.VISIBLE, list().getChildAt(0).getVisibility());

        leaveAndReturn();
        assertEquals("[B, C, A]", stored().toString());
        assertEquals("[B, C, A]", rows().toString());
    }

    /** Presses a row's duration, where its drag starts; returns the x of the press. */
    private float grab(int row) {
        // Lets main-looper work due in the next 100 ms run before child positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View handle = list().getChildAt(row).findViewById(R.id.textDuration);
        int[] at = new int[2], listAt = new int[2];
        handle.getLocationInWindow(at);
        list().getLocationInWindow(listAt);
        // The event goes to the list, so window positions are made relative to it. For example, a
        // handle at window x 300 and 80 wide, in a list at x 0, gives x = 340, its centre.
        float x = at[0] - listAt[0] + handle.getWidth() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, at[1] - listAt[1] + handle.getHeight() / 2f);
        return x;
    }

    /** Moves the grabbed row over another row and lets it go there. */
    private void drop(float x, int row) {
        // getTop is relative to the list, so this is the middle of the target row in the list's
        // coordinates.
        float over = list().getChildAt(row).getTop() + list().getChildAt(row).getHeight() / 2f;
        touch(MotionEvent.ACTION_MOVE, x, over);
        touch(MotionEvent.ACTION_UP, x, over);
    }

    @Test
    public void theSelectionStaysOnItsTrackAfterADragAndAStayInSettings() throws Exception {
        // Built here rather than by TestApp.start so that the test can pause, stop and restart the
        // activity around the visit to settings.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        openPlay(30, 30, 30);
        click(0);
        press(R.id.buttonPlay);
        drop(grab(0), 2);
        // The selection follows A from row 0 to row 2 during the drag.
        assertEquals(2, adapter().getSelectedPosition());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Simulates leaving for settings and coming back. The order and selection must survive the
        // restart.
        main.pause().stop();
        main.restart().start().resume();
        TestApp.idle();
        assertEquals("[B, C, A]", rows().toString());
        assertEquals(2, adapter().getSelectedPosition());
        // A plays on, so Play pauses it rather than loading another track.
        press(R.id.buttonPlay);
        assertEquals(R.drawable.ic_play, playIcon());
        press(R.id.buttonStop);
        assertEquals("A", text(R.id.songTitleText));
    }

    @Test
    public void backFromSettingsThePlayButtonShowsPauseWhileATrackPlays() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        openPlay(30);
        click(0);
        press(R.id.buttonPlay);

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        main.pause().stop();
        // Changed while the activity is stopped, so the resumed screen must pick up large controls
        // and still show pause for the track that is playing.
        setPref(R.string.large_controls_key, true);
        main.restart().start().resume();
        TestApp.idle();
        assertEquals(R.drawable.ic_pause_big, playIcon());
        press(R.id.buttonPlay);
        assertEquals(R.drawable.ic_play_big, playIcon());
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both now, with meta state 0. The 50 ms idle afterwards lets
        // the list handle each step of the drag.
        long now = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void reorderKeepsHiddenTracksInPlace() throws Exception {
        // Works on the model alone, with tracks A to D, without any screen.
        Playlist playlist = new Playlist("Rock", new ArrayList<>(java.util.Arrays.asList(TestApp.tracks(dir, 1, 2, 3, 4))));
        playlist.hideTrack(playlist.getVisibleTrack(1));
        // Visible order is A, C, D. Taking indices 2, 0 and 1 gives D, A, C, placed in the visible
        // slots 0, 2 and 3 while hidden B keeps slot 1, so showAll yields DBAC.
        playlist.reorder(new Integer[]{2, 0, 1});
        playlist.showAll();
        StringBuilder order = new StringBuilder();
        for (Track track : playlist.toArray()) order.append(track.getTitle());
        assertEquals("DBAC", order.toString());
    }

    @Test
    public void pedalKeysPlayStopAndAdvance() throws Exception {
        openPlay(60, 60);
        // With nothing selected, DPAD_RIGHT selects row 0 and PAGE_UP then advances to row 1.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        TestApp.idle();
        assertEquals(0, adapter().getSelectedPosition());
        activity.onKeyDown(KeyEvent.KEYCODE_PAGE_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_UP));
        TestApp.idle();
        assertEquals(1, adapter().getSelectedPosition());

        // DPAD_UP starts the selected track and PAGE_DOWN stops it, without moving the selection.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        TestApp.idle();
        assertEquals(R.drawable.ic_pause, playIcon());
        activity.onKeyDown(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        TestApp.idle();
        assertEquals(R.drawable.ic_play, playIcon());
        assertEquals(1, adapter().getSelectedPosition());
    }

    @Test
    public void aMissingFileCannotBeLoaded() throws Exception {
        openPlay(10, 10);
        new File(dir, "B.wav").delete();
        click(1);
        // The title is read from the dialog's own appcompat title view, not from the activity.
        assertEquals("Could not load file", text(android.support.v7.appcompat.R.id.alertTitle, ShadowDialog.getLatestDialog()));
        // The selection goes back to the row that was loaded before.
        assertEquals(0, adapter().getSelectedPosition());
        assertEquals("A", text(R.id.songTitleText));
        assertEquals(R.drawable.ic_play, playIcon());

        // A file there that can't be read fails the same way.
        new File(dir, "B.wav").createNewFile();
        click(1);
        assertEquals(0, adapter().getSelectedPosition());
        assertEquals("A", text(R.id.songTitleText));
    }

    private static String text(int id, android.app.Dialog dialog) {
        // Variant of text that looks the id up in a dialog instead of the activity.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void menuOpensSettingsAndLyrics() throws Exception {
        openPlay(10);
        // Lyrics need a selected track, so nothing is started yet and a toast explains why.
        shadowOf(activity).clickMenuItem(R.id.action_lyrics);
        assertEquals("Select a song first.", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(0);
        shadowOf(activity).clickMenuItem(R.id.action_lyrics);
        Intent lyrics = shadowOf(activity).getNextStartedActivity();
        assertEquals(LyricsActivity.class.getName(), lyrics.getComponent().getClassName());
        // The lyrics screen gets the selected row's index, and the main activity finishes.
        assertEquals(0, lyrics.getIntExtra(PlayFragment.selectedSongExtra, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenOnSettingHoldsTheWakeLock() throws Exception {
        // With "Always", a wake lock is held as long as the play screen is shown and released on
        // leaving it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.screen_on_type_key), "Always").commit();
        openPlay(10);
        PowerManager.WakeLock always = ShadowPowerManager.getLatestWakeLock();
        assertTrue(always.isHeld());
        TestApp.open(activity, TestApp.HELP);
        assertFalse(always.isHeld());

        // With "Playback", a new lock is taken only while a track plays and released on Stop.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.screen_on_type_key), "Playback").commit();
        TestApp.open(activity, TestApp.PLAY);
        click(0);
        press(R.id.buttonPlay);
        PowerManager.WakeLock playback = ShadowPowerManager.getLatestWakeLock();
        assertTrue(playback != always && playback.isHeld());
        press(R.id.buttonStop);
        assertFalse(playback.isHeld());

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.screen_on_type_key), "Always").commit();
        // The prompt shown for an empty playlist also takes a lock under "Always", and it too must
        // be released on leaving.
        TestApp.choose("Empty");
        TestApp.open(activity, TestApp.PLAY);
        PowerManager.WakeLock prompt = ShadowPowerManager.getLatestWakeLock();
        TestApp.open(activity, TestApp.HELP);
        assertFalse(prompt.isHeld());
    }

    @Test
    public void showsPromptsWithoutPlayableTracks() throws Exception {
        TestApp.choose("Empty");
        TestApp.open(activity, TestApp.PLAY);
        assertEquals("This playlist is empty. Add songs from Explore.", promptText());
        // The pedals have nothing to play here.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));

        // Deleting the playlist's file makes the play screen reset the chosen playlist and clear
        // name entry 0 of the stored list.
        activity.deleteFile("Empty");
        TestApp.open(activity, TestApp.PLAY);
        assertEquals("Choose or create a playlist in Playlists.", promptText());
        assertEquals("no playlist selected", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("currently selected playlist", null));
        assertNull(activity.getSharedPreferences("shared pref playlists", 0).getString(Playlist.namesKey + 0, null));
    }

    private String promptText() {
        // Prompts replace the track list, so the prompt is read as the container's first child.
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0)).getText().toString();
    }
}
