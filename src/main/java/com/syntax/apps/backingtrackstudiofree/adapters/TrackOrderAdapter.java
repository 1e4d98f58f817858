/*
 * Shows a playlist's visible tracks as draggable rows whose displayed order can differ from the
 * stored list until it is committed. order maps each display position to an index in the
 * underlying ArrayAdapter list, so getItem, getView and the other position overrides look items up
 * through it. The drag callbacks only rearrange order. commitOrder passes order to
 * library.reorder, copies the items back in display order and resets order to identity.
 * selectedIndex holds a source index rather than a display position, so it stays on the same track
 * while rows move.
 */
package com.syntax.apps.backingtrackstudiofree.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syntax.apps.backingtrackstudiofree.DragNDropListView;
import com.syntax.apps.backingtrackstudiofree.R;
import com.syntax.apps.backingtrackstudiofree.activities.SettingsActivity;
import com.syntax.apps.backingtrackstudiofree.models.Playlist;
import com.syntax.apps.backingtrackstudiofree.models.Track;

import java.util.ArrayList;

public class TrackOrderAdapter extends ArrayAdapter implements ReorderableAdapter {
    public static int NO_SELECTION = -1;
    private LayoutInflater inflater;
    private ArrayList<Integer> order;
    private int rowLayoutRes;
    /**
     * Display position of the row being dragged, drawn invisible by getView; NO_SELECTION when no
     * drag is in progress.
     */
    private int dragPosition;
    private int selectedIndex = NO_SELECTION;
    private int dragHandleId;
    private Playlist library;
    private int textSize;
    public TrackOrderAdapter(Context context,int rowLayoutRes,Playlist library,int dragHandleId){
        super(context,rowLayoutRes,library.getVisibleTracks());
        this.dragPosition = NO_SELECTION;
        this.dragHandleId = dragHandleId;
        this.rowLayoutRes = rowLayoutRes;
        this.inflater = ((Activity)context).getLayoutInflater();
        // Starts as identity, with position i mapping to source i, and its length matches the
        // visible track list passed to super.
        rebuildOrder(library.visibleCount());
        // set default font size
        this.textSize = SettingsActivity.defaultFontSize;
        // keep a reference to library
        this.library = library;
    }

    private void rebuildOrder(int n){
        order = new ArrayList<>(n);
        for(int i=0;i<n;i++){
            order.add(i);
        }
    }

    @Override
    public int getDragHandleId(){
        return dragHandleId;
    }

    public int getSourceIndex(int position){
        return order.get(position);
    }

    @Override
    public void onItemMove(DragNDropListView listView, View dragView, int initialPosition, int destPosition, long id) {
        dragPosition = NO_SELECTION;

        // An invalid drop keeps order as it was but still ends the drag, so the hidden row becomes
        // visible again.
        if(destPosition != DragNDropListView.INVALID_POSITION){

            // Example: order [0,1,2,3], moving position 0 to 2. The loop copies positions 1 and 2
            // left, and temp lands at 2, giving [1,2,0,3].
            int temp = order.get(initialPosition);
            if (initialPosition < destPosition) {

                //shift the items between the two positions one step to the left
                for (int i = initialPosition; i < destPosition; i++) {
                    order.set(i,order.get(i+1));
                }
            } else if (destPosition < initialPosition) {

                //shift the items between the two positions one step to the right
                for (int i = initialPosition; i > destPosition; i--) {
                    order.set(i, order.get(i - 1));
                }
            }
            order.set(destPosition, temp);
        }

    }

    @Override
    public void onDragStart(DragNDropListView lv, View dragView, int position, long id) {
        dragPosition = position;
    }

    /**
     * Converts the stored source index back into a display position by searching order.
     */
    public int getSelectedPosition(){
        if(selectedIndex == NO_SELECTION)
            return NO_SELECTION;

        return order.indexOf(selectedIndex);
    }

    public int getOrderIndex(int sourcePosition){
        return order.indexOf(sourcePosition);
    }

    public void commitOrder(){
        int count = getCount();
        if(count == 0){
            return;
        }

        // library receives the source indexes in display order before the adapter's own list is
        // rebuilt.
        library.reorder(order.toArray(new Integer[order.size()]));

        ArrayList<Track> tempList = new ArrayList<>();
        int i;
        // getItem still maps through the old order here, so tempList comes out in display order.
        for(i = 0;i<count;i++) {
            tempList.add((Track)getItem(i));
        }

        super.clear();
        super.addAll(tempList);
        notifyDataSetChanged();
        // Must run before rebuildOrder, while order still maps the old list: the selected track's
        // display position becomes its source index in the rebuilt list.
        selectedIndex = getSelectedPosition();
        rebuildOrder(count);
    }

