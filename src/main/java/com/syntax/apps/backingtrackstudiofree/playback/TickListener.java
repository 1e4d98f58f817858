/*
 * PeriodicRunner calls this once per second from its own thread.
 */
package com.syntax.apps.backingtrackstudiofree.playback;

public interface TickListener {
    void onTick();
}
