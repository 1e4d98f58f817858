/*
 * Calls onPulse about every 5 ms on the running thread until stop is called. running is volatile,
 * so a stop from another thread ends the loop after the current pulse.
 */
package com.syntax.apps.backingtrackstudiofree.playback;

public class RapidRunner implements Runnable {

    private PulseCallback callback;
    private volatile boolean running = true;

    public RapidRunner(PulseCallback c) {
        callback = c;
    }

    public void stop(){
        running = false;
    }

    @Override
    public void run() {
        while (running) {
            callback.onPulse();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public interface PulseCallback{
        public void onPulse();
    }
}
