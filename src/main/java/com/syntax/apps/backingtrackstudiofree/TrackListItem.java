/*
 * Carries one saved song's fields, read only through getters; nothing in the class sets them, so
 * they take their values from Java deserialization, which matches fields by name and type.
 */
package com.syntax.apps.backingtrackstudiofree;

import java.io.Serializable;

/**
 * One song of an old saved TrackList; Track.fromLegacy copies its fields.
 */
public class TrackListItem implements Serializable {

    private String fileName;
    private String folder;
    private int duration;
    private String title;
    private String durationText;
    private String artworkPath;

    public String getFileName(){ return fileName; }
    public String getFolder(){ return folder; }
    public int getDuration(){ return duration; }
    public String getTitle(){ return title; }
    public String getDurationText(){ return durationText; }
    public String getArtworkPath(){ return artworkPath; }
}
