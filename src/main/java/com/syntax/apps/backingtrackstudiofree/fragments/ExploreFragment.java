/*
 * Lets the user browse device storage and add audio files to the playlist that the default
 * preferences mark as selected. When no playlist is selected, the fragment shows a placeholder
 * layout and no menu. Otherwise it waits for storage permission, then lists either the storage
 * roots or a directory's contents through ExplorerAdapter, whose checkboxes record the chosen
 * files. currentDir, pathStack and atRoot together track where the user is: onItemClick pushes a
 * name and loads the new directory, while navigateUp pops one and either cuts currentDir back or
 * returns to the roots. The two toolbar actions run LoadTracksTask, which builds Track objects
 * from the checked files or from every file in the current directory, saves them into the
 * playlist, then clears the checks and reports failures.
 */
package com.syntax.apps.backingtrackstudiofree.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syntax.apps.backingtrackstudiofree.R;
import com.syntax.apps.backingtrackstudiofree.activities.MainActivity;
import com.syntax.apps.backingtrackstudiofree.models.Playlist;
import com.syntax.apps.backingtrackstudiofree.models.Track;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ExploreFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult; a
     * result with any other code goes to the denied branch there.
     */
    private final int permissionRequestCode=5;
    private boolean restrictedMode;
    /**
     * Name read from the default preferences in onCreateView; LoadTracksTask loads and saves the
     * playlist under this name.
     */
    private String selectedPlaylist;

    /**
     * List adapter over FileEntry rows that keeps one checkbox flag per row in checkedStates,
     * indexed by position in the same list the fragment fills.
     */
    private class ExplorerAdapter extends ArrayAdapter<FileEntry> implements CompoundButton.OnCheckedChangeListener
    {
        private int rowLayout;
        private List<FileEntry> items;
        private LayoutInflater inflater;
        /**
         * Must hold exactly one flag per item before getView runs, since getView reads
         * checkedStates.get(position); initChecks resizes it whenever the data changes.
         */
        private ArrayList<Boolean> checkedStates=new ArrayList<Boolean>();

        private ExplorerAdapter(Context context, int rowLayout, List<FileEntry> objects){
            super(context, rowLayout, objects);
            this.items=objects;
            this.rowLayout=rowLayout;
            inflater=((Activity)context).getLayoutInflater();
            initChecks(objects.size());
        }

        /**
         * Replaces all flags with count false values, so every change to the list also clears
         * every selection.
         */
        private void initChecks(int count)
        {
            checkedStates.clear();
            for(int i=0;i<count;i++){
                checkedStates.add(false);
            }
        }


        public List<FileEntry> getItems(){
            return items;
        }

        /**
         * Returns positions in ascending order; for example, flags [false, true, false, true] give
         * {1, 3}.
         */
        public Integer[] getCheckedPositions(){
            ArrayList<Integer> checked=new ArrayList<>();
            for(int i=0;i<checkedStates.size();i++){
                if (checkedStates.get(i)){
                    checked.add(i);
                }
            }
            return checked.toArray(new Integer[checked.size()]);
        }

        public void resetChecks(){
            // Clears the checks; the notifyDataSetChanged call below clears them again and redraws
            // the list.
            initChecks(super.getCount());
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each row's
            // checkbox starts fresh and takes its state from checkedStates below.
            View view=inflater.inflate(rowLayout,null);

            FileEntry entry=items.get(position);

            ImageView icon=(ImageView) view.findViewById(R.id.row_icon);
            icon.setImageResource(entry.iconRes);

            TextView nameLabel=(TextView) view.findViewById(R.id.row_text);
            nameLabel.setText(entry.name);

            // Directories, storage roots and the Up row get no visible checkbox, so only plain
            // files can be checked.
            if (entry.isDirectory||entry.isRoot){
                view.findViewById(R.id.rowCheckBox).setVisibility(View.INVISIBLE);
            }

            //handle checked state
            CheckBox checkBox=(CheckBox) view.findViewById(R.id.rowCheckBox);
            // The listener is attached before setChecked, so the setChecked call below only writes
            // the stored value back into checkedStates unchanged.
            checkBox.setOnCheckedChangeListener(this);
            // The position tag is how onCheckedChanged finds which flag to update.
            checkBox.setTag(position);
            checkBox.setChecked(checkedStates.get(position));

            return view;
        }



        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Runs after the base call so the flag list is resized to the new item count;
            // showRoots and loadDirectory both rely on this to keep checkedStates in step with
            // entries.
            initChecks(super.getCount());
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Reads back the row position stored as the checkbox tag in getView.
            int checkboxPosition=(int)buttonView.getTag();
            checkedStates.set(checkboxPosition,isChecked);
        }
    }

    // creates the fragment's view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View mainView;

        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Stays null when the key was never written; PlaylistsFragment writes "no playlist
        // selected" after a deletion, and both values lead to the placeholder layout.
        selectedPlaylist=prefs.getString("currently selected playlist",null);

        if(selectedPlaylist==null||selectedPlaylist.equals("no playlist selected")){
            mainView=inflater.inflate(R.layout.no_playlist_layout,container,false);
            // Read later by onCreateOptionsMenu and onViewCreated to skip the menu and the
            // directory listing.
            noPlaylist=true;
        }
        else
        {
            // entries is shared with the adapter, so the listing methods below edit it in place
            // and then call notifyDataSetChanged.
            entries = new ArrayList<>();
            adapter = new ExplorerAdapter(getActivity(), R.layout.explorer_row, entries);

            if (hasStoragePermission()) {
                mainView = createExplorerView();
            } else {
                // Empty FrameLayout placeholder; onRequestPermissionsResult later fills it with
                // either the explorer or the no-permission view, which is why it casts getView()
                // to FrameLayout.
                mainView = new FrameLayout(getContext());
                mainView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                requestStoragePermission();
            }
        }

        return mainView;
    }

    // permission request result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result, the read permission, is checked.
        if (requestCode == permissionRequestCode && grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
        {
            // Relies on getView() being the placeholder FrameLayout built in onCreateView when
            // permission was missing.
            FrameLayout layout=(FrameLayout) getView();
            layout.removeAllViews();

            View mainView = createExplorerView();

            layout.addView(mainView);

            // On a first grant the explorer only gets content here, because onViewCreated skipped
            // showRoots while permission was missing.
            showRoots();
        }
        else
        {
            //permission denied view
            View noPermissionView=getLayoutInflater(null)
                    .inflate(R.layout.no_permission_layout,null,false);
            // Tapping the denied view asks again, and the answer comes back into this same method.
            noPermissionView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    requestStoragePermission();
                }
            });

            FrameLayout layout=(FrameLayout) getView();
            layout.removeAllViews();
            layout.addView(noPermissionView);

        }
    }

    // attached to the activity
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity)activity).setSectionTitle(2);

    }

    // fragment creation
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Matched against the last three characters of a file name in loadDirectory, which is why
        // four-letter types appear shortened; for example, "song.flac" yields "lac".
        supportedExtensions = Arrays.asList("mp3", "wav", "ogg", "mkv", "lac", "aac", "m4a", "mp4", "mid", "xmf","ttl", "rtx", "ota", "imy","3gp","wma");

        // Restricted mode cuts each playlist to three tracks when loading and shows the trim
        // notice afterwards.
        restrictedMode = getContext().getResources().getBoolean(R.bool.enable_restricted_mode);

       //get external storage path
        externalPath= Environment.getExternalStorageDirectory().getAbsolutePath();

        //get sd card paths
        String sdCardRoot="";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each returned path lies inside a volume's app-specific area. The first removable one
            // is cut at "/Android" to recover the volume root; for example,
            // "/storage/ABCD-1234/Android/data/x/cache" gives "/storage/ABCD-1234".
            File[] sdCards=android.support.v4.content.ContextCompat.getExternalCacheDirs(getContext());
                for(File sdCard:sdCards){
                    if(Environment.isExternalStorageRemovable(sdCard)){
                        String path= sdCard.getPath();
                        String[] splitted=path.split("/Android");
                        sdCardRoot=splitted[0];
                        break;
                    }
                }
        }
        // sdCardPaths stays null when no removable volume is found, and also below Android M;
        // showRoots then lists only internal storage.
        if(!sdCardRoot.equals("")){
            sdCardPaths= new String[]{sdCardRoot};
        }


    }

    /**
     * Set in onCreateView when no playlist is selected.
     */
    private boolean noPlaylist=false;

    // options menu creation
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(!noPlaylist){
            inflater.inflate(R.menu.menu_explore,menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    // options item selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays null for any item other than the two send actions.
        String mode=null;
        switch (item.getItemId()){
            case R.id.toolbarSendFolder:
                mode="LOAD_FOLDER";
                break;

            case R.id.toolbarSendFiles:
                mode="LOAD_FILES";
                break;
        }

        // Only the two send items load tracks; any other item goes on to its own handler.
        if(mode!=null){
            new LoadTracksTask().execute(mode);
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Builds the list layout and caches pathLabel and listView; it must run before showRoots or
     * loadDirectory, since both touch pathLabel.
     */
    private View createExplorerView() {
        View mainView=getLayoutInflater(null).inflate(R.layout.fragment_explore, null, false);

        pathLabel=(TextView) mainView.findViewById(R.id.textPath);
        listView=(ListView) mainView.findViewById(R.id.listViewExplorer);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return mainView;
    }

    private List<String> supportedExtensions;
    /**
     * Holds the directory being listed; onItemClick and navigateUp replace it before each
     * loadDirectory call.
     */
    private File currentDir=new File("/");//defaults at platform root
    private String externalPath;
    private String[] sdCardPaths;

    private ListView listView;
    private TextView pathLabel;
    private ArrayList<FileEntry> entries;
    private ExplorerAdapter adapter;
    /**
     * Holds one name per navigation step, for example "Internal Storage" and then each
     * subdirectory entered; its size is how many Up presses lead back to the roots.
     */
    ArrayList<String> pathStack = new ArrayList<String>();
    /**
     * True while the root list, or the top level below Android M, is shown; loadDirectory adds an
     * Up row only when it is false.
     */
    private Boolean atRoot =true;

    // view created
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(!noPlaylist){//if playlist has been selected

            // On Android M and above, browsing starts at the storage roots, but only once
            // permission is held; otherwise onRequestPermissionsResult starts it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(hasStoragePermission()){
                    showRoots();
                }
            } else {

                // Below Android M the listing opens directly inside external storage, with every
                // path segment pushed so Up can walk back one segment at a time; for example,
                // "/storage/emulated/0" pushes "storage", "emulated" and "0".
                File defaultDir=Environment.getExternalStorageDirectory();

                atRoot =false;
                String[] dirs =defaultDir.getAbsolutePath().split("/");

                for(String dir:dirs){
                    if(!dir.equals("")){
                        pathStack.add(dir);
                    }
                }

                currentDir = new File(defaultDir.toString() + "");
                loadDirectory();
            }
        }
    }

    private void navigateUp(){
        // Pops the name of the directory being left; that name is also the tail of currentDir that
        // gets cut off below.
        String top=pathStack.remove(pathStack.size() - 1);

        if (pathStack.isEmpty()){
            atRoot =true;
            // On Android M and above, an empty stack means the user has left a storage root, so
            // the roots list is shown instead of a parent directory.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                showRoots();
                return;
            }
        }

        // Cuts currentDir at the last occurrence of the popped name; for example,
        // "/storage/emulated/0/Music" with "Music" becomes "/storage/emulated/0/", and below
        // Android M popping "storage" from "/storage" leaves "/".
        currentDir = new File(currentDir.toString().substring(0,currentDir.toString().lastIndexOf(top)));
        loadDirectory();
    }

    private void showRoots(){
        entries.clear();

        //hide path text
        pathLabel.setVisibility(View.GONE);

        // onItemClick recognises root rows by isRoot plus their label text, so these labels must
        // match the names compared there.
        FileEntry root=new FileEntry("Internal Storage",R.drawable.directory_icon);
        root.isRoot=true;

        entries.add(root);

        // Each extra root row is added only if sdCardPaths has a path at that index, which
        // onItemClick reads by the same index.
        int sdCardCount=(sdCardPaths!=null)?sdCardPaths.length:0;

        if(sdCardCount>0){
            FileEntry sdCard =new FileEntry("SD Card",R.drawable.directory_icon);
            sdCard.isRoot=true;
            entries.add(sdCard);
        }

        if (sdCardCount>1){
            FileEntry sdCard2 =new FileEntry("SD Card 2",R.drawable.directory_icon);
            sdCard2.isRoot=true;
            entries.add(sdCard2);
        }


        // Through the adapter override, this also resets all checkbox flags.
        adapter.notifyDataSetChanged();
    }

    private void requestStoragePermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both permissions are requested because hasStoragePermission requires both before the
            // explorer is shown.
            requestPermissions(new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, permissionRequestCode);
        }
    }

    private boolean hasStoragePermission(){
        int readPermission= android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission= android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return (readPermission== PackageManager.PERMISSION_GRANTED)&&(writePermission== PackageManager.PERMISSION_GRANTED);
    }

    private void loadDirectory() {

        // mkdirs is attempted first; for a directory that already exists it does nothing.
        File file = currentDir;
        try{
            file.mkdirs();
        }
        catch(SecurityException e){
            Log.e("F_PATH", "unable to write on the sd card ");
        }

        if(file.exists()) {

            // Accepts visible directories, plus visible files whose last three name characters
            // appear in supportedExtensions; the match is case-sensitive, and file names under
            // three characters are rejected.
            FilenameFilter filter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    boolean result = false;

                    File sel = new File(dir, filename);
                    int fileLength=filename.length();

                    if (sel.isHidden())
                    {
                        //Do not add to file list
                    }
                    else {
                        if (sel.isDirectory()) {
                            result=true;
                        } else if (sel.isFile() && fileLength >= 3) {

                            String ext = filename.substring(fileLength - 3, fileLength);
                            if (supportedExtensions.contains(ext)){
                                result=true;
                            }
                        }
                    }

                    return result;
                }
            };


            String [] fList = file.list(filter);

            // file.list returns null when the directory cannot be read; the fragment then steps
            // back up one level, which also pops the name just pushed by onItemClick.
            if (fList==null){//not enough permissions to read this folder
                Toast.makeText(getActivity(), "Access denied", Toast.LENGTH_LONG).show();
                navigateUp();
                return;
            }

            entries.clear();

            // Index i addresses the entry just appended, so the directory flag is set before the
            // list is sorted.
            for (int i = 0; i < fList.length; i++)
            {

                entries.add(new FileEntry(fList[i], R.drawable.file_icon));

                File sel = new File(currentDir, fList[i] );

                if (sel.isDirectory())
                {
                    entries.get(i).iconRes=R.drawable.directory_icon;
                    entries.get(i).isDirectory=true;
                    Log.d("DIRECTORY",entries.get(i).name);
                }
                else
                {
                    Log.d("FILE",entries.get(i).name);
                }



            }
            // FileEntry.compareTo puts directories first, then orders by lower-cased name.
            Collections.sort(entries);


            // The Up row is inserted after sorting, so it always sits at position 0.
            if (!atRoot)
            {
                FileEntry up= new FileEntry("Up", R.drawable.directory_up);
                up.isRoot=true;
                entries.add(0,up);
            }

        }
        else {Log.e("F_PATH","path does not exist"); }

        // Runs even when the path does not exist, which leaves the previous entries visible under
        // the new path label.
        adapter.notifyDataSetChanged();
        pathLabel.setVisibility(View.VISIBLE);
        pathLabel.setText(currentDir.toString());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        FileEntry entry=entries.get(position);

        if (entry.isRoot)
        {
            // The Up row is also flagged isRoot, so it is picked out by name before the storage
            // roots.
            if (entry.name.equalsIgnoreCase("up"))
            {
                navigateUp();
                return;
            }
            else if (entry.name.equalsIgnoreCase("internal storage"))
            {
               currentDir = new File(externalPath);
            }
            else if (entry.name.equalsIgnoreCase("sd card"))
            {
                // Reached only from the "SD Card" row, which showRoots adds only when sdCardPaths
                // has an entry.
                currentDir = new File(sdCardPaths[0]);
            }
            else if (entry.name.equalsIgnoreCase("sd card 2"))
            {
                currentDir = new File(sdCardPaths[1]);
            }
        }
        else
        {
            if (entry.isDirectory)
            {
                currentDir = new File(currentDir + "/" + entry.name);
            }
            else{
                // Tapping a file does nothing here; files are picked through their checkboxes.
                return;//file has been selected
            }
        }

        //if we get here, directory has been selected
        atRoot =false;
        // A root label is pushed as a single stack element, so one Up from a root's top level
        // empties the stack and returns to the roots.
        pathStack.add(entry.name);
        loadDirectory();
    }

    /**
     * Runs on a background thread between a modal progress dialog, opened in onPreExecute and
     * closed in onPostExecute.
     */
    private class LoadTracksTask extends AsyncTask<String, Void, Void>{
        /**
         * Set when any failing file ends in "wma", to choose the longer error message.
         */
        boolean wmaBroken=false;
        private ProgressDialog progressDialog;
        private String statusMessage="no message";
        /**
         * Newline-separated names of files whose Track could not be built; onPreExecute sets it to
         * empty first so the appends start from "".
         */
        private String errorList;

        @Override
        protected Void doInBackground(String... params) {
            /*
            Loads tracks from current directory to a list, triggering file reading and decoding.
            If any file is corrupted or unsupported, the function will catch the exception
            and inform user about broken files instead of crashing.
             */

            ArrayList<String> filenames=new ArrayList<>();//loaded filenames
            // LOAD_FILES takes only the checked rows; LOAD_FOLDER below takes every plain file
            // currently listed and ignores the checks.
            if (params[0]=="LOAD_FILES"){
                //files to load as specified by checkboxes
                Integer[] checkedFilesPositions=adapter.getCheckedPositions();

                for(int i=0;i<checkedFilesPositions.length;i++){
                    int position=checkedFilesPositions[i];
                    // getItem reads the adapter's list, which is the same entries list, so
                    // positions line up with checkedStates.
                    filenames.add(adapter.getItem(position).name);
                }

                statusMessage="Selected songs added to playlist";
            }
            else if(params[0]=="LOAD_FOLDER"){
                List<FileEntry> items=adapter.getItems();
                for(int i=0;i<items.size();i++){
                    FileEntry current=items.get(i);
                    // Skips directories and the root and Up rows.
                    if(!current.isDirectory&&!current.isRoot){
                        filenames.add(current.name);
                    }
                }
                statusMessage="Current folder added to playlist";
            }

            final FragmentActivity context=getActivity();
            ArrayList<Track> tracks = new ArrayList<>();
            for (int i=0;i<filenames.size();i++){
                try {
                    // Each file is read relative to currentDir; an exception skips only that file
                    // and records its name.
                    tracks.add(new Track(filenames.get(i), currentDir.toString(),context));
                } catch (Exception e){
                    Log.d("ggg",String.valueOf(e.getMessage()));
                    errorList+=filenames.get(i)+"\n";
                    // Takes the text after the last dot; for example, "intro.WMA" gives "WMA",
                    // which matches case-insensitively.
                    int dotPosition=filenames.get(i).lastIndexOf('.');
                    String extension=filenames.get(i).substring(dotPosition+1);
                    if(extension.equalsIgnoreCase("wma")){wmaBroken=true;}
                }
            }


            try {
                // Loads, extends and saves the playlist in one block; an exception at any step
                // replaces the success message but is otherwise ignored.
                Playlist playlist=Playlist.load(selectedPlaylist,getActivity().getApplicationContext());
                playlist.addTracks(tracks.toArray(new Track[tracks.size()]));

                if(restrictedMode){
                    playlist.truncate(3);
                }
                Playlist.initCount(getActivity().getApplicationContext());
                Playlist.save(getActivity().getApplicationContext(),playlist,false);
            } catch (Exception e) {
                statusMessage="Songs could not be added to playlist";
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            errorList="";
            // The dialog is indeterminate and not cancelable, so it blocks the UI until
            // onPostExecute dismisses it.
            progressDialog= ProgressDialog.show(getActivity(), null, "Adding songs...", true,false);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Clears all checkboxes after each load, whether it succeeded or not.
            adapter.resetChecks();

            progressDialog.dismiss();

            //show error list if needed
            if (!errorList.equals("")){
                AlertDialog.Builder errorDialog=new AlertDialog.Builder(getActivity());
                if (wmaBroken){
                    errorDialog.setMessage("Your \".wma\" files are broken or not supported by your device!" +
                            "\n\nFollowing files could not be read:\n"+errorList);
                }
                else {
                    errorDialog.setMessage("Following files could not be read:\n"+errorList);
                }
                errorDialog.setTitle("Error opening audio");
                errorDialog.setCancelable(true);
                errorDialog.create().show();
            }
            //show added message
            Toast.makeText(getActivity(), statusMessage, Toast.LENGTH_LONG).show();

            if(restrictedMode){
                final SharedPreferences preferences= getActivity().getPreferences(Context.MODE_PRIVATE);
                AlertDialog.Builder trimDialog=new AlertDialog.Builder(getActivity());
                trimDialog.setMessage("Remember, you can add up to 3 tracks to a playlist in demo version of the app! The rest will be automatically trimmed.");
                trimDialog.setTitle("Get Full Version");
                trimDialog.setCancelable(true);
                trimDialog.setPositiveButton("Ok",null);

                // Counter in the activity's private preferences: 1 (the default) shows the notice
                // and moves to 2; 2 shows it with a "Don't show again" button that sets 3; 3 skips
                // it.
                int dialogStatus=preferences.getInt("trim dialog status",1);
                switch (dialogStatus){
                    case 1:
                    preferences.edit().putInt("trim dialog status",2).apply();
                        break;
                    case 2:
                        trimDialog.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                preferences.edit().putInt("trim dialog status",3).apply();
                            }
                        });break;
                    // Returns before showing the dialog once the user has opted out.
                    case 3:return;
                }

                trimDialog.create().show();

            }
        }
    }

    /**
     * One row in the explorer list: a file, a directory, a storage root or the Up row, where roots
     * and Up share the isRoot flag.
     */
    private class FileEntry implements Comparable
    {
        public String name;
        public int iconRes;
        public boolean isDirectory;
        public boolean isRoot;

        public FileEntry (String name, Integer iconRes){
            this.name=name;
            this.iconRes=iconRes;
            this.isDirectory=false;
            isRoot=false;
        }
        @Override
        public int compareTo(Object o) {
            FileEntry other=(FileEntry)o;

            if (this.isDirectory&&!other.isDirectory){
                return -1;
            }
            else if (!this.isDirectory&&other.isDirectory){
                return 1;
            }

            return this.name.toLowerCase().compareTo(other.name.toLowerCase());
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
