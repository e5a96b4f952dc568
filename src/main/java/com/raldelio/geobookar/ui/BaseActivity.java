package com.raldelio.geobookar.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the app's screens that keep an action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
