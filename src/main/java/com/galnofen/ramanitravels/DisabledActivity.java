package com.galnofen.ramanitravels;

import android.app.Activity;

/**
 * A screen that the banner, registration and payment screens open; they ask nothing more of it.
 */
public class DisabledActivity extends Activity {
}
