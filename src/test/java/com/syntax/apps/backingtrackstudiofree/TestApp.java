package com.syntax.apps.backingtrackstudiofree;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.syntax.apps.backingtrackstudiofree.activities.MainActivity;
import com.syntax.apps.backingtrackstudiofree.models.Playlist;
import com.syntax.apps.backingtrackstudiofree.models.Track;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import device.WavDecoder;

/** Test helper: starts the app as a user would and prepares its storage. */
final class TestApp {

    static final int PLAY = 0, EXPLORE = 1, PLAYLISTS = 2, HELP = 3;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the screens' own threads (tickers, scrollers) run for a while, running at once what they
     * hand to the main thread, as the device does.
     */
    static void pump(int millis) throws InterruptedException {
        for (int waited = 0; waited < millis; waited += 20) {
            Thread.sleep(20);
            idle();
        }
    }

    static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Answers the activity's last permission request as the system's dialog does. */
    static void answerPermissions(Activity activity, boolean grant) {
        if (grant) grantStorage();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, answer);
        idle();
    }

    /** Launches MainActivity with the device's decoder stand-in and storage access. */
    static MainActivity start() {
        WavDecoder.install();
        grantStorage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Chooses a section in the drawer. */
    static void open(MainActivity activity, int section) {
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        drawer.performItemClick(drawer.getChildAt(section), section, section);
        idle();
    }

    /** A WAV file whose header tells the given length; its samples are left out. */
    static File wav(File dir, String name, int seconds) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        int byteRate = 8000, dataSize = seconds * byteRate;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + dataSize));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(byteRate));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 8));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataSize));
        }
        return file;
    }

    /** Tracks read from new WAV files of the given lengths, named A.wav, B.wav, ... */
    static Track[] tracks(File dir, int... seconds) throws Exception {
        Track[] tracks = new Track[seconds.length];
        for (int i = 0; i < seconds.length; i++) {
            String name = (char) ('A' + i) + ".wav";
            wav(dir, name, seconds[i]);
            tracks[i] = new Track(name, dir.getPath(), app());
        }
        return tracks;
    }

    /** Saves a new playlist holding the tracks and chooses it, as the Playlists screen does. */
    static Playlist choose(String name, Track... tracks) throws Exception {
        Playlist playlist = new Playlist(name, new ArrayList<>(Arrays.asList(tracks)));
        Playlist.initCount(app());
        Playlist.save(app(), playlist, true);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("currently selected playlist", name).commit();
        return playlist;
    }
}
