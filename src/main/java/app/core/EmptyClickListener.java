/*
 * A dialog click listener whose onClick does nothing, so a click only gets the dialog's default
 * handling.
 */
package app.core;

import android.content.DialogInterface;

import eu.chainfire.pryfi.MainActivity;

public final class EmptyClickListener implements DialogInterface.OnClickListener {
	private MainActivity activity = null;
	
	public EmptyClickListener(MainActivity activity) {
		this.activity = activity;
    }

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
