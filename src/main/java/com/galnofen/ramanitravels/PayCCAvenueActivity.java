package com.galnofen.ramanitravels;

import android.app.Activity;

/**
 * Receives the payment page's address (RedirectURL) and the order from the payment screen. The payment
 * gateway itself is a billing service and is not part of this app.
 */
public class PayCCAvenueActivity extends Activity {
}
