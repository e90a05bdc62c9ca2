package com.weldaza.fma.views;

/**
 * A screen with the app's toolbar as its action bar.
 */
public class FMAActionBarActivity extends FMAActivity {
}
