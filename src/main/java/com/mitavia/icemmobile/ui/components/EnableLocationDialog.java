/*
 * Builds an alert that asks the user to turn on location. Its single button opens the system
 * location-source settings screen and then dismisses this fragment. No negative button is defined.
 */
package com.mitavia.icemmobile.ui.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.mitavia.icemmobile.R;

public class EnableLocationDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.check_location);
		builder.setMessage(R.string.enable_location_note).setPositiveButton(R.string.location_settings,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// startActivity is called on the fragment, so the settings screen opens
						// from the hosting activity.
						Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(settings);
						EnableLocationDialog.this.dismiss();
					}
				});

		return builder.create();
	}
}
