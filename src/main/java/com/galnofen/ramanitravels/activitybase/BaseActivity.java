package com.galnofen.ramanitravels.activitybase;

import android.app.Activity;
import android.widget.TextView;

/**
 * Base of the screens that carry the title bar.
 */
public class BaseActivity extends Activity {

	/** The title bar's text, txtTitle_Base in the screen's layout. */
	protected TextView txtTitle;

	public BaseActivity() {
	}
}
