/*
 * Plays a playlist's visible tracks one at a time and keeps a notification with play/pause, skip
 * and close buttons in step with playback. Commands arrive as intent actions through
 * onStartCommand; a start action loads the chosen track, begins playback and launches a
 * PollingRunner thread whose onPoll callback redraws the notification and reports position to
 * bound listeners. The paused, completed, hasNext and hasPrevious flags are shared state: skips
 * and completion update them first, then a notification refresh reads them. Each track change
 * replaces the single MediaPlayer and releases the old one.
 */
package com.syntax.apps.backingtrackstudiofree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.syntax.apps.backingtrackstudiofree.dialogs.TrackErrorDialog;
import com.syntax.apps.backingtrackstudiofree.models.Playlist;
import com.syntax.apps.backingtrackstudiofree.models.Track;
import com.syntax.apps.backingtrackstudiofree.playback.PollingRunner;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the visible tracks of a playlist through one MediaPlayer, mirrors the state in
 * notification 0 and reports position to bound listeners. onPoll() is the PollingRunner callback
 * that drives the periodic refresh.
 */
public class PlaybackService extends Service implements MediaPlayer.OnCompletionListener, PollingRunner.PollCallback {


    /**
     * Callbacks for bound clients: onProgress gets the player position on each poll, and
     * onTrackFinished is sent once per completed track, after any auto-advance.
     */
    public interface PlaybackListener {
        void onTrackFinished();
        void onProgress(int pos);
    }

