/*
 * Runs the playback screen for the playlist last chosen in the shared preferences. If no playlist
 * is stored, the stored one cannot be loaded, or it has no tracks, it shows a prompt layout
 * instead and sets noPlaylist. Otherwise a drag-and-drop list is built over a TrackOrderAdapter,
 * and the selected row is loaded into a MediaPlayer. The buttons, the pedals from MainActivity,
 * list clicks and player completion all lead through onItemClick, loadTrack, resetPlayback and
 * onCompletion. A PeriodicRunner ticks onTick to update progress, and the wake lock follows the
 * screen-on preference read in onResume.
 */
package com.syntax.apps.backingtrackstudiofree.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syntax.apps.backingtrackstudiofree.DragNDropListView;
import com.syntax.apps.backingtrackstudiofree.PlaybackService;
import com.syntax.apps.backingtrackstudiofree.R;
import com.syntax.apps.backingtrackstudiofree.activities.LyricsActivity;
import com.syntax.apps.backingtrackstudiofree.activities.MainActivity;
import com.syntax.apps.backingtrackstudiofree.activities.SettingsActivity;
import com.syntax.apps.backingtrackstudiofree.adapters.TrackOrderAdapter;
import com.syntax.apps.backingtrackstudiofree.dialogs.ConfirmDeleteDialog;
import com.syntax.apps.backingtrackstudiofree.dialogs.FullVersionDialog;
import com.syntax.apps.backingtrackstudiofree.dialogs.TrackErrorDialog;
import com.syntax.apps.backingtrackstudiofree.models.Playlist;
import com.syntax.apps.backingtrackstudiofree.models.Track;
import com.syntax.apps.backingtrackstudiofree.playback.PeriodicRunner;
import com.syntax.apps.backingtrackstudiofree.playback.TickListener;

import java.io.IOException;

