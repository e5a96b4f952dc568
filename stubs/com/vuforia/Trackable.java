/*
 * Stand-in for com.vuforia.Trackable of the Vuforia AR engine (not served by any registry): a
 * target the engine can recognise, known here only by its name.
 */
package com.vuforia;

public class Trackable {
    private final String mName;

    Trackable(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
