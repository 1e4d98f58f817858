/*
 * Robolectric tests of MainActivity's frame: switching sections through the drawer, the drawer
 * opening itself until the user has opened it, the rating prompt and its two answers, the
 * first-launch clearing of stored playlists, and reading an old serialized TrackList as a
 * Playlist. Default SharedPreferences and ShadowDialog carry state between launches within a test,
 * so launchInstalledDaysAgo writes the run count and resets the dialogs before each build. settle
 * and press idle the main looper after acting, so queued work has run before the asserts.
 */
package com.syntax.apps.backingtrackstudiofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syntax.apps.backingtrackstudiofree.activities.MainActivity;
import com.syntax.apps.backingtrackstudiofree.fragments.ExploreFragment;
import com.syntax.apps.backingtrackstudiofree.fragments.HelpFragment;
import com.syntax.apps.backingtrackstudiofree.fragments.PlayFragment;
import com.syntax.apps.backingtrackstudiofree.fragments.PlaylistsFragment;
import com.syntax.apps.backingtrackstudiofree.models.Playlist;
import com.syntax.apps.backingtrackstudiofree.models.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppFrameTest {

    /**
     * Milliseconds per day as a long, so days * DAY in the backdating is long arithmetic: 5 days
     * is 432,000,000 ms.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** Lets the drawer's slide finish: it moves as the screen is drawn. */
    private static void settle(MainActivity activity) {
        // A second of looper time runs the work that openDrawer or closeDrawer posted, delayed
        // tasks included, before a frame is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        TestApp.idle();
    }

    private static DrawerLayout drawer(MainActivity activity) {
        return (DrawerLayout) activity.findViewById(R.id.drawer_layout);
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TestApp.app());
    }

    @Test
    public void eachSectionShowsItsScreenAndTitle() {
        MainActivity activity = TestApp.start();
        String[] titles = {"Play", "Explore", "Playlists", "Help"};
        Class<?>[] screens = {PlayFragment.class, ExploreFragment.class, PlaylistsFragment.class, HelpFragment.class};
        // Each index is both the drawer row and the index into titles and screens; the order 3, 1,
        // 2, 0 changes section at every step and ends on Play.
        for (int section : new int[]{3, 1, 2, 0}) {
            // Opening the drawer first lets the check below show that choosing a section closes
            // it.
            drawer(activity).openDrawer(GravityCompat.START);
            settle(activity);
            TestApp.open(activity, section);
            settle(activity);
            assertFalse(drawer(activity).isDrawerOpen(GravityCompat.START));
            assertEquals(screens[section], screen(activity).getClass());
            assertEquals(titles[section], activity.getSupportActionBar().getTitle().toString());
        }
        TestApp.open(activity, TestApp.HELP);
        ViewGroup help = (ViewGroup) activity.findViewById(R.id.container);
        // The help text is reached as the first child of the container's first child, so this
        // check depends on that nesting.
        assertTrue(((TextView) ((ViewGroup) help.getChildAt(0)).getChildAt(0)).getText().toString().startsWith("Playlists:"));
    }

    @Test
    public void theChosenSectionSurvivesRecreation() {
        TestApp.start();
        // Built through a controller, unlike TestApp.start's activity, so it can be recreated;
        // get() returns the new instance afterwards.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.open(controller.get(), TestApp.PLAYLISTS);
        controller.recreate();
        TestApp.idle();
        assertEquals(PlaylistsFragment.class, screen(controller.get()).getClass());
        assertFalse(drawer(controller.get()).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void theDrawerOpensByItselfUntilTheUserOpensIt() {
        MainActivity first = TestApp.start();
        // Both the first and the second launch open the drawer, so this is not limited to the
        // first launch.
        assertTrue(drawer(first).isDrawerOpen(GravityCompat.START));
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(drawer(second).isDrawerOpen(GravityCompat.START));

        // A close and then an open by the test must leave navigation_drawer_learned stored as
        // true, and the third launch reads it and stays closed.
        drawer(second).closeDrawer(GravityCompat.START);
        settle(second);
        drawer(second).openDrawer(GravityCompat.START);
        settle(second);
        assertTrue(prefs().getBoolean("navigation_drawer_learned", false));
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(drawer(third).isDrawerOpen(GravityCompat.START));
    }

    private static ActivityController<MainActivity> launchInstalledDaysAgo(int days, int runs) {
        // Backdates the install time through the shadow package info: days 5 gives now minus
        // 432,000,000 ms.
        shadowOf(TestApp.app().getPackageManager()).getInternalMutablePackageInfo(TestApp.app().getPackageName())
                .firstInstallTime = System.currentTimeMillis() - days * DAY;
        prefs().edit().putInt("run count", runs).commit();
        // Cleared so getLatestDialog returns only a dialog shown by this launch, not one left from
        // an earlier launch in the test.
        ShadowDialog.reset();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.idle();
        return activity;
    }

    @Test
    public void theRatingPromptWaitsForFourDaysAndTenLaunches() {
        TestApp.start();
        // 3 days with 10 runs: no prompt, and the count rises to 11, one per launch.
        launchInstalledDaysAgo(3, 10);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(11, prefs().getInt("run count", 0));

        // 5 days with 9 stored runs: still no prompt, though the count reaches 10 during this
        // launch.
        launchInstalledDaysAgo(5, 9);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(10, prefs().getInt("run count", 0));

        // 5 days with 12 runs prompts, and the count stays at 12 instead of rising as on the quiet
        // launches.
        launchInstalledDaysAgo(5, 12);
        AlertDialog like = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Dear User", shadowOf(like).getTitle().toString());
        assertEquals(12, prefs().getInt("run count", 0));

        // The same 5 days and 10 runs that prompt in a fresh test stay quiet here, after the
        // prompt has been shown once.
        launchInstalledDaysAgo(5, 10);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void yesAsksForARatingOfTheInstalledApp() {
        TestApp.start();
        MainActivity activity = launchInstalledDaysAgo(5, 10).get();
        // Yes on the first dialog leads to Please Rate, whose yes opens the store page for this
        // package and closes the dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please Rate", shadowOf(rate).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.syntax.apps.backingtrackstudiofree", store.getDataString());
        assertFalse(rate.isShowing());
    }

    @Test
    public void noOffersToSendAnEmail() {
        TestApp.start();
        ActivityController<MainActivity> main = launchInstalledDaysAgo(5, 10);
        // A turn of the device rebuilds the dialog, which still answers.
        main.recreate();
        TestApp.idle();
        MainActivity activity = main.get();
        // press acts on the dialog as rebuilt for the recreated activity; No leads to Feedback,
        // whose yes starts a chooser around a message/rfc822 intent.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Feedback", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
    }

    /**
     * Idles after the click, so dismissals, new dialogs and started activities have all happened
     * before the caller asserts.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestApp.idle();
    }

    @Test
    public void demoEditionClearsStoredPlaylistsOnlyOnce() throws Exception {
        // Stored before the first launch, which deletes the file and leaves the selection
        // preference at its no-playlist text.
        TestApp.choose("Before");
        TestApp.start();
        assertFalse(Arrays.asList(TestApp.app().fileList()).contains("Before"));
        Playlist.initCount(TestApp.app());
        assertTrue(Playlist.loadAll(TestApp.app()).isEmpty());
        assertEquals("no playlist selected", prefs().getString("currently selected playlist", null));

        // A playlist stored after that first launch survives the next launch, so the clearing
        // happens once.
        TestApp.choose("After");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, Playlist.loadAll(TestApp.app()).size());
        assertEquals("After", prefs().getString("currently selected playlist", null));
    }

    @Test
    public void anOldSavedTrackListLoadsAsAPlaylist() throws Exception {
        ArrayList<TrackListItem> songs = new ArrayList<>();
        // Duration and its text are set separately: 65,000 ms is 1:05 and 200,000 ms is 3:20.
        songs.add(item("B.wav", "Bass line", 65000, "01:05"));
        songs.add(item("A.wav", "All of me", 200000, "03:20"));
        TrackList old = new TrackList();
        set(old, "name", "Old");
        set(old, "songs", songs);
        // Written to the private file (mode 0) named Old, the name Playlist.load is given below.
        try (ObjectOutputStream out = new ObjectOutputStream(TestApp.app().openFileOutput("Old", 0))) {
            out.writeObject(old);
        }

        Playlist playlist = Playlist.load("Old", TestApp.app());

        assertEquals("Old", playlist.getName());
        Track[] tracks = playlist.toArray();
        assertEquals(2, tracks.length);
        // Stored order is kept: B.wav comes first and is not sorted by name.
        assertEquals("Bass line", tracks[0].getTitle());
        // The path joins folder and file name: /music plus B.wav gives /music/B.wav.
        assertEquals("/music/B.wav", tracks[0].getPath());
        assertEquals(65000, tracks[0].getDuration());
        assertEquals("03:20", tracks[1].getDurationText());
    }

    private static TrackListItem item(String fileName, String title, int duration, String durationText) throws Exception {
        // Every item gets folder /music, and artworkPath stays null.
        TrackListItem item = new TrackListItem();
        set(item, "fileName", fileName);
        set(item, "folder", "/music");
        set(item, "title", title);
        set(item, "duration", duration);
        set(item, "durationText", durationText);
        return item;
    }

    /** An old saved TrackList was written by an earlier version; here its fields are set directly. */
    private static void set(Object target, String field, Object value) throws Exception {
        // getDeclaredField sees only the fields declared on the object's own class, and
        // setAccessible lets the private ones be written.
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