    /**
     * Local binding hands clients the service instance itself, so they can call addListener and
     * removeListener directly.
     */
    public class PlaybackBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }
    private PollingRunner tracker;
    private MediaPlayer player;
    private ArrayList<PlaybackListener> listeners;
    private boolean paused = false;
    /**
     * Set when the last track (or a track with auto-advance off) finishes; while true, onPoll does
     * nothing until play_action clears it.
     */
    private boolean completed = false;
    private boolean hasNext = true;
    private boolean hasPrevious = true;
    /**
     * When true, a finished track moves on to the next one through skipForward.
     */
    private boolean autoAdvance = true;
    private final PlaybackBinder binder = new PlaybackBinder();

    private ArrayList<Track> songs;
    /**
     * Index into songs; the start action sets it from the "activeSongIndex" extra, which defaults
     * to -1.
     */
    private int currentIndex;


    /**
     * SRC_IN keeps only the color where the source pixel has alpha, so the icon's shape is kept
     * but fully recolored; the result is a new ARGB_8888 bitmap of the same size.
     */
    public static Bitmap tintBitmap(Bitmap inputBitmap, int color) {
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawBitmap(inputBitmap, 0f, 0f, paint);
        return outputBitmap;
    }

    private void handleIntent(Intent intent){
        // A null intent returns at once without touching the player.
        if(intent == null) return;
        String action = intent.getAction();
        if(action == null || action.isEmpty()){
            throw new IllegalArgumentException("Action is empty.");
        }
        if(action.equals("start_service_action")){
            currentIndex = intent.getIntExtra("activeSongIndex", -1);
            Playlist playlist = (Playlist) intent.getSerializableExtra("playlistKey");
            songs = playlist.getVisibleTracks();
            // A start while playing replaces the playback: its poller ends here and its player
            // in loadCurrentSong.
            if(tracker != null) tracker.stop();
            loadCurrentSong();
            player.start();
            tracker = new PollingRunner();
            tracker.setCallback(this);
            new Thread(tracker).start();
            updateButtons();
        } else if(action.equals("back_action")){
            skipBack();
        } else if(action.equals("forward_action")){
            skipForward();
        } else if(action.equals("play_action")){
            // Toggles by the player's real state rather than the paused flag, then polls at once
            // so the button icon flips without waiting for the next tick.
            if(player.isPlaying()) {
                player.pause();
                paused = true;
            } else {
                player.start();
                paused = false;
                // Clearing completed lets onPoll resume refreshing after a finished track is
                // replayed.
                completed = false;
            }
            onPoll();
        } else if(action.equals("close_action")){
            tracker.stop();
            player.stop();
            player.release();
            NotificationManager notif = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notif.cancel(0);
            stopSelf();
        }
    }

    private void showNotification(String titleText, int pos, int max){
        if(titleText == null) titleText = "<empty>";
        // A zero or "00:00" duration is only logged; the notification is still built with that
        // maximum.
        if(max == 0 || Track.formatDuration(max).equals("00:00")){
            Log.d("pservicetag", "showNotification: 00000000000000000000!!!!!!!!!");
        }
        RemoteViews rview = new RemoteViews(getPackageName(), R.layout.notification_playback_service);
        rview.setTextViewText(R.id.titleNotifText, titleText);

        rview.setProgressBar(R.id.progressBarNotif, max, pos, false);
        rview.setTextViewText(R.id.durTextNotif, Track.formatDuration(pos));
        rview.setTextViewText(R.id.durTextNotifMax, Track.formatDuration(max));

        // Set play button action
        Intent pI = new Intent(this, PlaybackService.class);
        pI.setAction("play_action");
        // Each button shares request code 1, but the intents differ by action, so
        // FLAG_UPDATE_CURRENT does not overwrite one button's PendingIntent with another's.
        rview.setOnClickPendingIntent(R.id.notifButtonP,
                PendingIntent.getService(this, 1, pI, PendingIntent.FLAG_UPDATE_CURRENT));
        if(paused){
            rview.setImageViewResource(R.id.notifButtonP, R.drawable.ic_play_arrow_white_36dp);
        } else {
            rview.setImageViewResource(R.id.notifButtonP, R.drawable.ic_pause_white_36dp);
        }

        // Set back button action
            if(hasPrevious) {
                Intent bI = new Intent(this, PlaybackService.class);
                bI.setAction("back_action");
                rview.setOnClickPendingIntent(R.id.notifButtonB,
                        PendingIntent.getService(this, 1, bI, PendingIntent.FLAG_UPDATE_CURRENT));
                rview.setImageViewResource(R.id.notifButtonB, R.drawable.ic_skip_previous_white_36dp);
            } else {
                // A disabled button shows its icon tinted grey (100,100,100) and gets a null click
                // intent, so tapping it sends nothing.
                Bitmap icon = tintBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_skip_previous_white_36dp),
                        Color.argb(255, 100, 100, 100));
                rview.setImageViewBitmap(R.id.notifButtonB, icon);
                rview.setOnClickPendingIntent(R.id.notifButtonB, null);
            }
            // Set next button action
            if(hasNext) {
                Intent fI = new Intent(this, PlaybackService.class);
                fI.setAction("forward_action");
                rview.setOnClickPendingIntent(R.id.notifButtonF,
                        PendingIntent.getService(this, 1, fI, PendingIntent.FLAG_UPDATE_CURRENT));
                rview.setImageViewResource(R.id.notifButtonF, R.drawable.ic_skip_next_white_36dp);
            } else {
                Bitmap icon = tintBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_skip_next_white_36dp),
                        Color.argb(255, 100, 100, 100));
                rview.setImageViewBitmap(R.id.notifButtonF, icon);
                rview.setOnClickPendingIntent(R.id.notifButtonF, null);
            }

            Intent cI = new Intent(this, PlaybackService.class);
            cI.setAction("close_action");
            rview.setOnClickPendingIntent(R.id.notifButtonC,
                    PendingIntent.getService(this, 1, cI, PendingIntent.FLAG_UPDATE_CURRENT));

        // No content intent is set, so tapping the notification body opens nothing.
        PendingIntent clickI = null;

        Notification.Builder nBuilder = new Notification.Builder(this)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(clickI);

        NotificationManager notif = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Before Jelly Bean the notification is posted without the custom view; from then on the
        // RemoteViews becomes the expanded view and maximum priority is set.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            notif.notify(0, nBuilder.getNotification());
        } else {
            nBuilder.setPriority(Notification.PRIORITY_MAX);
            Notification nCollapse = nBuilder.build();
            nCollapse.bigContentView = rview;
            notif.notify(0, nCollapse);
        }
    }

    private void updateButtons(){
        // Index 0 disables previous and the last index disables next. onPoll() then redraws the
        // buttons.
        if(currentIndex == 0) {
            hasPrevious = false;
            // With a single song both buttons end disabled; e.g. size 3 at index 2 gives previous
            // on and next off.
            hasNext = songs.size() > 1;
        }
        else if(currentIndex == songs.size()-1) {
            hasPrevious = true;
            hasNext = false;
        }
        else {
            hasPrevious = true;
            hasNext = true;
        }
        onPoll();
    }

    private boolean skipForward(){
        // Returns false at the last index so onCompletion can fall back to reloading the current
        // track.
        if(currentIndex+1 <= songs.size()-1){
            // The old player is stopped before loadCurrentSong replaces and releases it.
            player.stop();
            completed = false;
            // The new track is loaded but not started, so the notification shows the play icon
            // until play_action is sent.
            paused = true;
            currentIndex++;
            loadCurrentSong();
            updateButtons();
            return true;
        }
        return false;
    }

    private boolean skipBack(){
         // Mirrors skipForward: at index 0 nothing changes and false is returned.
         if(currentIndex-1 >= 0) {
             player.stop();
             completed = false;
             paused = true;
             currentIndex--;
             loadCurrentSong();
             updateButtons();
             return true;
         }
         return false;
    }

    private void loadCurrentSong(){
        MediaPlayer previous = player;
        try {
            player = MediaPlayer.create(this, songs.get(currentIndex).getUri());
        } catch (IOException ioe){
            TrackErrorDialog.showLoadError(this);
            return;
        }
        // The player replaced is released once the new one is made.
        if(previous != null) previous.release();
        player.setOnCompletionListener(this);
        // The first notification for a track shows position 0 against the new player's duration.
        showNotification(songs.get(currentIndex).getTitle(), 0, player.getDuration());
    }

    // Refreshes the notification and reports the current position to the listeners
    @Override
    public void onPoll() {
        // A finished track is not redrawn, so the notification keeps the state drawn when it
        // ended.
        if(completed) return;
        showNotification(songs.get(currentIndex).getTitle(),
                player.getCurrentPosition(), player.getDuration());
        for(PlaybackListener listener : listeners)
            listener.onProgress(player.getCurrentPosition());
    }

    public void addListener(PlaybackListener listener){
        this.listeners.add(listener);
    }

    public void removeListener(PlaybackListener listener){
        this.listeners.remove(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("Info", "onBind");
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer p) {
        // Either the next track is loaded through skipForward, or the current one is reloaded from
        // the start and left paused.
        boolean autoAdvanced = false;
        if(autoAdvance){
            autoAdvanced = skipForward();
        }
        if(!autoAdvanced) {
            paused = true;
            loadCurrentSong();
            // Set after loadCurrentSong so that its notification at position 0 is posted before
            // polling is suppressed.
            completed = true;
        }
        for(PlaybackListener listener : listeners)
            listener.onTrackFinished();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("Info", "onCreate");
        // The listener list is created here, so it exists before any binding or poll uses it.
        listeners = new ArrayList<>();
    }

    // Called every time startService(intent) is called.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Info", "onStartCommand");
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }
}
