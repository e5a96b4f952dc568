/*
 * Stand-in for com.vuforia.Renderer of the Vuforia AR engine (not served by any registry). The
 * engine and the camera it reads are a device; here whoever drives the stand-in says which targets
 * are in view with setTargetsInView, and each frame's begin() gives the State of those targets.
 * No camera image is drawn.
 */
package com.vuforia;

public class Renderer {
    private static final Renderer sInstance = new Renderer();

    private volatile State mState = new State(new String[0]);

    public static Renderer getInstance() {
        return sInstance;
    }

    /** The names of the targets now in view; none until set. */
    public void setTargetsInView(String... targetNames) {
        mState = new State(targetNames.clone());
    }

    /** Starts a frame and gives the tracking state of it. */
    public State begin() {
        return mState;
    }

    /** Ends the frame begun with begin(). */
    public void end() {
    }
}
