/*
 * Callback that draws one frame from a Vuforia State and its projection matrix.
 */
package com.raldelio.geobookar.ar;

import com.vuforia.State;

public interface SampleAppRendererControl
{
    void renderFrame(State state, float[] projectionMatrix);
}
