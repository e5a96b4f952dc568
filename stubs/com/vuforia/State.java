/*
 * Stand-in for com.vuforia.State of the Vuforia AR engine (not served by any registry): what the
 * engine tracks in one camera frame, here only the targets in view.
 */
package com.vuforia;

public class State {
    private final TrackableResult[] mResults;

    State(String[] targetNames) {
        mResults = new TrackableResult[targetNames.length];
        for (int i = 0; i < targetNames.length; i++) {
            mResults[i] = new TrackableResult(new Trackable(targetNames[i]));
        }
    }

    public int getNumTrackableResults() {
        return mResults.length;
    }

    public TrackableResult getTrackableResult(int idx) {
        return mResults[idx];
    }
}
