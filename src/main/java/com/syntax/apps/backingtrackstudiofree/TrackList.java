package com.syntax.apps.backingtrackstudiofree;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable holder pairing a list name with its TrackListItem entries, read through plain
 * getters.
 */
public class TrackList implements Serializable {

    private String name;
    private ArrayList<TrackListItem> songs;

    public String getName(){ return name; }
    public ArrayList<TrackListItem> getSongs(){ return songs; }
}