    public void setSelected(int position) {
        if(position != NO_SELECTION){
            // Takes a display position and stores the source index behind it, so the highlight
            // follows the track through later drags.
            selectedIndex = order.get(position);
        } else {
            selectedIndex = NO_SELECTION;
        }

        notifyDataSetChanged();
    }

    public void reload(){
        // The selected track is fetched before showAll changes which tracks are visible and at
        // what index. If it is no longer found afterwards, getPosition's -1 equals NO_SELECTION.
        Track selected = library.getVisibleTrack(selectedIndex);
        library.showAll();
        super.clear();
        super.addAll(library.getVisibleTracks());
        rebuildOrder(library.visibleCount());
        selectedIndex = getPosition(selected);
        notifyDataSetChanged();
    }

    public void deleteAt(int position){
        library.removeVisibleTrack(order.get(position));

        // getItem maps through order, so this removes the track at the display position from the
        // underlying list.
        remove(getItem(position));
        int index = order.get(position);
        // Every source index above the removed one moves down by one. Example: order [1,0,2],
        // removing position 0 (source 1) gives [1,0,1], then [0,1] after removing that position.
        for(int i=0;i<order.size();i++){
            int value = order.get(i);
            if(value > index){
                order.set(i,value-1);
            }
        }
        order.remove(position);

        // selected index must be adjusted if it was affected, and cleared with its track
        if(selectedIndex == index){
            selectedIndex = NO_SELECTION;
        } else if(selectedIndex > index){
            selectedIndex -= 1;
        }
    }

    // set the font size displayed in this view
    public void setTextSize(int size){
        this.textSize = size;
        notifyDataSetChanged();
    }

    public void deleteTrack(int position){
        // Hides the track in library instead of removing it; the adapter bookkeeping below is the
        // same as in deleteAt.
        library.hideTrack((Track) getItem(position));
        remove(getItem(position));
        int index = order.get(position);
        for(int i=0;i<order.size();i++){
            int value = order.get(i);
            if(value > index){
                order.set(i,value-1);
            }
        }
        order.remove(position);

        // selected index must be adjusted if it was affected, and cleared with its track
        if(selectedIndex == index){
            selectedIndex = NO_SELECTION;
        } else if(selectedIndex > index){
            selectedIndex -= 1;
        }
    }




    @Override
    public View getDropDownView(int position,
                                View convertView, ViewGroup parent){
        // Every position-taking override maps the display position through order first, so callers
        // always work in display positions.
        position = order.get(position);
        return super.getDropDownView(position, convertView, parent);
    }



    @Override
    public Object getItem(int position){
        position = order.get(position);
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position){
        position = order.get(position);
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position){
        position = order.get(position);
        return super.getItemViewType(position);
    }

    @Override
    public View getView(final int position,View convertView,ViewGroup parent){
        // getItem already maps through order, so this is the track shown at this display position.
        Track currentTrack = (Track) getItem(position);

        ViewHolder holder;

        // Recycled rows reuse the holder stored as their tag, so the findViewById lookups run only
        // once per row.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(rowLayoutRes,null);
            holder.titleView = (TextView) convertView.findViewById(R.id.textSongTitle);
            holder.durationView = (TextView) convertView.findViewById(R.id.textDuration);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }



        // scale text size for this track
        holder.titleView.setTextSize(this.textSize);
        holder.durationView.setTextSize(this.textSize);


        holder.titleView.setText(currentTrack.getTitle());

        holder.durationView.setText(currentTrack.getDurationText());


        // Compares source indexes, so the highlight stays with the selected track wherever it is
        // dragged.
        if(selectedIndex != NO_SELECTION && selectedIndex == order.get(position)) {
            convertView.setBackgroundColor(Color.rgb(0,153,204));
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Hides only the row at the position where the drag began; onItemMove resets dragPosition
        // when the drag ends.
        if(dragPosition == position){
            convertView.setVisibility(View.INVISIBLE);
        } else {
            convertView.setVisibility(View.VISIBLE);
        }


        return convertView;
    }

    @Override
    public boolean isEnabled(int position){
        position = order.get(position);
        return super.isEnabled(position);
    }

    private class ViewHolder{
        public TextView titleView;
        public TextView durationView;
    }

}
