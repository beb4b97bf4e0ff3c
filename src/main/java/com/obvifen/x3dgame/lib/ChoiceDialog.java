package com.obvifen.x3dgame.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Tells the user a permission was denied; the title is the "<title>.title" string, or title
 * itself when there is none. Accepting calls the listener; the other button only
 * closes the dialog. showSign puts the alert sign beside the title.
 */
public class ChoiceDialog {

	public static void start(Context context, final X3DListener listener, String title, String text,
			boolean showSign) {
		int titleId = X3DResUtil.getStringId(context, title + ".title");
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(titleId != 0 ? context.getString(titleId) : title)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						listener.x3dCallback();
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
		if (showSign) {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}
		builder.show();
	}
}