public class PlayFragment extends Fragment
        implements MediaPlayer.OnCompletionListener,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        PlaybackService.PlaybackListener, MainActivity.PedalListener,
        ConfirmDeleteDialog.ConfirmDeleteListener,
        TickListener{

    //intent extra key
    public static String selectedSongExtra = "selected song intent";

    //UI components
    private TextView currentTimeText, totalTimeText;
    private ProgressBar progressBar;
    private ImageButton playButton, stopButton, forwardButton;
    private TextView songTitleText;
    private DragNDropListView listView;

    //periodic playback progress updates
    private PeriodicRunner progressTicker;

    //hold playback data
    private MediaPlayer mediaPlayer;
    private Playlist playlist;

    //manage wakelock
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Holds one of screenOnAlways, screenOnPlayback or screenOnDisabled, read in onResume. Wake
     * lock calls compare against it, so it must be set before playback starts.
     */
    private String screenOnType;

    //factor for track selection
    private TrackOrderAdapter playlistAdapter;
    /**
     * Backing (source) index of the track last loaded into mediaPlayer, set from getSourceIndex in
     * loadTrack. Adapter selections are display positions, so every comparison first converts this
     * with getOrderIndex.
     */
    private int playingIndex;
    private boolean autoAdvance, autoRemove;

    //button icons manages w/ settings
    private int playIconRes, pauseIconRes;

    //default selection values
    private int noSelection = -1;
    /**
     * Row chosen by a long press, kept until the delete dialog answers through onConfirm, which
     * resets it to noSelection.
     */
    private int longPressedPosition = noSelection;
    /**
     * Built once in onCreate with its icon, message and title arguments, and shown again on each
     * long press.
     */
    private ConfirmDeleteDialog confirmDialog;
    //skipRequested avoids auto-advance or auto-remove when skipping tracks
    private boolean noPlaylist = false, skipRequested = false, paused = false;

    //preference for sizing of control buttons
    private boolean largeControls = false;

    //preference for screen on type
    private String
            screenOnAlways = "Always",
            screenOnPlayback = "Playback",
            screenOnDisabled = "Disabled";

    //needed to run as a service
    private boolean serviceBound = false;
    private PlaybackService playbackService;
    /**
     * When the service connects, this fragment is registered as its PlaybackListener, so
     * onProgress and onTrackFinished begin to arrive. The reference is dropped on disconnect so
     * later unbinding skips removeListener.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            playbackService = ((PlaybackService.PlaybackBinder) binder).getService();
            playbackService.addListener(PlayFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            playbackService = null;
        }
    };

    //request codes
    private final int permissionRequestCode = 5;

    /**
     * Returns the screen to an idle state. It releases the player and the ticker, zeroes the times
     * and the bar, and clears paused. The wake lock is released only in "Playback" mode, because
     * in "Always" mode onPause owns it. Every view it touches exists only in the playlist layout.
     */
    private void resetPlayback() {
        //release the wake lock held during playback
        if (screenOnType.equals(screenOnPlayback)){
            holdWakeLock(false);
        }
        //clear current data
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (progressTicker != null){
            progressTicker.stop();
            progressTicker = null;
        }
        //reset UI components
        currentTimeText.setText(Track.formatDuration(0));
        progressBar.setProgress(0);
        totalTimeText.setText(Track.formatDuration(0));
        songTitleText.setText("No track selected");
        //reset control button icons
        paused = false;
        playButton.setImageResource(playIconRes);
    }

    /**
     * Picks the big or normal drawable set from largeControls. It stores the play and pause ids in
     * fields, since later state changes reuse them. The buttons are only updated when they exist,
     * because playButton is null on the prompt layouts.
     */
    private void updateControlIcons(){
        int stopIcon, forwardIcon;
        if (largeControls){
            playIconRes = R.drawable.ic_play_big;
            pauseIconRes = R.drawable.ic_pause_big;
            stopIcon = R.drawable.ic_stop_big;
            forwardIcon = R.drawable.ic_forward_big;
        } else {
            playIconRes = R.drawable.ic_play;
            pauseIconRes = R.drawable.ic_pause;
            stopIcon = R.drawable.ic_stop;
            forwardIcon = R.drawable.ic_forward;
        }
        if (playButton != null) {
            playButton.setImageResource(mediaPlayer != null && mediaPlayer.isPlaying() ? pauseIconRes : playIconRes);
            stopButton.setImageResource(stopIcon);
            forwardButton.setImageResource(forwardIcon);
        }
    }

    /**
     * Requests access only on API 23 and later, where runtime permission requests exist. The
     * answer arrives in onRequestPermissionsResult under permissionRequestCode.
     */
    private void requestStoragePermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
        }
    }

    /**
     * Reports true only when both read and write access are granted.
     */
    private boolean hasStoragePermissions(){
        int readPermission = android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), "android.permission.READ_EXTERNAL_STORAGE");
        int writePermission = android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE");
        return readPermission == PackageManager.PERMISSION_GRANTED
                && writePermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Picks one of three layouts and sets noPlaylist for the two prompt layouts. That flag later
     * hides the settings menu and makes pedal presses do nothing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //check last selected playlist
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String selectedPlaylist = sharedPref.getString("currently selected playlist", null);
        //switch view based on data
        View rootView;
        // A null value or the "no playlist selected" sentinel both mean nothing has been chosen
        // yet.
        if (selectedPlaylist == null || selectedPlaylist.equals("no playlist selected")){
            //message to prompt user to add/ select playlist
            rootView = inflater.inflate(R.layout.no_playlist_layout, container, false);
            noPlaylist = true;
        } else {
            //load selected playlist
            try {
                playlist = Playlist.load(selectedPlaylist, getActivity().getApplicationContext());
            } catch (Exception e){
            }
            // A load exception is swallowed, leaving playlist null. All stored playlists are then
            // deleted and the sentinel is written back, so the next start goes straight to the
            // prompt.
            if (playlist == null){
                Log.d("ggg", "playlist is null");
                //message to prompt user to add/ select playlist
                try {
                    Playlist.deleteAll(getActivity().getApplicationContext());
                } catch (NoSuchFieldException e) {
                }
                rootView = inflater.inflate(R.layout.no_playlist_layout, container, false);
                noPlaylist = true;
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString( "currently selected playlist", "no playlist selected");
                editor.apply();
            } else if (playlist.trackCount() == 0){
                //message to prompt user to add songs
                rootView = inflater.inflate(R.layout.no_songs_layout, container, false);
                // With zero tracks there is nothing to play, so the controls and list are never
                // built and their fields stay null.
                noPlaylist = true;
            } else {
                //import playlist view
                rootView = inflater.inflate(R.layout.fragment_play, container, false);

                //initialize repeated use UI components
                progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
                playButton = (ImageButton) rootView.findViewById(R.id.buttonPlay);
                stopButton = (ImageButton) rootView.findViewById(R.id.buttonStop);
                forwardButton = (ImageButton) rootView.findViewById(R.id.buttonForward);
                stopButton.setOnClickListener(this);
                forwardButton.setOnClickListener(this);
                playButton.setOnClickListener(this);

                currentTimeText = (TextView) rootView.findViewById(R.id.currentProgressText);
                totalTimeText = (TextView) rootView.findViewById(R.id.totalProgressText);
                songTitleText = (TextView) rootView.findViewById(R.id.songTitleText);

                Context c = rootView.getContext();

                playlistAdapter = new TrackOrderAdapter(c, R.layout.playlist_row,
                        playlist, R.id.textDuration);

                // The list is created in code and placed in baseLayout between the separator line
                // and the buttons group by the two layout rules below.
                listView = new DragNDropListView(c);
                listView.setDragNDropAdapter(playlistAdapter);
                listView.setOnItemClickListener(this);
                listView.setOnItemLongClickListener(this);

                RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.baseLayout);
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

                p.addRule(RelativeLayout.BELOW, R.id.separatorLine);
                p.addRule(RelativeLayout.ABOVE, R.id.buttonsGroup);

                rl.addView(listView, p);
            }
        }
        return rootView;
    }

    /**
     * Selects and loads the row after index; on the last row it reloads the same row. A forward
     * press with nothing selected passes -1, which selects row 0. Example with 5 rows: index 2
     * selects 3, and index 4 stays on 4.
     */
    private void playAfter(int index){
        if (index < playlistAdapter.getCount() - 1){
            this.onItemClick(null, null, index + 1, 0);
            // Scrolls one row when the new row is near the bottom edge. Example: last visible row
            // 7 and index 6 gives 5 < 6, so the list scrolls.
            if ( listView.getLastVisiblePosition() - 2 < index){
                listView.smoothScrollByOffset(1);
            }
        }else {
            this.onItemClick(null, null, index, 0);
        }
    }

    /**
     * Service callback that zeroes the progress display. It is posted through runOnUiThread so the
     * views are touched on the UI thread, whatever thread the service reports on.
     */
    @Override
    public void onTrackFinished() {
        Log.d("pservicelog", "onServicePlaybackFinished");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(0);
                currentTimeText.setText(Track.formatDuration(0));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is the read permission since it is requested
        // first. A denial shows a dialog that cannot be cancelled, and its OK button closes the
        // activity.
        if (requestCode == permissionRequestCode && grantResults[0] == PackageManager.PERMISSION_DENIED){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Backing Track Studio needs permission to read your files in order to play backing tracks. " +
                    "App will now close. Restart to try again.");
            builder.setTitle("Access denied");
            builder.setCancelable(false);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getActivity().finish();
                        }
                    });
            // Create the AlertDialog
            builder.create().show();
        } else if (requestCode == permissionRequestCode && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            Toast.makeText(getContext(), "Welcome to Backing Track Studio!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Assumes the host is MainActivity. It sets the section title and registers for pedal events,
     * which onPedalPress guards with isAdded.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).setSectionTitle(1);
        ((MainActivity) activity).setPedalListener(this);
    }

    /**
     * playlist is cleared here so onCreateView's null check reflects only the load it makes
     * itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //get power manager service
        powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        //use menu
        this.setHasOptionsMenu(true);
        playlist = null;
        //confirm dialog set up
        confirmDialog = new ConfirmDeleteDialog();
        confirmDialog.setListener(this);
        Bundle args = new Bundle();
        args.putInt("confirm dialog icon", android.R.drawable.ic_dialog_alert);
        args.putString("confirm dialog message", "Selected song will be deleted.");
        args.putString("confirm dialog title", "Delete song?");
        confirmDialog.setArguments(args);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The settings menu is added only when the playlist layout is shown, so the actions below
        // that use the adapter are not offered on prompt screens.
        if (!noPlaylist){
            inflater.inflate(R.menu.menu_settings, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //ask for storage access if not granted yet
        if (!hasStoragePermissions()) {
            requestStoragePermissions();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(settingsIntent);
        } else  if (item.getItemId() == R.id.action_unhide){
            if (playlistAdapter != null) {
                // The playing track is looked up before reload and found again afterwards. This
                // keeps playingIndex on the same track after the hidden rows come back.
                Track playingTrack = playlist.getVisibleTrack(playingIndex);
                playlistAdapter.reload();
                playingIndex = playlistAdapter.getPosition(playingTrack);
                Toast.makeText(getActivity(), "Playlist restored", Toast.LENGTH_LONG).show();
            }
        } else  if (item.getItemId() == R.id.action_lyrics){
            // The order is committed before the display position is passed to LyricsActivity. The
            // hosting activity is then finished, so this screen is rebuilt when the user comes
            // back.
            int selectedIndex = playlistAdapter.getSelectedPosition();
            if (selectedIndex != noSelection) {
                playlistAdapter.commitOrder();
                Intent lyricsIntent = new Intent(getActivity().getApplicationContext(), LyricsActivity.class);
                lyricsIntent.putExtra(selectedSongExtra, selectedIndex);
                startActivity(lyricsIntent);
                getActivity().finish();
            } else {
                Toast.makeText(getActivity(),
                        "Select a song first.",
                        Toast.LENGTH_SHORT).show();
            }
        }
        // Every item counts as handled, including ids not matched above.
        return true;
    }

    /**
     * Service callback that mirrors the reported position, in milliseconds, onto the bar and the
     * time text on the UI thread.
     */
    @Override
    public void onProgress(final int progress) {
        Log.d("pservicelog", "onServicePlaybackProgress");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
                currentTimeText.setText(Track.formatDuration(progress));
            }
        });
    }

    /**
     * Unbinds through the application context, the same context used to bind in onResume. The
     * listener is removed first so no callbacks reach a stopped fragment.
     */
    void unbindPlaybackService(){
        if (serviceBound){
            if (playbackService != null) playbackService.removeListener(this);
            getActivity().getApplicationContext().unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Called by the PeriodicRunner started in a new thread on play. The player is read and the
     * views updated inside the posted runnable.
     */
    @Override
    public void onTick() {
        if (mediaPlayer != null){
            getActivity().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // A stop may have come between the tick and this run.
                    if (mediaPlayer == null) return;
                    int progress = mediaPlayer.getCurrentPosition();
                    progressBar.setProgress(progress);
                    currentTimeText.setText(Track.formatDuration(progress));
                    // getCurrentPosition is in milliseconds, so playback is cut at 20 seconds. The
                    // stop goes through onCompletion with skipRequested set, so no auto-advance or
                    // auto-remove happens, and then the full-version dialog is shown.
                    if (progress > 20000){
                        //stop playing
                        if (playlistAdapter.getSelectedPosition() != noSelection) {
                            skipRequested = true;
                            onCompletion(null);
                            skipRequested = false;
                        }
                        FullVersionDialog.show(getActivity());
                    }
                }
            });
        }
    }

    @Override
    public void onPedalPress(String type) {
        // A prompt screen, or one that has been left, has no list or controls for the pedals.
        if (noPlaylist || !isAdded()) return;
        if (type == "left pedal press") { //play/ pause the selected track
            if (playlistAdapter.getSelectedPosition() != noSelection){ //a track is selected
                // A selection that differs from the loaded track is loaded first. If the load
                // fails the press is dropped.
                if (playlistAdapter.getSelectedPosition() != playlistAdapter.getOrderIndex(playingIndex)){
                    resetPlayback();
                    if (!loadTrack(playlistAdapter.getSelectedPosition())){
                        return;
                    }
                }
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        if (playlistAdapter.getSelectedPosition() != noSelection) {
                            // Unlike the play button, a left pedal press on a playing track stops
                            // it rather than pausing it.
                            skipRequested = true;
                            onCompletion(null);
                            skipRequested = false;
                        }
                    } else {
                        mediaPlayer.start();
                        new Thread(progressTicker).start();
                        playButton.setImageResource(pauseIconRes);
                        if (!paused && screenOnType.equals(screenOnPlayback)) {
                            holdWakeLock(true);
                        }
                    }
                }
            }
        } else if (type == "right pedal press") { //advance to the next selected track
            // The right pedal behaves like the forward button.
            resetPlayback();
            playAfter(playlistAdapter.getSelectedPosition()); //handle auto-selection
        }
    }

    /**
     * Ends any playback when the fragment leaves its activity. skipRequested keeps the stop from
     * advancing or deleting tracks.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        //end playback of the selected track
        if (playlistAdapter != null && playlistAdapter.getSelectedPosition() != noSelection) {
            skipRequested = true;
            onCompletion(null);
            skipRequested = false;
        }
    }

    /**
     * Saves the current order and playlist, and any save failure is ignored. It then re-runs the
     * click on the selected row so the selection state is redrawn. In "Always" mode the wake lock
     * taken in onResume is released.
     */
    @Override
    public void onPause() {
        super.onPause();
        //recheck playlist view, if the same playlist is loaded maintain selection status.
        if (!noPlaylist) {
            if (playlist!= null) {
                Playlist.initCount(getActivity().getApplicationContext());
                if (playlist.trackCount() > 0) {
                    // playingIndex is turned into its display position just before the display
                    // order is committed, so it keeps naming the same track under the committed
                    // order.
                    playingIndex = playlistAdapter.getOrderIndex(playingIndex);
                    playlistAdapter.commitOrder();
                }
                //save playlist
                try {
                    Playlist.save(getActivity().getApplicationContext(), playlist, false);
                } catch (Exception e) {
                }
            }

            // This relies on the adapter existing whenever noPlaylist is false, which onCreateView
            // guarantees by building both together.
            int selectedPosition = playlistAdapter.getSelectedPosition();
            if (selectedPosition != noSelection){
                this.onItemClick(null, null, selectedPosition, 0);
            }
        }
        if (screenOnType.equals(screenOnAlways)) {
            holdWakeLock(false);
        }
    }

    /**
     * Preferences are read on every resume, so changes made in SettingsActivity apply on return.
     * The service is bound only when a list exists, and serviceBound records whether binding
     * succeeded so onStop unbinds only then.
     */
    @Override
    public void onResume() {
        //load preferences
        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        autoAdvance = mSettings.getBoolean(getString(R.string.auto_advance_key), false);
        autoRemove = mSettings.getBoolean(getString(R.string.auto_remove_key), false);
        screenOnType = mSettings.getString(getString(R.string.screen_on_type_key), screenOnDisabled);
        largeControls = mSettings.getBoolean(getString(R.string.large_controls_key), false);
        if (playlistAdapter != null) {
            playlistAdapter.setTextSize(mSettings.getInt(
                    getString(R.string.selected_font_key), SettingsActivity.defaultFontSize));
            // Binds so the service's progress and finish reports reach this screen; onStop unbinds.
            serviceBound = getActivity().getApplicationContext().bindService(
                    new Intent(getActivity(), PlaybackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // This runs after largeControls is read, so the icon fields match the current setting
        // before any play or pause.
        updateControlIcons(); //large controls
        if (screenOnType.equals(screenOnAlways)) {
            holdWakeLock(true);
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindPlaybackService();
    }

    /**
     * Each true call creates and acquires a new screen-bright lock and replaces the field. Callers
     * therefore avoid calling it twice without a release in between. A false call releases the
     * held lock, if any, and clears it.
     */
    private void holdWakeLock(boolean on){
        if (on) {
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                    "MyWakelockTag");
            wakeLock.acquire();
        } else {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    private boolean loadTrack(int position){
        Track newTrack = (Track) playlistAdapter.getItem(position);
        //load selected track, skip if load fails
        IOException ioe = null;
        try{
            mediaPlayer = MediaPlayer.create(getActivity(), newTrack.getUri());
        } catch (IOException e){
            ioe = e;
        }
        // On a load failure (a missing file, or one that create returns null for), selection goes
        // back to the previously loaded track when that is a different row. Otherwise it is
        // cleared. Callers get false and must not start playback.
        if (ioe != null || mediaPlayer == null) {
            TrackErrorDialog.showLoadError(getActivity());
            //adjust selection status based on previous selected
            if (playlistAdapter.getOrderIndex(playingIndex) != position) {
                onItemClick(null, null, playlistAdapter.getOrderIndex(playingIndex), 0);
            } else {
                playlistAdapter.setSelected(TrackOrderAdapter.NO_SELECTION);
            }
            return false;
        } else {
            // The display position is stored as a backing index so it survives reordering of the
            // rows.
            playingIndex = playlistAdapter.getSourceIndex(position);
            mediaPlayer.setOnCompletionListener(this);
            progressTicker = new PeriodicRunner(this);
            int duration = mediaPlayer.getDuration();
            // The bar's maximum is the duration in milliseconds, so player positions can be passed
            // to setProgress unchanged.
            progressBar.setMax(duration);
            totalTimeText.setText(Track.formatDuration(duration));
            songTitleText.setText(newTrack.getTitle());
            currentTimeText.setText(Track.formatDuration(0));
            return true;
        }
    }

    /**
     * Dispatches the three control buttons by view id, and each one works on the adapter's
     * selected display position.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.buttonPlay:
                if (playlistAdapter.getSelectedPosition() != noSelection){ //a track is selected
                    // A selection that is not the loaded track replaces it. A failed load leaves
                    // playback stopped.
                    if (playlistAdapter.getSelectedPosition() != playlistAdapter.getOrderIndex(playingIndex)){
                        resetPlayback();
                        if (!loadTrack(playlistAdapter.getSelectedPosition())){
                            break;
                        }
                    }
                    if (mediaPlayer != null) {
                        if (!mediaPlayer.isPlaying()) {
                            //start playing, show pause icon
                            mediaPlayer.start();
                            new Thread(progressTicker).start();
                            playButton.setImageResource(pauseIconRes);
                            // Resuming from pause skips acquiring the lock, because pausing does
                            // not release the one already held. A second acquire would replace the
                            // field and leave the first lock held.
                            if (!paused && screenOnType.equals(screenOnPlayback)) {
                                holdWakeLock(true);
                            }
                        } else {
                            //pause playback, show play icon
                            mediaPlayer.pause();
                            // Pausing keeps the player and its position. paused stays true until
                            // resetPlayback, so onItemClick keeps the paused player when other
                            // rows are clicked.
                            progressTicker.stop();
                            paused = true;
                            playButton.setImageResource(playIconRes);
                        }
                    }
                }
                break;
            case R.id.buttonForward: //advance to the next song
                // The player is released before playAfter so onItemClick sees no player and loads
                // the next row.
                resetPlayback();
                playAfter(playlistAdapter.getSelectedPosition()); //handle auto-selection
                break;
            case R.id.buttonStop: //end playback
                if (playlistAdapter.getSelectedPosition() != noSelection) {
                    skipRequested = true;
                    onCompletion(null);
                    skipRequested = false;
                }
                break;
        }
    }

    /**
     * A player passes itself when its track ends naturally, and internal stops pass null with
     * skipRequested set. Only a natural end with auto-remove targets the finished track instead of
     * the selected row.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int selectedPosition = playlistAdapter.getSelectedPosition();
        if (mp != null && autoRemove) {
            // The track that finished is removed, though another row may have been selected.
            selectedPosition = playlistAdapter.getOrderIndex(playingIndex);
        }
        resetPlayback();
        //handle post-playback actions
            if ((autoAdvance || autoRemove) && !skipRequested) {
                if (autoRemove) {
                    // With auto-remove the next row is selected and loaded before the finished one
                    // is deleted. Example with 5 rows: finishing row 2 loads row 3, then removes
                    // row 2. On the last row nothing is loaded.
                    if (selectedPosition < playlistAdapter.getCount() - 1) {
                        this.onItemClick(null, null, selectedPosition + 1, 0);
                    }
                    playlistAdapter.deleteTrack(selectedPosition);
                    playlistAdapter.notifyDataSetChanged();
                } else if (autoAdvance) {
                    playAfter(selectedPosition);
                }
            } else { //auto-advance and auto-remove disabled
                //re-display selected track info
                this.onItemClick(null, null, selectedPosition, 0);
            }
    }

    /**
     * Always updates the selection. An idle or missing player is released and the clicked track is
     * loaded to show its info. While a track plays or is paused, only the play icon changes: it
     * shows pause when the clicked row is the active one.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        playlistAdapter.setSelected(position);
        //check if current track is selected
        if (mediaPlayer == null || !(paused || mediaPlayer.isPlaying())) {
            //show selected info, releasing an idle player first
            resetPlayback();
            loadTrack(position);
        } else if (position == playlistAdapter.getOrderIndex(playingIndex)  && !paused) {
            playButton.setImageResource(pauseIconRes);
        } else {
            playButton.setImageResource(playIconRes);
        }
    }

    /**
     * Shows the delete confirmation and remembers the row, which onConfirm then uses.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        confirmDialog.show(getActivity().getSupportFragmentManager(), null);
        longPressedPosition = position;
        return true;
    }

    /**
     * Deleting the selected row first stops playback and clears the selection. A cancelled dialog
     * only resets longPressedPosition.
     */
    @Override
    public void onConfirm(boolean confirmed) {
        if (confirmed){
            //check playback state
            if (longPressedPosition == playlistAdapter.getSelectedPosition()){
                resetPlayback();
                playlistAdapter.setSelected(TrackOrderAdapter.NO_SELECTION);
            }
            // The backing index is read before deletion, while the row still maps to it.
            int deletedIndex = playlistAdapter.getSourceIndex(longPressedPosition);
            playlistAdapter.deleteAt(longPressedPosition);
            // playingIndex is a backing index too, so it is adjusted as the selection is
            if (playingIndex > deletedIndex) {
                playingIndex -= 1;
            }
            // Example: playing backing index 4 and deleting backing index 2 leaves playingIndex at
            // 3, still naming the same track.
            playlistAdapter.notifyDataSetChanged();
        }
        //reset long-pressed position
        longPressedPosition = noSelection;
    }
}
