/*
 * Stand-in for com.vuforia.TrackableResult of the Vuforia AR engine (not served by any registry):
 * one target found in the current camera frame. The pose is not kept.
 */
package com.vuforia;

public class TrackableResult {
    private final Trackable mTrackable;

    TrackableResult(Trackable trackable) {
        mTrackable = trackable;
    }

    public Trackable getTrackable() {
        return mTrackable;
    }
}
