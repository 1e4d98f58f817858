/*
 * Calls onTick about once per second on the running thread until stop is called. run sets running
 * back to true, so a stop issued before run starts has no effect.
 */
package com.syntax.apps.backingtrackstudiofree.playback;

public class PeriodicRunner implements Runnable {

    private TickListener listener;
    private volatile boolean running = true;

    public PeriodicRunner(TickListener l) {
        listener = l;
    }

    public void stop(){
        running = false;
    }

    @Override
    public void run() {
        running = true;
        while (running) {
            listener.onTick();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }
}
