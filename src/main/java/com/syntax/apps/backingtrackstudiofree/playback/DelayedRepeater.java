/*
 * Waits delaySec seconds, then calls onRepeat about every 100 ms on the running thread until stop
 * is called; running is volatile so a stop from another thread ends the loop.
 */
package com.syntax.apps.backingtrackstudiofree.playback;

public class DelayedRepeater implements Runnable {
    private RepeatCallback callback;
    private volatile boolean running = true;
    private final int delayMs;

    /**
     * A delay of zero or less skips the initial wait.
     */
    public DelayedRepeater(RepeatCallback c, int delaySec){
        callback = c;
        delayMs = 1000 * delaySec;
    }

    public void stop(){
        running = false;
    }

    @Override
    public void run() {
        if(delayMs > 0){  // in case no delay, skip its processing
            // An interrupt only ends the wait early; it never stops the repeater.
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
            }
        }
        while(running){
            callback.onRepeat();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    public interface RepeatCallback{
        public void onRepeat();
    }
}
