/*
 * A serializable audio track keeps the file name, folder, duration in milliseconds with its mm:ss
 * text, a title, and optional artwork and lyrics paths. The public constructor measures the
 * duration by opening folder/fileName with a MediaPlayer and then releasing it. fromLegacy copies
 * the fields of an older item without touching the file, and equality depends only on file name
 * and duration.
 */
package com.syntax.apps.backingtrackstudiofree.models;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.syntax.apps.backingtrackstudiofree.TrackListItem;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class Track implements Serializable {
    private String fileName;
    private int duration;
    public String getFileName() {
        return fileName;
    }

    private String title;
    private String folder;
    private String durationText;
    private String artworkPath;
    private String lyricsPath;

    public int getDuration() {
        return duration;
    }

    /**
     * Throws when MediaPlayer.create returns null, meaning the file could not be opened as audio.
     * The title is the file name cut at its last dot, so "song.mp3" gives "song".
     */
    public Track(String fileName, String folder, Context context) throws Exception{
        this.fileName = fileName;
        this.folder = folder;
        this.artworkPath = null;
        MediaPlayer mp = MediaPlayer.create(context, Uri.fromFile(new File(folder + "/" +fileName)));
        if(mp == null) throw new Exception("Audio file not supported.");
        duration = mp.getDuration();
        // The player is released as soon as the duration has been read, because it is only used
        // for measuring.
        mp.release();
        durationText = formatDuration(duration);
        title = fileName.substring(0, fileName.lastIndexOf("."));
    }

    /**
     * Goes through the private constructor so no file access is needed; the lyrics path stays
     * null.
     */
    public static Track fromLegacy(TrackListItem orig){
        return new Track(orig.getFileName(), orig.getFolder(), orig.getDuration(), orig.getTitle(),
                orig.getDurationText(), orig.getArtworkPath());
    }

    private Track(String fileName, String folder, int duration, String title, String durationText, String artworkPath) {
        this.fileName = fileName;
        this.folder = folder;
        this.duration = duration;
        this.title = title;
        this.durationText = durationText;
        this.artworkPath = artworkPath;
    }

    public String getDurationText() {
        return durationText;
    }
    /**
     * Drops the leftover milliseconds and zero-pads minutes and seconds to two digits: 125400 ms
     * is 125 s, 2 min 5 s, "02:05". Minutes are not capped, so 6000000 ms gives "100:00".
     */
    public static String formatDuration(int ms){
        int duration = ms / 1000 , secondsPerMinute = 60;
        int min = duration / secondsPerMinute;
        duration -= min * secondsPerMinute;
        String minStr = (min < 10) ? "0" + min : "" + min;
        String secStr = (duration < 10) ? "0" + duration : "" + duration;
        return minStr + ":" + secStr;
    }

    public String getArtworkPath() {
        return artworkPath;
    }

    public void setArtworkPath(String artworkPath) {
        this.artworkPath = artworkPath;
    }

    public String getLyricsPath() {
        return lyricsPath;
    }

    public void setLyricsPath(String lyricsPath) {
        this.lyricsPath = lyricsPath;
    }

    public String getTitle() {
        return title;
    }

    public String getPath(){
        return folder + "/" + fileName;
    }

    /**
     * Throws IOException when no file exists at folder/fileName.
     */
    public Uri getUri() throws IOException {
        File file = new File(getPath());
        if(!file.exists()) throw new IOException("File is missing!");
        return Uri.fromFile(new File(getPath()));
    }

    /**
     * Tracks with the same file name and duration are equal even when their folders differ.
     */
    @Override
    public boolean equals(Object o) {
        Track oTrack = (Track) o;
        if(oTrack != null){
            String oFileName = oTrack.getFileName();
            int oDuration = oTrack.getDuration();
            if(oFileName.equals(this.fileName) && oDuration == this.duration) return true;
        }
        return false;
    }
}
