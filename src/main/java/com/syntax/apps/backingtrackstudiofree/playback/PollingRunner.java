/*
 * Calls onPoll roughly once per second on the running thread until stop is called. The callback
 * can be attached after the thread has started through setCallback, and only iterations that have
 * a callback call it and sleep.
 */
package com.syntax.apps.backingtrackstudiofree.playback;

public class PollingRunner implements Runnable {

    public void setCallback(PollCallback callback) {
        this.callback = callback;
    }

    private PollCallback callback;
    private volatile boolean running = true;

    public void stop(){
        running = false;
    }

    @Override
    public void run() {
        while (running) {
            if(callback != null){
                callback.onPoll();
                try {
                Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface PollCallback{
        public void onPoll();
    }
}
