/*
 * Reports whether the device currently has an active, connected network, through the context given
 * at construction.
 */
package com.galnofen.ramanitravels.more;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MoreHelper {

	private final Context context;

	public MoreHelper(Context context) {
		this.context = context;
	}

	/** Whether the device has a connected network. */
	@SuppressWarnings("deprecation")
	public boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network the manager gives null, which counts as not connected.
		return network != null && network.isConnected();
	}
}
