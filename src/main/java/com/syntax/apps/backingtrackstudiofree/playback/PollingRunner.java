package com.syntax.apps.backingtrackstudiofree.playback;

public class PollingRunner implements Runnable {

    public void setCallback(PollCallback callback) {
        this.callback = callback;
    }

    private PollCallback callback;
    private boolean running = true;

    public void stop(){
        running = false;
    }

    @Override
    public void run() {
        running = true;
        while (running) {
            if(callback != null){
                callback.stop();
                try {
                Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface PollCallback{
        public void stop();
    }
}
