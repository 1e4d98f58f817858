/*
 * Drives PlaybackService under Robolectric the way Android would: it sends start commands carrying
 * intents, then reads the big content view of the posted notification to check the title, the
 * elapsed and total times, the play/pause icon and which buttons have click handlers. setUp
 * launches MainActivity, saves a "Rock" playlist of track A (10 s) and track B (30 s), and creates
 * the service with a listener that logs into reports. From the second command on, command waits in
 * afterRefresh for a report from the service's thread, and elapse waits the same way before moving
 * the main-looper clock. The last test covers the TapMarker overlay service.
 */
package com.syntax.apps.backingtrackstudiofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syntax.apps.backingtrackstudiofree.activities.MainActivity;
import com.syntax.apps.backingtrackstudiofree.models.Playlist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * NATIVE graphics mode makes view.draw produce real pixels, which pixel() needs for the tap marker
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesTest {

    private MainActivity main;
    private Playlist playlist;
    private ServiceController<PlaybackService> controller;
    /**
     * The tests read the notification posted under id 0 through this manager's shadow.
     */
    private final NotificationManager notifications =
            (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Listener callbacks arrive from the service's own thread while the test thread polls size(),
     * so the list must tolerate adds and reads from different threads.
     */
    private final List<String> reports = new CopyOnWriteArrayList<>();
    /**
     * Counts the start commands sent; 0 means none, and both command and tearDown check that.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        main = TestApp.start();
        // TestApp.tracks writes A.wav and B.wav with headers for 10 and 30 seconds, so every track
        // title and duration asserted below comes from here.
        playlist = TestApp.choose("Rock", TestApp.tracks(new File(Environment.getExternalStorageDirectory(), "Tracks"), 10, 30));
        // The listener is attached through the binder before any command, so even the first
        // progress report lands in reports.
        controller = Robolectric.buildService(PlaybackService.class).create();
        ((PlaybackService.PlaybackBinder) controller.get().onBind(new Intent())).getService().addListener(
                new PlaybackService.PlaybackListener() {
                    public void onTrackFinished() { reports.add("finished"); }
                    public void onProgress(int pos) { reports.add("progress"); }
                });
    }

    /** Closes the player, whose thread would otherwise outlive the test. */
    @After
    public void tearDown() {
        // Only sends close when a command was sent; ++startId continues the numbering from the
        // last command.
        if (startId > 0) controller.withIntent(new Intent("close_action")).startCommand(0, ++startId);
    }

    private void send(String action) throws InterruptedException {
        Intent intent = new Intent(main, PlaybackService.class).setAction(action);
        // Only the start action carries the playlist and index 0, so playback always begins at
        // track A.
        if (action.equals("start_service_action")) {
            intent.putExtra("playlistKey", playlist).putExtra("activeSongIndex", 0);
        }
        command(intent);
    }

    /** Android hands the intent to the service. */
    private void command(Intent intent) throws InterruptedException {
        // The first command has no earlier refresh to wait for; each later one waits for a report
        // so the command lands just after a refresh.
        if (startId > 0) afterRefresh();
        controller.withIntent(intent).startCommand(0, ++startId);
        // Runs whatever the command posted to the main looper before the test reads the
        // notification.
        TestApp.idle();
    }

    /**
     * Waits until the service's own thread has refreshed the notification, so that it keeps still
     * for about a second while the test acts.
     */
    private void afterRefresh() throws InterruptedException {
        int seen = reports.size();
        // Polls every 10 ms for at most 300 rounds, about 3 s, and returns without failing if no
        // report arrives.
        for (int i = 0; i < 300 && reports.size() == seen; i++) Thread.sleep(10);
    }

    private void elapse(int seconds) throws InterruptedException {
        afterRefresh();
        // Moves Robolectric's main-looper clock forward by the given seconds and runs the delayed
        // tasks that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private View notification() {
        Notification posted = shadowOf(notifications).getNotification(0);
        // Inflates the RemoteViews into a throwaway FrameLayout so its texts and click listeners
        // can be inspected; each call reads the latest notification.
        return posted.bigContentView.apply(TestApp.app(), new FrameLayout(TestApp.app()));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps a button of the posted notification; Android hands its intent to the service. */
    private void tap(int button) throws InterruptedException {
        // The click fires the button's pending intent, which Robolectric records as a started
        // service instead of delivering it.
        notification().findViewById(button).performClick();
        // Pops that recorded intent and delivers it to the controller as Android would.
        command(shadowOf(TestApp.app()).getNextStartedService());
    }

    private int icon(int button) {
        // Gives the resource id the drawable was loaded from, so icons compare by R.drawable id.
        return shadowOf(((ImageView) notification().findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsAPlaylistFromItsNotification() throws Exception {
        send("start_service_action");

        View view = notification();
        assertEquals("A", text(view, R.id.titleNotifText));
        assertEquals("00:00", text(view, R.id.durTextNotif));
        assertEquals("00:10", text(view, R.id.durTextNotifMax));
        assertEquals(R.drawable.ic_pause_white_36dp, icon(R.id.notifButtonP));
        // On the first track, back has no handler, while forward and close do.
        assertFalse(view.findViewById(R.id.notifButtonB).hasOnClickListeners());
        assertTrue(view.findViewById(R.id.notifButtonF).hasOnClickListeners());
        assertTrue(view.findViewById(R.id.notifButtonC).hasOnClickListeners());
        assertTrue(reports.contains("progress"));

        // Starting again plays A once more, alone: the first player does not finish it.
        elapse(5);
        // The player is 5 s into A. The restart plus 6 more seconds is 11 s from the first start
        // but only 6 s from the restart, so A (10 s) is still playing.
        send("start_service_action");
        elapse(6);
        assertEquals("A", text(notification(), R.id.titleNotifText));
    }

    @Test
    public void backAndNextStopAtTheEnds() throws Exception {
        send("start_service_action");
        // Forward loads B without playing it, which is why the play icon shows, and forward loses
        // its handler on the last track.
        tap(R.id.notifButtonF);
        View view = notification();
        assertEquals("B", text(view, R.id.titleNotifText));
        assertEquals("00:30", text(view, R.id.durTextNotifMax));
        assertEquals(R.drawable.ic_play_arrow_white_36dp, icon(R.id.notifButtonP));
        assertFalse(view.findViewById(R.id.notifButtonF).hasOnClickListeners());
        assertTrue(view.findViewById(R.id.notifButtonB).hasOnClickListeners());

        // Back returns to A and removes back's handler again.
        tap(R.id.notifButtonB);
        assertEquals("A", text(notification(), R.id.titleNotifText));
        assertFalse(notification().findViewById(R.id.notifButtonB).hasOnClickListeners());
    }

    @Test
    public void playPausesAndResumes() throws Exception {
        send("start_service_action");
        tap(R.id.notifButtonP);
        assertEquals(R.drawable.ic_play_arrow_white_36dp, icon(R.id.notifButtonP));
        // While paused, 3 seconds pass and the elapsed time stays at 00:00.
        elapse(3);
        assertEquals("00:00", text(notification(), R.id.durTextNotif));

        tap(R.id.notifButtonP);
        assertEquals(R.drawable.ic_pause_white_36dp, icon(R.id.notifButtonP));
        // After resuming, 3 seconds pass, so the notification shows 00:03.
        elapse(3);
        send("play_action");
        assertEquals("00:03", text(notification(), R.id.durTextNotif));
    }

    @Test
    public void closeEndsPlaybackAndTheNotification() throws Exception {
        send("start_service_action");
        tap(R.id.notifButtonC);
        // Close removes notification 0 and the service calls stopSelf.
        assertNull(shadowOf(notifications).getNotification(0));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void atATracksEndMovesOnAndAtTheLastReloadsItPaused() throws Exception {
        send("start_service_action");
        // 11 s is past A's 10 s, so the service reports finished and loads B paused.
        elapse(11);
        assertEquals("B", text(notification(), R.id.titleNotifText));
        assertEquals(R.drawable.ic_play_arrow_white_36dp, icon(R.id.notifButtonP));
        assertTrue(reports.contains("finished"));

        send("play_action");
        // 31 s is past B's 30 s; B is the last track, so it is reloaded at 00:00 and paused
        // instead of moving on.
        elapse(31);
        View view = notification();
        assertEquals("B", text(view, R.id.titleNotifText));
        assertEquals("00:00", text(view, R.id.durTextNotif));
        assertEquals(R.drawable.ic_play_arrow_white_36dp, icon(R.id.notifButtonP));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAnIntentWithoutAnAction() {
        // Sends an intent with no action, which the service rejects with IllegalArgumentException.
        controller.withIntent(new Intent(main, PlaybackService.class)).startCommand(0, 1);
    }

    /** Opens the Play screen, which binds this service. */
    private void openBoundPlayScreen() {
        // Bind requests for PlaybackService receive this controller's binder, so the Play screen
        // talks to this same service instance.
        shadowOf(TestApp.app()).setComponentNameAndServiceForBindService(
                new ComponentName(main, PlaybackService.class), controller.get().onBind(new Intent()));
        TestApp.open(main, TestApp.PLAY);
    }

    @Test
    public void thePlayScreenShowsTheServiceReports() throws Exception {
        openBoundPlayScreen();
        send("start_service_action");
        elapse(4);
        // Lets the screen's own thread run for 1.2 s and delivers its posts, so the progress text
        // reaches 00:04.
        TestApp.pump(1200);
        assertEquals("00:04", ((TextView) main.findViewById(R.id.currentProgressText)).getText().toString());
    }

    @Test
    public void aPlayScreenThatHasGoneGetsNoMoreReports() throws Exception {
        openBoundPlayScreen();
        send("start_service_action");
        afterRefresh();
        // Switching to Help replaces the Play screen; the service then keeps counting, and the
        // notification shows 00:03 after 3 s.
        TestApp.open(main, TestApp.HELP);
        elapse(3);
        afterRefresh();
        assertEquals("00:03", text(notification(), R.id.durTextNotif));
    }

    @Test
    public void tapMarkerShowsAndFadesOnItsOverlay() throws Exception {
        ServiceController<TapMarker.TapMarkerService> marker =
                Robolectric.buildService(TapMarker.TapMarkerService.class).create();
        WindowManager windows = (WindowManager) TestApp.app().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadowWindows = Shadow.extract(windows);
        View overlay = null;
        for (View view : shadowWindows.getViews()) {
            if (view instanceof TapMarker.TapMarkerView) overlay = view;
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height);

        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN at (100, 200) is handed to the service under the "motion event key"
        // extra.
        marker.withIntent(new Intent().putExtra("motion event key",
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0))).startCommand(0, 1);
        int shown = pixel(overlay, 100, 200);
        // Right after the tap, the pixel at the tap point is strongly red and nearly opaque.
        assertTrue(Color.red(shown) > 200 && Color.alpha(shown) > 240);

        // Waits in real time, not looper time, so the fade has run by the next read.
        Thread.sleep(1500);
        assertEquals(0, Color.alpha(pixel(overlay, 100, 200)));

        marker.destroy();
        // Destroying the service removes the overlay from the window manager.
        assertFalse(shadowWindows.getViews().contains(overlay));
    }

    private static int pixel(View view, int x, int y) {
        // Draws the view into a new ARGB bitmap of its own size and reads back one pixel.
        Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(image));
        return image.getPixel(x, y);
    }
}
