package com.galnofen.ramanitravels.more;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertHelper {

	/** Shows the message in an alert dialog with an OK button. */
	public static void showAlert(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).create().show();
	}
}
