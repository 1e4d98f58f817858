/*
 * Shows the lyrics of one visible track from the selected playlist and plays that track, scrolling
 * the text as it plays. onCreate loads the playlist and the current track before configureLayout
 * runs, because configureLayout reads currentTrack. Playback starts a MediaPlayer and two runners:
 * DelayedRepeater calls onRepeat, which scrolls the text by scrollSpeed pixels, and PeriodicRunner
 * calls onTick, which stops playback after 20 seconds. Buttons and horizontal swipes change
 * currentIndex and redraw through showTrack. The layout is either overlay or docked, chosen by a
 * preference and rebuilt on every onResume, and a screen wake lock follows the stored screen-on
 * mode.
 */
package com.syntax.apps.backingtrackstudiofree.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syntax.apps.backingtrackstudiofree.R;
import com.syntax.apps.backingtrackstudiofree.dialogs.FullVersionDialog;
import com.syntax.apps.backingtrackstudiofree.dialogs.ScrollSpeedDialog;
import com.syntax.apps.backingtrackstudiofree.dialogs.TrackErrorDialog;
import com.syntax.apps.backingtrackstudiofree.fragments.PlayFragment;
import com.syntax.apps.backingtrackstudiofree.models.Playlist;
import com.syntax.apps.backingtrackstudiofree.models.Track;
import com.syntax.apps.backingtrackstudiofree.playback.DelayedRepeater;
import com.syntax.apps.backingtrackstudiofree.playback.PeriodicRunner;
import com.syntax.apps.backingtrackstudiofree.playback.TickListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LyricsActivity extends android.support.v7.app.AppCompatActivity implements MediaPlayer.OnCompletionListener,
        View.OnClickListener, ScrollSpeedDialog.ScrollSpeedListener, DelayedRepeater.RepeatCallback,
        TickListener {

    /**
     * Request code for the lyrics explorer; onActivityResult acts only on results that carry this
     * code.
     */
    private static int REQUEST_EXPLORE_LYRICS = 554;

    private ImageButton dockedPlayButton;
    private TextView nextInfoText;
    private TextView lastInfoText;

    private TextView lyricsText;
    private ScrollView lyricsScrollView;
    /**
     * Delay handed to each new DelayedRepeater; it is read from preferences in onCreate and again
     * in onResume, so a value changed on the settings screen applies to the next playback.
     */
    private int scrollDelay;
    private DelayedRepeater scrollThread;
    private PeriodicRunner progressThread;

    private MediaPlayer mediaPlayer;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Compared by equals against the three strings below; it is only assigned in onResume, and
     * stopPlayback and onPause read it.
     */
    private String screenOnType;
    private String screenOnAlways = "Always";
    private String screenOnPlayback = "Playback";
    private String screenOnDisabled = "Disabled";

    private Playlist playlistStore;
    private Track currentTrack;
    private int currentIndex;

    /**
     * Preference key under which onSpeedSelected stores the scroll step and onCreate reads it
     * back, with a default of 1.
     */
    private String scrollSpeedKey = "scrolling speed save";
    private int scrollSpeed;
    /**
     * One dialog instance, created in onCreate and reused; each time it is opened it gets a fresh
     * arguments bundle holding the current speed.
     */
    private ScrollSpeedDialog settingsDialog;

    private RelativeLayout overlayLayout;
    private boolean overlayControls;
    private View.OnTouchListener touchListener;
    private GestureDetector gestureDetector;

    private SharedPreferences preferences;

    /**
     * Turns horizontal flings on the lyrics background or the overlay into track changes, using
     * the same bounds checks as the forward and backward buttons.
     */
    class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Any exception thrown inside the handler is swallowed, and the fling is then reported
            // as not handled.
            try {
                // ignore swipes that stray too far vertically
                if(Math.abs(e1.getY() - e2.getY()) > 250.0F)
                    return false;

                // A leftward fling goes to the next track: for example, a start at x=500 and an
                // end at x=300 gives 200 > 120, so with a speed above 200 it counts; a rightward
                // fling of the same size goes back.
                if(e1.getX() - e2.getX() > 120.0F && Math.abs(velocityX) > 200.0F) {

                    // move to next track only
                    currentIndex++;
                    // The index is moved first and undone when it passes the last visible track,
                    // so currentIndex always stays a valid visible index and the fling is still
                    // consumed.
                    if(currentIndex >= playlistStore.visibleCount()) {
                        currentIndex--;
                        return true;
                    }

                    showTrack(currentIndex);
                    return true;

                } else if (e2.getX() - e1.getX() > 120.0F && Math.abs(velocityX) > 200.0F) {

                    // move to previous track only
                    currentIndex--;
                    if(currentIndex < 0) {
                        currentIndex++;
                        return true;
                    }

                    showTrack(currentIndex);
                    return true;
                }
            } catch (Exception e) {}
            return false;
        }
    }

    /**
     * Reads the whole file line by line and ends each line with '\n'. On an IOException it shows
     * whatever was read before the error, which is empty text if the file could not be opened.
     */
    private void loadLyrics(String path) {
        // create new string builder
        StringBuilder sb = new StringBuilder();

        try {
            // create new reader from path
            BufferedReader br = new BufferedReader(new FileReader(new File(path)));

            // read in file using string builder with new line character
            String myLine;
            while ((myLine = br.readLine()) != null) {
                sb.append(myLine).append('\n');
            }

            // close the reader
            br.close();

        } catch (IOException e) {}

        // update text view for lyrics
        lyricsText.setText(sb.toString());
    }

    /**
     * true creates and acquires a new SCREEN_BRIGHT lock, which keeps the screen on and bright;
     * false releases the held lock and clears it, and does nothing when no lock is held.
     */
    private void setWakeLock(boolean isOn) {
        if(isOn) {
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MyWakelockTag");
            wakeLock.acquire();
        } else {
            if(wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    // make sure track(0) exists before
    private void showTrack(int newIndex) {

        // update the next and last visible tracks
        updateNextLastInfo();

        // load the selected track
        currentTrack = playlistStore.getVisibleTrack(newIndex);
        // updateNextLastInfo runs first and reads currentIndex rather than newIndex, so callers
        // must set currentIndex before they call here (all of them pass currentIndex).
        this.setTitle(currentTrack.getTitle());

        // show current track lyrics
        String trackLyrics = currentTrack.getLyricsPath();

        // if this track has no lyrics
        if(trackLyrics == null) {

            // view "no lyrics" layout
            if(overlayControls)
                overlayLayout.setVisibility(View.GONE);
            // With no lyrics path, tapping the background opens the lyrics explorer; the overlay
            // is hidden so that the tap reaches the background.
            findViewById(R.id.base_Lyrics).setOnClickListener(this);
            lyricsScrollView.setVisibility(View.GONE);
            findViewById(R.id.no_lyrics_text).setVisibility(View.VISIBLE);
            lyricsText.setText("no lyrics");

        } else {

            if(overlayControls)
                overlayLayout.setVisibility(View.VISIBLE);
            // With lyrics, the background stops opening the explorer, and the overlay controls
            // show again.
            findViewById(R.id.base_Lyrics).setOnClickListener(null);
            lyricsScrollView.setVisibility(View.VISIBLE);
            findViewById(R.id.no_lyrics_text).setVisibility(View.GONE);
            loadLyrics(trackLyrics);
        }
    }

    /**
     * A neighbour that getVisibleTrack returns as null (before the first track or after the last)
     * leaves just the "Next: " or "Last: " label.
     */
    private void updateNextLastInfo() {
        // update the next/last lyrics
        Track nextTrack = playlistStore.getVisibleTrack(currentIndex + 1);
        if(nextTrack != null) {
            nextInfoText.setText("Next: " + nextTrack.getTitle());
        } else {
            nextInfoText.setText("Next: ");
        }
        Track lastTrack = playlistStore.getVisibleTrack(currentIndex - 1);
        if(lastTrack != null) {
            lastInfoText.setText("Last: " + lastTrack.getTitle());
        } else {
            lastInfoText.setText("Last: ");
        }
    }

    /**
     * setContentView replaces the whole view tree, so every view field and listener is looked up
     * again here; this runs in onCreate and again on every onResume, so changes from the settings
     * screen take effect.
     */
    private void configureLayout() {

        // determine overlay layout
        overlayControls = preferences.getBoolean(getString(R.string.overlay_controls_key), true);

        // set content based on controls layout
        if(!overlayControls) {
            // Docked layout: dockedPlayButton is only assigned here, and overlayLayout stays
            // unset, which is why every overlayLayout use is guarded by overlayControls.
            this.setContentView(R.layout.activity_lyrics_controls);

            dockedPlayButton = (ImageButton) findViewById(R.id.dockedPlay);
            dockedPlayButton.setOnClickListener(this);

            findViewById(R.id.dockedForwards).setOnClickListener(this);
            findViewById(R.id.dockedBackwards).setOnClickListener(this);

        } else {

            this.setContentView(R.layout.activity_lyrics);

            // Overlay layout: swipes are detected through touchListener on the background and on
            // the overlay, because the overlay covers the lyrics.
            overlayLayout = (RelativeLayout) findViewById(R.id.overlay_lyrics);

            // assign overlay listeners
            findViewById(R.id.overlay_play).setOnClickListener(this);
            findViewById(R.id.overlay_forward).setOnClickListener(this);
            findViewById(R.id.overlay_backward).setOnClickListener(this);

            // assign touch listener
            findViewById(R.id.base_Lyrics).setOnTouchListener(touchListener);
            overlayLayout.setOnTouchListener(touchListener);

            overlayLayout.setOnClickListener(this);
        }

        // assign play info text box
        nextInfoText = (TextView) findViewById(R.id.nextInfoText);
        lastInfoText = (TextView) findViewById(R.id.lastInfoText);

        // assign lyrics text box and scroll view
        lyricsText = (TextView)findViewById(R.id.lyricsText);
        lyricsText.setOnClickListener(this);
        // The font size is stored in sp by the settings screen, and
        // LyricsSettingsActivity.defaultFontSize (30) is used when it is unset.
        int fontSize = preferences.getInt(getString(R.string.selected_font_lyrics_key),
                LyricsSettingsActivity.defaultFontSize);
        lyricsText.setTextSize(fontSize);
        lyricsScrollView = (ScrollView) findViewById(R.id.scrollViewLyrics);

        // update next/last visible track info
        updateNextLastInfo();

        // load the lyrics if present
        String loadPath = currentTrack.getLyricsPath();
        // Sets the same "no lyrics" state as showTrack does, except that the text is not replaced.
        if(loadPath == null) {

            if(overlayControls)
                overlayLayout.setVisibility(View.GONE);
            findViewById(R.id.base_Lyrics).setOnClickListener(this);
            lyricsScrollView.setVisibility(View.GONE);
            findViewById(R.id.no_lyrics_text).setVisibility(View.VISIBLE);

        } else loadLyrics(loadPath);
    }

    /**
     * Each part is checked for null and then cleared, so it is safe to call when nothing is
     * playing; onPause, onCompletion and every new playback all go through here.
     */
    private void stopPlayback() {
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(scrollThread != null) {
            scrollThread.stop();
            scrollThread = null;
        }
        if(progressThread != null) {
            progressThread.stop();
            progressThread = null;
        }
        // The wake lock is released only in "Playback" mode; in "Always" mode it is kept until
        // onPause.
        if(screenOnType.equals(screenOnPlayback))
            setWakeLock(false);
    }

    /**
     * Called on the PeriodicRunner thread, so the position check and the UI work are posted to the
     * main thread.
     */
    @Override
    public void onTick() {
        // stop playback after 20 seconds and offer the full version
        if(mediaPlayer != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A stop may have come between the tick and this run.
                    if(mediaPlayer != null && mediaPlayer.getCurrentPosition() > 20000) {
                        // getCurrentPosition is in milliseconds, so 20000 stops playback once it
                        // passes 20 seconds, through the same path as a natural completion.
                        onCompletion(null);
                        if(!overlayControls)
                            dockedPlayButton.setImageResource(R.drawable.ic_play);

                        // show full version dialog
                        FullVersionDialog.show(LyricsActivity.this);
                    }
                }
            });
        }
    }

    /**
     * The new step is saved and applies at once, because onRepeat reads the field on each tick.
     */
    @Override
    public void onSpeedSelected(int newSpeed) {
        preferences.edit().putInt(scrollSpeedKey, newSpeed).apply();
        scrollSpeed = newSpeed;
    }

    /**
     * Called from the DelayedRepeater thread; the scroll is posted to the UI thread because views
     * can only be changed there. Each repeat moves the text down by scrollSpeed pixels.
     */
    @Override
    public void onRepeat() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lyricsScrollView.smoothScrollBy(0, scrollSpeed);
            }
        });
    }


    /**
     * Stores the chosen lyrics path on the track and writes it back into the playlist, so the save
     * in onPause keeps it, then switches the view from the "no lyrics" state to the lyrics state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent lyricsFile) {

        if(requestCode == REQUEST_EXPLORE_LYRICS) {
            if(resultCode == RESULT_OK) {

                // get lyrics file path
                String lyricsPath = lyricsFile.getStringExtra("lyrics passed explore");

                // update track and store in playlist
                currentTrack.setLyricsPath(lyricsPath);
                // setVisibleTrack writes the changed track back into the playlist; without this
                // the new path would not reach the save in onPause.
                playlistStore.setVisibleTrack(currentIndex, currentTrack);

                // load in new lyrics
                loadLyrics(lyricsPath);

                // update display for current track
                findViewById(R.id.base_Lyrics).setOnClickListener(null);
                if(overlayControls)
                    overlayLayout.setVisibility(View.VISIBLE);
                lyricsScrollView.setVisibility(View.VISIBLE);
                findViewById(R.id.no_lyrics_text).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The activity finishes first, and then MainActivity is started again.
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // In docked mode a press while playing stops playback. In overlay mode the overlay is
            // hidden during playback, so stopping is done by tapping the lyrics text instead.
            case R.id.overlay_play:
            case R.id.dockedPlay :

                // stop and return to the start when playing
                if(!overlayControls && mediaPlayer != null && mediaPlayer.isPlaying())
                {
                    // stop the playback
                    onCompletion(null);

                    // flip to play button
                    dockedPlayButton.setImageResource(R.drawable.ic_play);

                } else {

                    // a track shown while another plays starts alone
                    stopPlayback();

                    // normal playback
                    try {
                        // stopPlayback has already run, so at most one player and one pair of
                        // runners exist at a time. A load failure shows an error and leaves
                        // nothing playing.
                        mediaPlayer = MediaPlayer.create(this, currentTrack.getUri());
                    } catch (IOException e) {
                        TrackErrorDialog.showLoadError(this);
                        break;
                    }
                    // create returns null for a file it cannot read
                    if(mediaPlayer == null) {
                        TrackErrorDialog.showLoadError(this);
                        break;
                    }

                    // when this is complete, run the on completion
                    mediaPlayer.setOnCompletionListener(this);

                    // hide the overlay or flip to stop button
                    if(overlayControls)
                        overlayLayout.setVisibility(View.GONE);
                    else dockedPlayButton.setImageResource(R.drawable.ic_stop);

                    // start runnable for the text scroll
                    scrollThread = new DelayedRepeater(this, scrollDelay);
                    // Each runner gets its own thread; stopPlayback stops them through the kept
                    // references.
                    new Thread(scrollThread).start();

                    // start the progress detecting thread
                    progressThread = new PeriodicRunner(this);
                    new Thread(progressThread).start();

                    // start playback
                    mediaPlayer.start();
                    // In "Playback" mode the lock is taken here and released in stopPlayback.
                    if(screenOnType.equals(screenOnPlayback))
                        setWakeLock(true);
                }
                break;

            case R.id.overlay_forward:
            case R.id.dockedForwards:

                // move to next track
                currentIndex++;
                // The same clamp as the swipe: the index is undone when it runs past the last
                // visible track.
                if(currentIndex >= playlistStore.visibleCount()) {
                    currentIndex--;
                    break;
                }

                // show forward track
                showTrack(currentIndex);
                break;

            // The index is undone when it drops below 0, so pressing back on the first track does
            // nothing.
            case R.id.overlay_backward:
            case R.id.dockedBackwards:

                // move to previous track
                currentIndex--;
                if(currentIndex < 0) {
                    currentIndex++;
                    break;
                }

                // show previous track
                showTrack(currentIndex);
                break;

            // This listener is only set while the track has no lyrics, so the explorer opens only
            // in that state.
            case R.id.base_Lyrics:

                // explore for lyrics when no lyrics is specified
                Intent runExploreLyrics = new Intent(this, ExploreLyrics2.class);
                startActivityForResult(runExploreLyrics, REQUEST_EXPLORE_LYRICS);
                break;

            // In docked mode a tap on the text does nothing, because the docked stop button
            // handles stopping.
            case R.id.lyricsText:

                // click to stop when overlay controls
                if(overlayControls)
                    onCompletion(null);
        }
    }

    /**
     * Also called directly with null by the stop paths, so mp is never read. The scroll returns to
     * the top so the next playback starts at the first line.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        // stop playback
        stopPlayback();

        // reset scroll
        lyricsScrollView.fullScroll(View.FOCUS_UP);

        // restore visibility of foreground
        if(overlayControls)
            overlayLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Order matters: the gesture detector and touchListener must exist before configureLayout sets
     * them on views, and currentTrack must be loaded before configureLayout reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // establish gesture detector for swipe
        gestureDetector = new GestureDetector(this, new SwipeListener());

        // establish listener for touch overlay where click listeners aren't available
        touchListener = new View.OnTouchListener() {
            // Returns what the detector reports, so a touch is consumed only when SwipeListener
            // handles it as a fling.
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        // assign power manager
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // create preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // get scrolling delay for playback
        scrollDelay = preferences.getInt(getString(R.string.scroll_delay_key), 0);

        // create and load selected playlist
        String selectedPlaylist = preferences.getString("currently selected playlist", null);
        try {
            // A failure to load is ignored here; playlistStore is then still null for the lookup
            // below.
            playlistStore = Playlist.load(selectedPlaylist, getApplicationContext());
        } catch (Exception e) {}

        // get current track based on selected index
        currentIndex = getIntent().getIntExtra(PlayFragment.selectedSongExtra, -1);
        // The index comes from the PlayFragment intent extra, with a default of -1 when the extra
        // is missing.
        currentTrack = playlistStore.getVisibleTrack(currentIndex);
        this.setTitle(currentTrack.getTitle());

        // load the scrolling speed
        scrollSpeed = preferences.getInt(scrollSpeedKey, 1);

        // create the dialog
        settingsDialog = new ScrollSpeedDialog();
        // The dialog reports a chosen speed back through onSpeedSelected.
        settingsDialog.setListener(this); // listener for activity

        // configure main layout
        configureLayout();

        // update the next/last info
        updateNextLastInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lyrics, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings :
                // show dialog for scroll speed adjustment
                // make new bundle for current scroll speed
                Bundle speedBundle = new Bundle();
                // The dialog gets the current speed through its arguments, which are replaced each
                // time it is opened.
                speedBundle.putInt(ScrollSpeedDialog.SPEED_KEY, scrollSpeed);
                settingsDialog.setArguments(speedBundle);

                // show the dialog
                settingsDialog.show(getSupportFragmentManager(), null);
                return true;

            case R.id.action_remove :

                // remove the lyrics from the playlist store
                currentTrack.setLyricsPath(null);
                // The cleared path is written back into the playlist, so the removal is kept when
                // onPause saves.
                playlistStore.setVisibleTrack(currentIndex, currentTrack);

                // view "no lyrics" layout
                if(overlayControls)
                    overlayLayout.setVisibility(View.GONE);
                lyricsScrollView.setVisibility(View.GONE);
                findViewById(R.id.no_lyrics_text).setVisibility(View.VISIBLE);
                findViewById(R.id.base_Lyrics).setOnClickListener(this);
                lyricsText.setText("no lyrics");
                return true;

            case R.id.action_more :
                // run the lyrics view options activity
                startActivity(new Intent(this, LyricsSettingsActivity.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Playback and both runners stop whenever the activity leaves the foreground.
        stopPlayback();

        // save the current playlist
        if(playlistStore != null) {
            // initCount is called before the save, as MainActivity also does before deleteAll; a
            // failed save is ignored.
            Playlist.initCount(getApplicationContext());
            try {
                Playlist.save(getApplicationContext(), playlistStore, false);
            } catch (Exception e) {}
        }

        // The "Always" lock taken in onResume is released here, which pairs each resume with its
        // pause.
        if(screenOnType.equals(screenOnAlways))
            setWakeLock(false);
    }

    /**
     * On first start this runs right after onCreate, so the layout is built twice; later resumes
     * pick up the delay, layout and screen-on settings changed in LyricsSettingsActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // load scrolling delay for playback
        scrollDelay = preferences.getInt(getString(R.string.scroll_delay_key), 0);

        // configure layout
        configureLayout();

        // determine if screen should remain active
        screenOnType = preferences.getString(getString(R.string.screen_on_type_lyrics_key), screenOnDisabled);
        // screenOnType is set before any pause can call stopPlayback or onPause, both of which
        // read it.
        if(screenOnType.equals(screenOnAlways))
            setWakeLock(true);
    }
}
