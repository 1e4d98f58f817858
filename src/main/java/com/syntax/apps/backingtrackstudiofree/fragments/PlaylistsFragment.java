/*
 * Lists the saved playlists and lets the user pick, create or delete one. Picking writes the
 * playlist name to the default preferences under "currently selected playlist", which
 * ExploreFragment reads to know where to add tracks. The code treats the adapter's last position
 * as the new-playlist row: tapping it opens PlaylistNameDialog, whose callback onNameEntered
 * checks the name, saves the playlist and selects it. A long press on any other row stores that
 * position in pendingDelete and opens ConfirmDeleteDialog, whose onConfirm removes the playlist
 * and clears the selection.
 */
package com.syntax.apps.backingtrackstudiofree.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.syntax.apps.backingtrackstudiofree.R;
import com.syntax.apps.backingtrackstudiofree.activities.MainActivity;
import com.syntax.apps.backingtrackstudiofree.adapters.PlaylistChooserAdapter;
import com.syntax.apps.backingtrackstudiofree.dialogs.ConfirmDeleteDialog;
import com.syntax.apps.backingtrackstudiofree.dialogs.PlaylistNameDialog;
import com.syntax.apps.backingtrackstudiofree.models.Playlist;

import java.io.IOException;
import java.util.ArrayList;

public class PlaylistsFragment extends Fragment implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        ConfirmDeleteDialog.ConfirmDeleteListener,
        PlaylistNameDialog.PlaylistNameListener{

    private ListView playlistList;
    /**
     * -1 marks that no delete is pending.
     */
    private int noSelection=-1;
    private int pendingDelete=noSelection;
    private ConfirmDeleteDialog confirmDialog;
    private PlaylistNameDialog newPlaylistDialog;
    private PlaylistChooserAdapter adapter;
    private SharedPreferences prefs;
    private boolean restrictedMode;

    public PlaylistsFragment() {
    }

    /**
     * Rejects an empty name and any name equal, case-sensitively, to one already in the adapter.
     */
    private boolean isNameAvailable(String playlistName){
        if(!playlistName.equals("")){
            boolean available=true;

            for(int i=0;i<adapter.getCount();i++){
                Playlist playlist=(Playlist)adapter.getItem(i);
                String name=playlist.getName();
                if(name.equals(playlistName)){
                    available=false;
                    break;
                }
            }

            return available;
        }
        return false;
    }

    // creates the fragment's view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_manage, container, false);

        playlistList = (ListView) view.findViewById(R.id.playlistsList);

        ArrayList<Playlist> results=null;
        try {
            // A load failure is logged and leaves an empty list rather than failing the view.
            results=Playlist.loadAll(getActivity().getApplicationContext());
        } catch (Exception e) {
            Log.e("Loading error", e.getMessage());
        }
        if (results==null){
            results= new ArrayList<>();
        }

        adapter = new PlaylistChooserAdapter(getActivity(),android.R.layout.simple_list_item_1,results);
        playlistList.setAdapter(adapter);
        playlistList.setOnItemClickListener(this);
        playlistList.setOnItemLongClickListener(this);

        //clear selected playlist if needed
        if ("no playlist selected".equals(prefs.getString("currently selected playlist",null))){
            adapter.clearSelection();
        }

        return view;
    }

    // attached to the activity
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity)activity).setSectionTitle(3);

    }

    // fragment creation
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate and before onCreateView, which reads it.
        prefs= PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        Playlist.initCount(getActivity().getApplicationContext());

        newPlaylistDialog=new PlaylistNameDialog();
        newPlaylistDialog.setListener(this);

        confirmDialog=new ConfirmDeleteDialog();
        confirmDialog.setListener(this);

        // Arguments bundle with keys for the delete dialog's icon, message and title.
        Bundle confirmCustomization=new Bundle();
        confirmCustomization.putInt("confirm dialog icon",android.R.drawable.ic_dialog_alert);
        confirmCustomization.putString("confirm dialog message","Selected playlist will be deleted.");
        confirmCustomization.putString("confirm dialog title","Delete playlist?");
        confirmDialog.setArguments(confirmCustomization);

        // In restricted mode, only one playlist can be created.
        restrictedMode= getContext().getResources().getBoolean(R.bool.enable_restricted_mode);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfirm(boolean confirmed) {
        // Uses the position saved by onItemLongClick; pendingDelete is reset to noSelection
        // whether or not the user confirmed.
        if (confirmed){
            //delete playlist
            Playlist deleted = (Playlist) adapter.getItem(pendingDelete);
            adapter.remove(deleted);
            adapter.notifyDataSetChanged();

            //remove deleted playlist from storage
            try {
                Playlist.removePlaylist(deleted.getName(),getActivity().getApplicationContext());
                // Any deletion clears the current selection, even when the deleted playlist was
                // not the selected one.
                prefs.edit().putString("currently selected playlist","no playlist selected").apply();
            } catch (Exception e) {

            }


        }
        pendingDelete=noSelection;
    }

    @Override
    public void onNameEntered(String name) {

        if(!isNameAvailable(name)){

            Toast.makeText(getActivity(), "Names have to be unique and cannot be empty.", Toast.LENGTH_LONG).show();

        }
        else{

            //add new playlist
            Playlist result=new Playlist(name,null);

            try {
                // A save failure is ignored, and the playlist is still added to the list.
                Playlist.save(getActivity().getApplicationContext(), result, true);
            } catch (IOException | NoSuchFieldException e) {

            }

            adapter.add(result);
            adapter.notifyDataSetChanged();
            // Selects the new playlist, which the code expects just before the new-playlist row;
            // for example, with two playlists the count goes from 3 to 4 and position 2 is
            // selected.
            onItemClick(null,null,adapter.getCount()-2,0);

        }


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (position==adapter.getCount()-1){
            //new playlist item clicked
            if(restrictedMode && adapter.getCount()>=2){
                AlertDialog.Builder errorDialog=new AlertDialog.Builder(getActivity());
                errorDialog.setMessage("You can only create one playlist in demo version of the app!");
                errorDialog.setTitle("Get Full Version");
                errorDialog.setCancelable(true);
                errorDialog.create().show();
            }
            else {
                newPlaylistDialog.show(getActivity().getSupportFragmentManager(), null);
            }
        }
        else{
            //one of playlists clicked
            String playlistName =((Playlist) adapter.getItem(position)).getName();
            // Stores the name that ExploreFragment reads in onCreateView to choose the target
            // playlist.
            prefs.edit().putString("currently selected playlist", playlistName).apply();
            adapter.setSelectedPosition(position);

            Toast.makeText(getActivity(), "Playlist " + playlistName + " loaded", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (position!=adapter.getCount()-1){//last one is empty - new playlist item
            confirmDialog.show(getActivity().getSupportFragmentManager(), null);
            // The dialog's answer arrives later through onConfirm, so the position is already
            // stored by then.
            this.pendingDelete=position;
        }
        // Returning true consumes the long press, so no normal click follows it.
        return true;
    }


}
