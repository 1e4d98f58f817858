/*
 * Draws a fading marker bitmap at touch positions in a full-screen overlay window. A service adds
 * the view to the WindowManager on creation and, for each start intent that carries a MotionEvent,
 * moves the marker to that point. The view runs its own ticker thread while attached; each tick
 * first counts down a hold period, then lowers alpha by one, and posts a redraw either way.
 */
package com.syntax.apps.backingtrackstudiofree;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class TapMarker {

    public static class TickerThread implements Runnable {
        public interface TickListener {
            void onTick();
        }

        /**
         * Volatile so the UI thread's write in onDetachedFromWindow is seen by the loop, which
         * then ends after its current sleep.
         */
        public volatile boolean running = true;
        /**
         * A tick roughly every 2 ms plus the listener's run time; an interrupt is swallowed and
         * the loop goes on.
         */
        private int intervalMs = 2;
        private TickListener listener;

        public void setListener(TickListener l) {
            listener = l;
        }

        @Override
        public void run() {
            while (running) {
                if (listener != null) listener.onTick();
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {  }
            }
        }
    }

    public static class TapMarkerView extends View implements TickerThread.TickListener {


        /**
         * Number of ticks the marker holds at full alpha before fading starts, about 200 ms at the
         * ticker's interval.
         */
        private final int fadeDuration = 100;
        /**
         * Fade steps; paint alpha is alphaStep times this, so 5 × 50 = 250 at the start, down to 0
         * after 50 more ticks.
         */
        private final int initialAlpha = 50;

        private Bitmap markerBitmap;
        private Paint paint;
        private TickerThread ticker;
        private int alpha;
        private int alphaStep;
        private float markerX;
        private float markerY;
        private int fadeFrames;

        public TapMarkerView(Context context){
            super(context);
            loadResources();
        }

        private void loadResources(){
            markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tap_marker3);
            alphaStep = 5;
            paint = new Paint();
        }

        @Override
        public void onTick() {
            // Hold phase: the countdown still posts redraws, so a marker moved by show() appears
            // within one tick.
            if(fadeFrames > 0) {
                fadeFrames--;
                postInvalidate();
                return;
            } else if(alpha <= 0) return;
            alpha--;
            postInvalidate();
        }

        public void show(float x, float y){
            if(markerBitmap == null) return;
            // The bitmap's top-left corner is drawn 35 px left of and 110 px above the touch
            // point.
            markerX = x - 35f;
            markerY = y - 110f;
            fadeFrames = this.fadeDuration;
            alpha = this.initialAlpha;
        }

        @Override
        protected void onAttachedToWindow(){
            super.onAttachedToWindow();
            // A new ticker per attach, so detaching and reattaching starts a fresh thread.
            ticker = new TickerThread();
            ticker.setListener(this);
            new Thread(ticker).start();
        }

        @Override
        protected void onDetachedFromWindow(){
            super.onDetachedFromWindow();
            ticker.running = false;
        }

        @Override
        protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            paint.setAlpha(alphaStep*alpha);
            if(markerBitmap != null) {
                canvas.drawBitmap(markerBitmap, markerX, markerY, paint);
            }
        }
    }

    public static class TapMarkerService extends Service {

        private View markerView;

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            markerView = new TapMarkerView(this);
            // Full-screen, non-focusable translucent overlay so the marker can be drawn anywhere
            // on the screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
            WindowManager wm =(WindowManager) getSystemService(WINDOW_SERVICE);
            wm.addView(markerView, params);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if(markerView != null) {
                WindowManager wm =(WindowManager) getSystemService(WINDOW_SERVICE);
                wm.removeView(markerView);
            }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if(intent != null){
                // Starts without the extra, or with a null intent, leave the marker where it is.
                MotionEvent event = intent.getParcelableExtra("motion event key");
                if(event != null){
                    ((TapMarkerView) markerView).show(event.getX(), event.getY());
                }
            }
            return super.onStartCommand(intent, flags, startId);
        }
    }
}
