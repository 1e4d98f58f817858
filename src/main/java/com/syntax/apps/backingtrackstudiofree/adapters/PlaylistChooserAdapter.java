/*
 * Adapts a list of playlists for a chooser, keeping a "New Playlist..." entry at the end and
 * highlighting one remembered row. The constructor appends that entry and loads the highlighted
 * position from default shared preferences. setSelectedPosition and clearSelection write or delete
 * the same key, so the highlight carries over to later adapters. add and remove are overridden so
 * that new playlists land before the final entry and the stored position follows removals.
 */
package com.syntax.apps.backingtrackstudiofree.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syntax.apps.backingtrackstudiofree.models.Playlist;

import java.util.List;

public class PlaylistChooserAdapter extends ArrayAdapter {
    private SharedPreferences prefs;
    public static int NO_SELECTION = -1;
    private int selectedPosition = NO_SELECTION;
    public PlaylistChooserAdapter(Context context,int resourceId,List list){
        super(context,resourceId,list);
        insert(new Playlist("New Playlist...",null),super.getCount());
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        selectedPosition = prefs.getInt("high pos key", NO_SELECTION);
    }

    public void clearSelection(){
        prefs.edit().remove("high pos key").apply();
        selectedPosition = NO_SELECTION;
        notifyDataSetChanged();

    }

    public void setSelectedPosition(int pos){
        selectedPosition = pos;
        prefs.edit().putInt("high pos key", pos).apply();
        notifyDataSetChanged();
    }

    // "add" is redirected to begin at position size-1
    @Override
    public void add(Object p){
        // Inserting at count-1 puts the item just above "New Playlist..."; with only that entry
        // present, it goes to index 0.
        super.insert(p,super.getCount()-1);
    }

    @Override
    public View getView(final int position,View convertView,ViewGroup parent){
        View view = super.getView(position,convertView,parent);

        Playlist list = (Playlist)super.getItem(position);
        TextView text = (TextView)view.findViewById(android.R.id.text1);
        text.setText(list.getName());

        if(selectedPosition != position){
            view.setBackgroundColor(Color.TRANSPARENT);
        } else {
            view.setBackgroundColor(Color.rgb(0,153,204));
        }


        return view;
    }

    // removal, adjusts selected index if needed
    @Override
    public void remove(Object p){

        int i = super.getPosition(p);

        // Example with selection 3: removing row 1 moves it to 2, removing row 3 clears it, and
        // removing row 5 leaves it unchanged.
        if(i < selectedPosition){
            setSelectedPosition(selectedPosition - 1);
        } else {
            if(i==selectedPosition){
                setSelectedPosition(NO_SELECTION);
            }

        }

        super.remove(p);

    }


}
