package com.syntax.apps.backingtrackstudiofree.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.syntax.apps.backingtrackstudiofree.TrackList;
import com.syntax.apps.backingtrackstudiofree.TrackListItem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named list of tracks, some of which may be hidden from view.
 */
public class Playlist implements Serializable{

    /**
     * Each playlist name is stored under this key with its index appended, e.g. "all playlist
     * names0", "all playlist names1"; countKey holds how many indices are in use.
     */
    public static String namesKey = "all playlist names"; // key of preference array storing names of all track lists
    public static String countKey = "names count index"; // preference, containing quantity of saved playlists
    private static String prefsName = "shared pref playlists";

    private ArrayList<Track> tracks;
    /**
     * These are positions into tracks, not tracks. The visible list is tracks in order, minus
     * these positions.
     */
    private ArrayList<Integer> hiddenIndices;
    private String name; // name of the playlist

    /**
     * Constructor simply initializes fields.
     * @param name name of new playlist.
     * @param songs tracks for the new playlist. If you want the playlist to be empty, set songs param to null
     */
    public Playlist(String name, ArrayList<Track> songs){
        this.name = name;
        hiddenIndices = new ArrayList<>();
        // The given list is kept as is rather than copied, so later changes to it show up in this
        // playlist.
        if (songs != null) tracks = songs;
        else tracks = new ArrayList<>();
    }

    /**
     * Skips any track equal to one already present, including one added earlier in the same call.
     * Equality is by file name and duration.
     */
    public void addTracks(Track[] tracks){
        for(Track track : tracks){
            if(!this.tracks.contains(track)){
                this.tracks.add(track);
            }
        }
    }

    /**
     * Hides by the position of the first equal track. Hiding the same track again adds nothing,
     * which visibleCount relies on.
     */
    public void hideTrack(Track track){
        int index = tracks.indexOf(track);
        if(!hiddenIndices.contains(index))
            hiddenIndices.add(index);
    }

    public void showAll(){
        hiddenIndices.clear();
    }

    public int trackCount(){
        return tracks.size();
    }

    public int visibleCount(){
        return tracks.size() - hiddenIndices.size();
    }

    /**
     * pos counts visible tracks only. With A, B, C and B hidden, pos 1 returns C. Returns null
     * when pos is outside the visible range.
     */
    public Track getVisibleTrack(int pos){
        int visibleIndex = 0;
        for(int i = 0; i < tracks.size(); i++) {
            if (hiddenIndices.contains(i)) continue;
            if(visibleIndex == pos) return tracks.get(i);
            visibleIndex++;
        }
        return null;
    }

    /**
     * Replaces the track in place, keeping its position. An out-of-range pos changes nothing.
     */
    public void setVisibleTrack(int pos, Track newTrack){
        int visibleIndex = 0;
        for(int i = 0; i < tracks.size(); i++){
            if(hiddenIndices.contains(i)) continue;
            if(visibleIndex == pos){
                tracks.remove(i);
                tracks.add(i, newTrack);
                break;
            }
            visibleIndex++;
        }
    }

    /**
     * An out-of-range pos removes nothing.
     */
    public void removeVisibleTrack(int pos){
        int visibleIndex = 0;
        for(int i = 0; i < tracks.size(); i++){
            if(hiddenIndices.contains(i)) continue;
            if(visibleIndex == pos) {
                tracks.remove(i);
                // hidden positions after it move down with their tracks
                for(int h = 0; h < hiddenIndices.size(); h++){
                    if(hiddenIndices.get(h) > i) hiddenIndices.set(h, hiddenIndices.get(h) - 1);
                }
                break;
            }
            visibleIndex++;
        }
    }

    public Track[] toArray(){
        // Holds the visible tracks in list order, so its length always equals visibleCount().
        int size = tracks.size() - hiddenIndices.size();
        Track[] array = new Track[size];
        int pos = 0;
        for(int i = 0; i < tracks.size(); i++){
            if(!hiddenIndices.contains(i)) { array[pos] = tracks.get(i); pos++;}
        }
        return array;
    }

    public ArrayList<Track> getVisibleTracks(){
        ArrayList<Track> arrayList = new ArrayList<>();
        for(int i = 0; i < tracks.size(); i++){
            if(!hiddenIndices.contains(i)){
                arrayList.add(tracks.get(i));
            }
        }
        return arrayList;
    }

    /**
     * Songs keep their order, and the new playlist starts with nothing hidden.
     */
    public static Playlist fromLegacy(TrackList trackList) {
        ArrayList<Track> songs = new ArrayList<Track>();
        for(TrackListItem item : trackList.getSongs()){
            songs.add(Track.fromLegacy(item));
        }
        return new Playlist(trackList.getName(), songs);
    }

    /**
     * Keeps the first size tracks, counting hidden ones. A size at or above the current count
     * leaves the list as is.
     */
    public void truncate(int size){
        int currentSize = tracks.size();
        if(currentSize > size) tracks.subList(size, currentSize).clear();
        // hidden positions of the dropped tracks go with them
        for(int h = hiddenIndices.size() - 1; h >= 0; h--){
            if(hiddenIndices.get(h) >= size) hiddenIndices.remove(h);
        }
    }

