/*
 * Lets the user browse folders and pick a text file, then returns that file's absolute path to the
 * calling activity under the "lyrics passed explore" extra. listDirectory rebuilds the shared
 * entries list from currentDir, keeping visible folders and files whose names end in "txt", and
 * notifies the row adapter. onItemClick and navigateUp change currentDir and pathStack, then call
 * listDirectory again. pathStack holds one name per folder level below "/", so it must stay in
 * step with currentDir, and atRoot is true when it is empty, which leaves out the Up row.
 * onPostCreate moves the starting folder from "/" to the external storage directory.
 */
package com.syntax.apps.backingtrackstudiofree.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

public class ExploreLyrics extends android.support.v7.app.AppCompatActivity implements AdapterView.OnItemClickListener{

    /**
     * Three-character suffixes compared against the end of each file name by the listing filter;
     * set once in onCreate.
     */
    private List<String> allowedExtensions;
    private ArrayList<ExplorerEntry> entries;
    private ExplorerRowAdapter adapter;
    /**
     * One entry per path segment of currentDir; navigateUp pops the last entry and cuts that name
     * off currentDir, so pushes and pops must match the folders entered and left.
     */
    ArrayList<String> pathStack = new ArrayList<>();
    private TextView pathView;

    private String selectedName;

    private Boolean atRoot = true;
    private File currentDir = new File("/");

    private boolean storageChecked = false;

    /**
     * Holds the same list object as the activity's entries field, so clearing and refilling that
     * list and then calling notifyDataSetChanged is enough to refresh the rows.
     */
    private class ExplorerRowAdapter extends ArrayAdapter<ExplorerEntry> {
        private List<ExplorerEntry> entries;
        private LayoutInflater inflater;
        private int rowLayoutRes;
        private ExplorerRowAdapter(Context context, int rowLayoutRes, List<ExplorerEntry> entries){
            super(context, rowLayoutRes, entries);
            this.entries = entries;
            this.rowLayoutRes = rowLayoutRes;
            // The context must be an Activity, because the inflater is taken from it by a cast.
            inflater = ((Activity) context).getLayoutInflater();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View row = inflater.inflate(rowLayoutRes,null);
            ExplorerEntry entry = entries.get(position);

            ((ImageView) row.findViewById(R.id.row_icon)).setImageResource(entry.iconResId);


            ((TextView) row.findViewById(R.id.row_text)).setText(entry.name);

            return row;
        }
    }


    private class ExplorerEntry implements Comparable{
        public String name;
        public int iconResId;
        public boolean isDirectory;
        public ExplorerEntry(String name,Integer resId){
            this.name = name;
            this.iconResId = resId;
            this.isDirectory = false;
        }

        @Override
        public int compareTo(Object o){
            ExplorerEntry other = (ExplorerEntry)o;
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
            // Creates currentDir if it is missing, so a path that can be made is listed as an
            // empty folder; a SecurityException is only logged and the listing still goes ahead.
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
                        // Only the last three characters are compared, and the comparison is
                        // case-sensitive: "verse.txt" gives "txt" and is shown, while "VERSE.TXT"
                        // is hidden.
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
                // A null listing means the folder could not be read, so the browser steps back to
                // the parent, if there is one.
                Toast.makeText(this,"Access denied",Toast.LENGTH_LONG).show();
                // navigateUp calls listDirectory again, so a chain of unreadable parents keeps
                // stepping up until one can be read or the stack is empty.
                if(!pathStack.isEmpty()) navigateUp();
                return;
            }


            // Clearing only after a successful read leaves the previous rows in place when the
            // folder is denied.
            entries.clear();

            String name;
            File tempFile;
            for(int i=0;i<fList.length;i++){
                name = fList[i];

                entries.add(new ExplorerEntry(name,R.drawable.text_icon));

                tempFile = new File(currentDir,name);

                if(tempFile.isDirectory()){
                    // The list was cleared before the loop and one entry is appended per pass, so
                    // index i is always the entry just added.
                    entries.get(i).iconResId = R.drawable.directory_icon;
                    entries.get(i).isDirectory = true;
                    Log.d("DIRECTORY",entries.get(i).name);
                } else {
                    Log.d("FILE",entries.get(i).name);
                }
            }

            // Sorting happens before the Up row is inserted, which keeps Up at index 0 above every
            // folder.
            Collections.sort(entries);

            // add the parent directory item
            if(!this.atRoot){
                ExplorerEntry up = new ExplorerEntry("Up",R.drawable.directory_up);
                up.isDirectory = true;
                entries.add(0, up);
            }


        } else {
            Log.e("F_PATH","path does not exist");
        }

        // update display
        adapter.notifyDataSetChanged();
        pathView.setText(currentDir.toString());
    }

    // go back to the parent of the current directory
    private void navigateUp(){
        // Example: currentDir "/storage/emulated/0/Lyrics" with "Lyrics" on top of the stack gives
        // the substring before the last "Lyrics", which is "/storage/emulated/0/".
        String name = pathStack.remove(pathStack.size()-1);
        currentDir = new File(currentDir.toString().substring(0,currentDir.toString().lastIndexOf(name)));
        if(pathStack.isEmpty()){

            atRoot = true;
        }

        listDirectory();

    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // set allowed file types
        allowedExtensions = Arrays.asList("txt");

        setContentView(R.layout.fragment_explore);

        // set up view elements
        pathView = (TextView)findViewById(R.id.textPath);


        // The list must exist before the adapter is built, because the adapter keeps this same
        // list object.
        entries = new ArrayList<>();

        // manually add data to populate, will be discarded
        entries.add(new ExplorerEntry("item empty",R.drawable.text_icon));

        adapter = new ExplorerRowAdapter(this,R.layout.explorer_lyrics_row,entries);

        ListView dirList = (ListView) findViewById(R.id.listViewExplorer);
        dirList.setAdapter(adapter);
        dirList.setOnItemClickListener(this);
        // This first listing is of "/", since currentDir starts there; onPostCreate then switches
        // to external storage.
        listDirectory();

    }

    @Override
    public void onItemClick(AdapterView<?> parent,View view,int position,long id){

        // take action depending on entry type

        // get name of selected item from entries
        selectedName = entries.get(position).name;


        // For the Up row this names a file "Up" inside currentDir; that path normally does not
        // exist, which is what the Up branch below checks.
        File f = new File(currentDir + "/" + selectedName);
        // The directory test runs first, so a real folder named "Up" is entered rather than
        // treated as the Up row.
        if(f.isDirectory()){
            // move into child folder
            this.atRoot = false;
            pathStack.add(selectedName);
            currentDir = new File(f+"");
            listDirectory();
        } else if(selectedName.equalsIgnoreCase("up") && !f.exists()){
            // move up one directory
            navigateUp();
        } else {
            // found a file (txt), return its path to the calling activity
            Intent result = new Intent();
            // The caller reads the chosen path under this exact key.
            result.putExtra("lyrics passed explore", f.getAbsolutePath());
            setResult(RESULT_OK,result);
            finish();
            return;
        }

    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
        if(!storageChecked){

            // Example: "/storage/emulated/0" splits into "", "storage", "emulated" and "0". The
            // empty part from the leading slash is skipped, so three presses of Up lead back to
            // "/" and set atRoot.
            File storageDir = Environment.getExternalStorageDirectory();

            // move to root on SD card instead of phone
            atRoot = false;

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


}
