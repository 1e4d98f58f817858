/*
 * Robolectric tests of LyricsActivity on the playlist Rock, whose three 60-second tracks show as
 * A, B and C: attaching and removing lyrics, moving between tracks by buttons and swipes, overlay
 * controls and automatic scrolling, the play and stop icons, wake locks, the demo time limit, the
 * menu and both lyrics pickers. setUp writes an 80-line lyrics file, attachLyrics saves its path
 * on the first track, and open builds a fresh activity on a given index. Preferences are written
 * before open, or are followed by pause and resume, after which the activity shows them in these
 * tests.
 */
package com.syntax.apps.backingtrackstudiofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syntax.apps.backingtrackstudiofree.activities.ExploreLyrics;
import com.syntax.apps.backingtrackstudiofree.activities.ExploreLyrics2;
import com.syntax.apps.backingtrackstudiofree.activities.LyricsActivity;
import com.syntax.apps.backingtrackstudiofree.activities.LyricsSettingsActivity;
import com.syntax.apps.backingtrackstudiofree.activities.MainActivity;
import com.syntax.apps.backingtrackstudiofree.fragments.PlayFragment;
import com.syntax.apps.backingtrackstudiofree.models.Playlist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {

    private final File storage = Environment.getExternalStorageDirectory();
    private final File lyricsFile = new File(storage, "Lyrics/song.txt");
    private MainActivity main;
    private ActivityController<LyricsActivity> controller;
    private LyricsActivity lyrics;

    @Before
    public void setUp() throws Exception {
        main = TestApp.start();
        TestApp.choose("Rock", TestApp.tracks(new File(storage, "Tracks"), 60, 60, 60));
        lyricsFile.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(lyricsFile)) {
            // Eighty lines give the text enough height to scroll, which the scroll checks below
            // rely on.
            for (int i = 1; i <= 80; i++) out.write("line " + i + "\n");
        }
    }

    private void open(int index) {
        // The index picks the track by its visible position through
        // PlayFragment.selectedSongExtra.
        Intent intent = new Intent(main, LyricsActivity.class).putExtra(PlayFragment.selectedSongExtra, index);
        controller = Robolectric.buildActivity(LyricsActivity.class, intent).setup();
        lyrics = controller.get();
        // 100 ms of looper time runs the work posted during start-up before the test checks the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void attachLyrics() throws Exception {
        Playlist playlist = Playlist.load("Rock", main);
        // getVisibleTrack(0) is A, the track that open(0) shows.
        playlist.getVisibleTrack(0).setLyricsPath(lyricsFile.getPath());
        Playlist.save(main, playlist, false);
    }

    private void setOverlay(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.overlay_controls_key), on).commit();
    }

    private String text(int id) {
        return ((TextView) lyrics.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return lyrics.findViewById(id).getVisibility();
    }

    private void click(int id) throws InterruptedException {
        lyrics.findViewById(id).performClick();
        TestApp.pump(40);
    }

    /**
     * Same as ExploreTest's helpers but for a given activity, since each picker is an activity of
     * its own.
     */
    private static ArrayList<String> rows(Activity explorer) {
        ListView list = (ListView) explorer.findViewById(R.id.listViewExplorer);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i).toString());
        return rows;
    }

    private static void choose(Activity explorer, String row) {
        ListView list = (ListView) explorer.findViewById(R.id.listViewExplorer);
        list.performItemClick(null, rows(explorer).indexOf(row), 0);
        TestApp.idle();
    }

    @Test
    public void attachesALyricsFileChosenFromStorage() throws Exception {
        open(0);
        assertEquals("A", lyrics.getTitle().toString());
        assertEquals(View.VISIBLE, visibility(R.id.no_lyrics_text));

        // With no lyrics yet, tapping the base view asks ExploreLyrics2 for a result.
        click(R.id.base_Lyrics);
        ShadowActivity.IntentForResult request = shadowOf(lyrics).getNextStartedActivityForResult();
        assertEquals(ExploreLyrics2.class.getName(), request.intent.getComponent().getClassName());
        // An mp3 added to Lyrics is left out of the picker's list, which shows only song.txt.
        new FileWriter(new File(storage, "Lyrics/track.mp3")).close();
        ExploreLyrics2 explorer = Robolectric.buildActivity(ExploreLyrics2.class, request.intent).setup().get();
        // Only Internal Storage is listed, since no volume is marked removable.
        assertEquals("[Internal Storage]", rows(explorer).toString());
        choose(explorer, "Internal Storage");
        choose(explorer, "Lyrics");
        assertEquals("[Up, song.txt]", rows(explorer).toString());
        choose(explorer, "song.txt");
        assertTrue(explorer.isFinishing());

        // The picker's result code and intent are handed to the lyrics screen by hand.
        shadowOf(lyrics).receiveResult(request.intent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
        assertTrue(text(R.id.lyricsText).startsWith("line 1\nline 2\n"));
        assertEquals(View.VISIBLE, visibility(R.id.scrollViewLyrics));
        // By the time of pause the path is saved in Rock, as a fresh load from storage shows.
        controller.pause();
        assertEquals(lyricsFile.getPath(), Playlist.load("Rock", main).getVisibleTrack(0).getLyricsPath());

        // A new activity on the same track shows the stored lyrics again.
        controller.stop().destroy();
        open(0);
        assertTrue(text(R.id.lyricsText).startsWith("line 1\n"));
    }

    @Test
    public void buttonsAndSwipesMoveWithinTheList() throws Exception {
        setOverlay(false);
        open(1);
        // Index 1 is B, between A and C.
        assertEquals("Next: C", text(R.id.nextInfoText));
        assertEquals("Last: A", text(R.id.lastInfoText));
        // From B, backwards gives A, whose Last line is empty.
        click(R.id.dockedBackwards);
        assertEquals("A", lyrics.getTitle().toString());
        assertEquals("Next: B", text(R.id.nextInfoText));
        assertEquals("Last: ", text(R.id.lastInfoText));
        // Backwards at A stays at A, because the list does not wrap.
        click(R.id.dockedBackwards);
        assertEquals("A", lyrics.getTitle().toString());

        // Swipes move in the overlay layout.
        setOverlay(true);
        controller.pause().resume();
        // Each right-to-left swipe moves one track forward, A to B to C; a third stays at C, and a
        // left-to-right swipe goes back to B.
        swipe(250, 50);
        swipe(250, 50);
        assertEquals("C", lyrics.getTitle().toString());
        assertEquals("Next: ", text(R.id.nextInfoText));
        assertEquals("Last: B", text(R.id.lastInfoText));
        swipe(250, 50);
        assertEquals("C", lyrics.getTitle().toString());
        swipe(50, 250);
        assertEquals("B", lyrics.getTitle().toString());
    }

    /** Swipes across the "Last:" line, which the lyrics never cover. */
    private void swipe(float fromX, float toX) {
        long start = SystemClock.uptimeMillis();
        View base = lyrics.findViewById(R.id.base_Lyrics);
        // All three events share the down time and y 5; the move sits halfway, at 150 for a swipe
        // from 250 to 50.
        base.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 5, 0));
        base.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 5, 0));
        base.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, toX, 5, 0));
        TestApp.idle();
    }

    @Test
    public void overlayControlsHideWhilePlayingAndTheLyricsScrollAfterTheDelay() throws Exception {
        attachLyrics();
        open(0);
        View scroll = lyrics.findViewById(R.id.scrollViewLyrics);
        assertEquals(View.VISIBLE, visibility(R.id.overlay_lyrics));

        click(R.id.overlay_play);
        // Playing hides the overlay, and after 500 ms the lyrics have scrolled from the top.
        assertEquals(View.GONE, visibility(R.id.overlay_lyrics));
        TestApp.pump(500);
        assertTrue(scroll.getScrollY() > 0);
        click(R.id.lyricsText);
        assertEquals(View.VISIBLE, visibility(R.id.overlay_lyrics));
        TestApp.pump(200);

        // With the scroll delay preference at 10, set before the pause and resume, a start from
        // 100 leaves the view at 100 after 500 ms.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putInt(main.getString(R.string.scroll_delay_key), 10).commit();
        controller.pause().resume();
        scroll = lyrics.findViewById(R.id.scrollViewLyrics);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        scroll.scrollTo(0, 100);
        click(R.id.overlay_play);
        TestApp.pump(500);
        assertEquals(100, scroll.getScrollY());
        // After the tap, a second of looper time and one drawn frame bring the view back to 0.
        click(R.id.lyricsText);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A smooth scroll moves as the screen is drawn.
        View screen = lyrics.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(0, scroll.getScrollY());
    }

    @Test
    public void dockedControlsSwapPlayAndStop() throws Exception {
        attachLyrics();
        setOverlay(false);
        open(0);
        ImageButton play = (ImageButton) lyrics.findViewById(R.id.dockedPlay);

        click(R.id.dockedPlay);
        // getCreatedFromResId names the drawable resource the button shows: ic_stop while playing.
        assertEquals(R.drawable.ic_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
        // A tick is handed to the screen as the stop comes.
        Thread.sleep(1100);
        click(R.id.dockedPlay);
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void playingAgainAfterASwipeBackEndsTheFirstPlayback() throws Exception {
        // With the screen kept on during playback, playing takes a wake lock, and the lock from
        // the first play is kept to check after playing again.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString(main.getString(R.string.screen_on_type_lyrics_key), "Playback").commit();
        attachLyrics();
        open(0);
        click(R.id.overlay_play);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        swipe(250, 50);
        assertEquals("B", lyrics.getTitle().toString());
        swipe(50, 250);
        assertEquals(View.VISIBLE, visibility(R.id.overlay_lyrics));
        click(R.id.overlay_play);
        click(R.id.lyricsText);
        // Playing A again after going to B and back has released the first play's lock.
        assertFalse(first.isHeld());

        // A track file that can't be read shows the error and starts nothing.
        new FileWriter(new File(storage, "Tracks/A.wav")).close();
        click(R.id.overlay_play);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, visibility(R.id.overlay_lyrics));
    }

    @Test
    public void demoEditionStopsPlaybackAfterTwentySeconds() throws Exception {
        setOverlay(false);
        open(0);
        click(R.id.dockedPlay);
        // 21 s of looper time passes the twenty seconds in the test name; after that the Get Full
        // Version dialog shows and the button is back to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        TestApp.pump(1200);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Get Full Version", shadowOf(dialog).getTitle().toString());
        ImageButton play = (ImageButton) lyrics.findViewById(R.id.dockedPlay);
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void menuSetsTheScrollSpeedRemovesLyricsAndOpensSettings() throws Exception {
        attachLyrics();
        open(0);
        shadowOf(lyrics).clickMenuItem(R.id.action_settings);
        TestApp.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.mSeekBar);
        // The speed bar starts at 0, and progress 3 is saved as 4 under scrolling speed save.
        assertEquals(0, bar.getProgress());
        bar.setProgress(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(main).getInt("scrolling speed save", 0));

        // Remove hides the lyrics and, by pause, leaves the first track with no lyrics path.
        shadowOf(lyrics).clickMenuItem(R.id.action_remove);
        assertEquals(View.VISIBLE, visibility(R.id.no_lyrics_text));
        assertEquals(View.GONE, visibility(R.id.scrollViewLyrics));
        controller.pause();
        assertNull(Playlist.load("Rock", main).getVisibleTrack(0).getLyricsPath());

        // More opens LyricsSettingsActivity, and back starts MainActivity.
        shadowOf(lyrics).clickMenuItem(R.id.action_more);
        assertEquals(LyricsSettingsActivity.class.getName(),
                shadowOf(lyrics).getNextStartedActivity().getComponent().getClassName());
        lyrics.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(lyrics).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickerAsksForStorageAccessUntilGranted() {
        // The same refuse, tap and grant cycle as in Explore, here inside ExploreLyrics2 with its
        // own root container.
        shadowOf(TestApp.app()).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExploreLyrics2 explorer = Robolectric.buildActivity(ExploreLyrics2.class).setup().get();
        TestApp.answerPermissions(explorer, false);
        ViewGroup root = (ViewGroup) explorer.findViewById(R.id.explore_lyrics_root_container);
        TextView refused = (TextView) root.getChildAt(0);
        assertEquals("Tap to allow access to your storage.", refused.getText().toString());

        ShadowActivity.PermissionsRequest first = shadowOf(explorer).getLastRequestedPermission();
        refused.performClick();
        assertTrue(first != shadowOf(explorer).getLastRequestedPermission());
        TestApp.answerPermissions(explorer, true);
        assertEquals("[Internal Storage]", rows(explorer).toString());
    }

    @Test
    public void olderPickerStartsInStorageAndReturnsATextFile() {
        // Unlike ExploreLyrics2, the older picker opens directly at the storage directory with Up
        // first, and returns the chosen path in the extra lyrics passed explore.
        ExploreLyrics explorer = Robolectric.buildActivity(ExploreLyrics.class).setup().get();
        assertEquals(storage.getPath(), ((TextView) explorer.findViewById(R.id.textPath)).getText().toString());
        assertEquals("Up", rows(explorer).get(0));
        choose(explorer, "Lyrics");
        choose(explorer, "song.txt");
        assertTrue(explorer.isFinishing());
        assertEquals(lyricsFile.getPath(), shadowOf(explorer).getResultIntent().getStringExtra("lyrics passed explore"));
    }
}