    /**
     * order[i] is the current visible position of the track to place at visible slot i. For
     * example, visible A, B, C with {2, 0, 1} gives C, A, B. Hidden tracks keep their positions.
     */
    public void reorder(Integer[] order){
        if(order.length != visibleCount()) throw new IllegalArgumentException();
        // Snapshot taken first, because the loop below overwrites tracks while reading from it.
        Track[] visibleTracks = toArray();
        ArrayList<Track> reordered = new ArrayList<>();
        for(int i = 0; i < visibleCount(); i++){
            reordered.add(visibleTracks[order[i]]);
        }
        int pos = 0;
        for(int i = 0; i < tracks.size(); i++){
            if(!hiddenIndices.contains(i)){
                tracks.remove(i);
                tracks.add(i, reordered.get(pos));
                pos++;
            }
        }
    }

    public String getName(){
        return name;
    }

    /**
     * Saves playlist to internal memory and adds its name to track list of playlist names.
     * @param c context in which to get shared preferences.
     * @param playlist playlist to save.
     * @param saveAsNew true if you need to add playlist to names track list.
     *                  In other words, if you're saving new playlist, rather then saving previously loaded
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public static void save(Context c, Playlist playlist, boolean saveAsNew) throws IOException, NoSuchFieldException {
        // The playlist name is also its file name, so saving under an existing name overwrites
        // that file.
        String filename = playlist.getName();
        ObjectOutputStream oos = new ObjectOutputStream(c.openFileOutput(filename, Context.MODE_PRIVATE));
        oos.writeObject(playlist);
        oos.close();
        // Only new playlists are registered. Saving the same name as new twice registers it twice.
        if(saveAsNew){
            SharedPreferences settings = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // Throws NoSuchFieldException until initCount has stored a count.
            int count = readCount(settings);
            final SharedPreferences.Editor namesEditor = settings.edit();
            // With count 2, this writes "all playlist names2" and stores 3 as the new count.
            namesEditor.putString(namesKey + count, filename);
            namesEditor.putInt(countKey, ++count);
            namesEditor.apply();
        }
    }

    /**
     * Retrieve playlist stored in internal memory to Playlist instance.
     * @param filename name of the playlist.
     * @param c context in which to get shared preferences.
     * @return playlist instance.
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public static Playlist load(String filename, Context c) throws IOException {
        // A missing file throws here. Errors while reading the object are only logged.
        ObjectInputStream ois = new ObjectInputStream(c.openFileInput(filename));
        Object o = null;
        try {
            o = ois.readObject();
            // Older saved data is converted; any other content gives null.
            if (o instanceof Playlist) {
                Log.d("ggg", "it's Playlist instance");
                return (Playlist) o;
            }
            else if (o instanceof TrackList) {
                Log.d("ggg", "it's TrackList instance");
                return Playlist.fromLegacy((TrackList)o);
            }
        } catch (Exception e) {
            Log.d("ggg", "exception occured while loading: " + e.getMessage());
            e.printStackTrace();
        } finally {
            ois.close();
        }
        return null;
    }

    /**
     * Retrieve all playlists stored in internal memory to array list of Playlist objects.
     * @param c context in which to get shared preferences.
     * @return array of playlist instances.
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public static ArrayList<Playlist> loadAll(Context c) throws IOException, NoSuchFieldException {
        SharedPreferences settings = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        int count = readCount(settings);
        ArrayList<Playlist> playlists = new ArrayList<Playlist>();

        if(count > 0){
            String[] names = new String[count];
            // Entries are read by index 0 to count-1; a missing entry is looked up as the file
            // "error".
            for(int i = 0; i < count; i++){ // retrieve filenames of all playlists stored in memory
                names[i] = settings.getString(namesKey + i, "error");
            }
            for(String name : names){
                // load can return null, so the list may hold null entries.
                playlists.add(load(name, c));
            }
        }

        return playlists;
    }

    /**
     * Remove playlist from the internal memory.
     * @param filename name of target playlist file.
     * @param c context in which to get shared preferences.
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public static void removePlaylist(String filename, Context c) throws IOException, NoSuchFieldException {
        ArrayList<Playlist> playlists = loadAll(c);
        for (int i = 0; i < playlists.size(); i++){
            if (playlists.get(i).getName().equals(filename)){
                playlists.remove(i);
                break;
            }
        }
        SharedPreferences settings = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Removing the count first lets initCount reset it to 0. Re-saving every remaining
        // playlist as new then renumbers them from 0 without gaps.
        SharedPreferences.Editor editor = settings.edit().remove(countKey).remove(namesKey);
        // commit, not apply, so the removal is written before initCount checks for the key.
        editor.commit();
        c.deleteFile(filename);
        initCount(c);
        for (Playlist playlist : playlists){
            Playlist.save(c, playlist, true);
        }
    }

    /**
     * Writes 0 only when no count exists yet. It must run before save, loadAll or deleteAll, which
     * otherwise throw.
     */
    public static void initCount(Context c){
        SharedPreferences settings = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if(!settings.contains(countKey)){
            settings.edit().putInt(countKey, 0).apply();
        }
    }

    private static int readCount(SharedPreferences prefs) throws NoSuchFieldException {
        // -1 marks an absent count; a stored count is never negative.
        int count = prefs.getInt(countKey, -1);
        if(count == -1){
            throw new NoSuchFieldException();
        }
        return count;
    }

    /**
     * Deletes every registered file, then clears the whole preference file, count included.
     * initCount is needed before the next save.
     */
    public static void deleteAll(Context c) throws NoSuchFieldException {
        SharedPreferences settings = c.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        int count = readCount(settings);
        if(count > 0){
            for(int i = 0; i < count; i++){
                c.deleteFile(settings.getString(namesKey + i, null));
            }
        }
        settings.edit().clear().commit();
    }
}
