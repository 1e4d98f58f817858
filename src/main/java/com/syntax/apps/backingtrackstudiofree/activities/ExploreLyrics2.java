/*
 * Lets the user browse storage and pick a text file, then returns its path to the caller under the
 * "lyrics passed explore" extra. On API 23 and later it first asks for read and write storage
 * permission and shows an empty frame until the answer arrives. Once permission is granted, it
 * lists the storage roots built by showStorageRoots: internal storage plus any removable card
 * found in onCreate. Below API 23 it opens the external storage directory straight away. Browsing
 * works as a stack: onItemClick pushes each entered name onto pathStack and calls listDirectory
 * for currentDir. navigateUp pops a name and cuts it off currentDir, and on API 23 and later it
 * returns to the roots list when the stack empties.
 */
package com.syntax.apps.backingtrackstudiofree.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syntax.apps.backingtrackstudiofree.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ExploreLyrics2 extends android.support.v7.app.AppCompatActivity implements AdapterView.OnItemClickListener{

    private List<String> allowedExtensions;
    private ArrayList<StorageExplorerEntry> entries;
    private StorageExplorerRowAdapter adapter;
    ArrayList<String> pathStack = new ArrayList<>();
    private TextView pathView;
    private ListView listView;
    /**
     * Absolute path that the "Internal Storage" row opens.
     */
    private String externalRoot;
    /**
     * Stays null when onCreate finds no removable volume; showStorageRoots offers one SD row per
     * element, up to two.
     */
    private String[] sdCardRoots;


    private Boolean atRoot = true;
    private File currentDir = new File("/");
    /**
     * Must match the code checked in onRequestPermissionsResult.
     */
    private final int storageRequestCode =5;

    private class StorageExplorerRowAdapter extends ArrayAdapter<StorageExplorerEntry> {
        private List<StorageExplorerEntry> entries;
        private LayoutInflater inflater;
        private int rowLayoutRes;

        private StorageExplorerRowAdapter(Context context, int rowLayoutRes, List<StorageExplorerEntry> entries){
            super(context, rowLayoutRes, entries);
            this.entries = entries;
            this.rowLayoutRes = rowLayoutRes;
            inflater = ((Activity) context).getLayoutInflater();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View row = inflater.inflate(rowLayoutRes,null);
            StorageExplorerEntry entry = entries.get(position);

            ((ImageView) row.findViewById(R.id.row_icon)).setImageResource(entry.iconResId);


            ((TextView) row.findViewById(R.id.row_text)).setText(entry.name);

            return row;
        }
    }


    private class StorageExplorerEntry implements Comparable{
        public String name;
        public int iconResId;
        public boolean isDirectory;
        /**
         * Marks rows not backed by a folder in currentDir, namely Up and the storage roots;
         * onItemClick handles these by their name.
         */
        public boolean isSpecial;

        public StorageExplorerEntry(String name,Integer resId){
            this.name = name;
            this.iconResId = resId;
            this.isDirectory = false;
            this.isSpecial = false;
        }

        @Override
        public int compareTo(Object o){
            StorageExplorerEntry other = (StorageExplorerEntry)o;
            int result = 0;
            if(this.isDirectory && !other.isDirectory){
                result = -1;
            } else if (!this.isDirectory && other.isDirectory) {
                result = 1;
            } else {
                result = this.name.toLowerCase().compareTo(other.name.toLowerCase());
            }
            return result;
        }

        @Override
        public String toString(){
            return this.name;
        }


    }


    // fill the entry list, and update path string according to current file
    private void listDirectory(){
        try {
            // Creates currentDir if it is missing; a SecurityException is only logged and the
            // listing continues.
            currentDir.mkdirs();
        } catch (SecurityException e){
            Log.e("F_PATH", "unable to write on the sd card ");
        }

        if(currentDir.exists()){

            // create filter for files
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File f = new File(dir,filename);
                    boolean showFile;
                    int index = filename.length();


                    if(f.isHidden()){
                        showFile = false;
                    } else if(f.isDirectory()){
                        showFile = true;
                    } else if(f.isFile()){
                        // Only the last three characters are checked, case-sensitively:
                        // "chorus.txt" is listed, while "chorus.TXT" is not.
                        showFile = index >= 3 && allowedExtensions.contains(filename.substring(index-3,index));
                    } else {
                        showFile = false;
                    }

                    return showFile;
                }
            };

            // create file listing
            String[] fList = currentDir.list(filter);

            // show error if we can't read the folder
            if(fList == null){
                // An unreadable folder steps back one level, if there is one.
                Toast.makeText(this,"Access denied",Toast.LENGTH_LONG).show();
                // navigateUp lists the parent, which may step up again if it is unreadable too. On
                // API 23 and later it may show the roots instead once the stack empties.
                if(!pathStack.isEmpty()) navigateUp();
                return;
            }


            // Cleared only after a successful read, so a denied folder leaves the previous rows
            // showing.
            entries.clear();

            String name;
            File tempFile;
            for(int i=0;i<fList.length;i++){
                name = fList[i];

                entries.add(new StorageExplorerEntry(name,R.drawable.text_icon));

                tempFile = new File(currentDir,name);

                if(tempFile.isDirectory()){
                    // The list was emptied before the loop and gains one entry per pass, so get(i)
                    // is the entry just added.
                    entries.get(i).iconResId = R.drawable.directory_icon;
                    entries.get(i).isDirectory = true;
                    Log.d("DIRECTORY",entries.get(i).name);
                } else {
                    Log.d("FILE",entries.get(i).name);
                }
            }

            // The Up row is added after sorting so that it stays first.
            Collections.sort(entries);

            // add "up" option
            if(!this.atRoot){
                StorageExplorerEntry up = new StorageExplorerEntry("Up",R.drawable.directory_up);
                // Marked special rather than as a directory, so onItemClick calls navigateUp
                // instead of opening a folder named "Up".
                up.isSpecial = true;
                entries.add(0, up);
            }


        } else {
            Log.e("F_PATH","path does not exist");
        }

        // update display
        adapter.notifyDataSetChanged();
        // showStorageRoots hides the path line, so it has to be shown again whenever a real folder
        // is listed.
        pathView.setVisibility(View.VISIBLE);
        pathView.setText(currentDir.toString());
    }

    // go back to the parent of the current directory
    private void navigateUp(){
        // Example on API 23 and later: the stack holds "Internal Storage" and "Lyrics" and
        // currentDir is externalRoot plus "/Lyrics". Popping "Lyrics" lists externalRoot; popping
        // "Internal Storage" empties the stack and shows the roots, leaving currentDir unchanged.
        String name = pathStack.remove(pathStack.size()-1);

        if(pathStack.isEmpty()){
            atRoot = true;

            // for api >= 23, show list of storage devices
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                showStorageRoots();
                return;
            }
        }
        // The text before the last occurrence of the popped name is the parent path, with its
        // trailing slash.
        currentDir = new File(currentDir.toString().substring(0,currentDir.toString().lastIndexOf(name)));

        listDirectory();

    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // set allowed file types
        allowedExtensions = Arrays.asList("txt");


        // Read here, before any permission check, because only the path string is needed.
        externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

        String externalSdCard = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Returns one app cache directory per storage volume; the first removable one found is
            // taken as the SD card.
            File[] externalDirs = ContextCompat.getExternalCacheDirs(this);
            for(File dir:externalDirs){
                // check if this is a built in storage or external sd; an unmounted one is null
                if(dir != null && Environment.isExternalStorageRemovable(dir)){
                    String fullName = dir.getPath();
                    // The root is the part before "/Android", so
                    // "/storage/card/Android/data/app/cache" gives "/storage/card".
                    String parts[] = fullName.split("/Android");
                    externalSdCard = parts[0];
                    break;
                }

            }
        }

        // An empty string means no removable volume was found, and sdCardRoots is left null.
        if(!externalSdCard.equals("")){
            sdCardRoots = new String[] {externalSdCard};
        }


        // The adapter shares this list, so later calls only refill it and notify.
        entries = new ArrayList<>();

        adapter = new StorageExplorerRowAdapter(this,R.layout.explorer_lyrics_row,entries);


        // inflate view
        if(hasStoragePermission()){
            setContentView(createContentView());
        } else {
            // The id lets onRequestPermissionsResult find this frame later and swap in the browser
            // or the denial view.
            FrameLayout root = new FrameLayout(this);
            root.setId(R.id.explore_lyrics_root_container);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            root.setLayoutParams(params);

            requestStoragePermission();
            setContentView(root);
        }


    }

    /**
     * Sets pathView and listView, so it must run before listDirectory or showStorageRoots touches
     * them.
     */
    private View createContentView(){
        View result = getLayoutInflater().inflate(R.layout.fragment_explore,null,false);
        pathView = (TextView)result.findViewById(R.id.textPath);

        listView = (ListView)result.findViewById(R.id.listViewExplorer);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);


        return result;
    }

    /**
     * Replaces the rows with storage roots without changing currentDir; the labels used here must
     * match the names onItemClick compares against.
     */
    private void showStorageRoots(){
        entries.clear();

        // hide path
        pathView.setVisibility(View.GONE);


        StorageExplorerEntry element = new StorageExplorerEntry("Internal Storage",
                R.drawable.directory_icon);
        element.isSpecial = true;
        entries.add(element);

        int sdEntries = 0;
        // Guards against sdCardRoots being null when no card was detected.
        if(sdCardRoots != null){
            sdEntries = sdCardRoots.length;
        }

        if(sdEntries >0){
            element = new StorageExplorerEntry("SD Card",R.drawable.directory_icon);
            element.isSpecial = true;
            entries.add(element);
        }

        if(sdEntries > 1){
            element = new StorageExplorerEntry("SD Card 2",R.drawable.directory_icon);
            element.isSpecial = true;
            entries.add(element);
        }

        // refresh display
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent,View view,int position,long id){

        StorageExplorerEntry clicked = entries.get(position);

        // take action depending on entry type

        if(clicked.isSpecial){

            // Special rows are told apart only by their label, ignoring case, so renaming a label
            // in showStorageRoots needs the matching change here.
            if(clicked.name.equalsIgnoreCase("up")){
                navigateUp();
                return;
            } else if(clicked.name.equalsIgnoreCase("internal storage")){
                currentDir = new File(externalRoot);
            } else if(clicked.name.equalsIgnoreCase("sd card")){
                currentDir = new File(sdCardRoots[0]);
            } else if(clicked.name.equalsIgnoreCase("sd card 2")){
                currentDir= new File(sdCardRoots[1]);
            }
        } else {

            // normal directory, or file
            if(clicked.isDirectory){
                currentDir = new File(currentDir + "/" + clicked.name);
            } else {
                // file return to calling activity
                Intent result = new Intent();
                // Built from currentDir plus the name rather than from an absolute path, so it
                // keeps whatever form currentDir has.
                result.putExtra("lyrics passed explore",currentDir + "/" + clicked.name);
                setResult(RESULT_OK,result);
                finish();
                return;
            }

        }


        // a directory or storage root was entered
        atRoot = false;
        // Storage root labels are pushed too, so that popping them in navigateUp returns to the
        // roots list.
        pathStack.add(clicked.name);
        listDirectory();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);


        // Without permission nothing is listed here; onRequestPermissionsResult shows the roots
        // once access is granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // for android M, only browse once permissions are granted

            if(hasStoragePermission()){
                // start file browsing here
                showStorageRoots();
            }



        } else {
            // for < API 23, built in permission set is granted by default
            File storageDir = Environment.getExternalStorageDirectory();

            // move to root on SD card instead of phone
            atRoot = false;

            // Seeds the stack with each path segment, skipping the empty part before the leading
            // slash, so that Up can walk back toward "/".
            String fullName = storageDir.getAbsolutePath();
            String parts[] = fullName.split("/");
            for(String part : parts){
                if(!part.equals("")){
                    pathStack.add(part);
                }
            }

            currentDir = new File(storageDir + "");
            listDirectory();
        }

    }

    private void requestStoragePermission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Read is listed first, so its answer is grantResults[0] in the callback.
            requestPermissions(new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
        }
    }

    private boolean hasStoragePermission(){
        int readPermission = ContextCompat.checkSelfPermission(this,android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The browser opens only when both read and write have been granted.
        return (readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (requestCode == storageRequestCode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // This frame exists only when onCreate took the no-permission branch, which is also
            // the only path that sends the request.
            FrameLayout root = (FrameLayout)findViewById(R.id.explore_lyrics_root_container);
            root.removeAllViews();
            root.addView(createContentView());

            showStorageRoots();

        } else {
            // permission denied
            View result = getLayoutInflater().inflate(R.layout.no_permission_layout,null,false);
            // Tapping the denial view asks again, and the answer comes back through this same
            // callback.
            result.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    requestStoragePermission();
                }
            });

            FrameLayout root = (FrameLayout)findViewById(R.id.explore_lyrics_root_container);
            root.removeAllViews();
            root.addView(result);
        }
    }


}
