/*
 * Shows a dialog with no title whose disclaimer text is built from HTML and has tappable links,
 * then reports the user's accept or decline choice through a DisclaimerListener. The buttons act
 * only once a listener has been set with setDisclaimerListener.
 */
package com.mitavia.icemmobile.ui.components;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mitavia.icemmobile.R;

public class DisclaimerDialog extends DialogFragment {

	private DisclaimerListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.disclaimer_dialog, container, false);

		TextView tv = (TextView) v.findViewById(R.id.text_disclaimer_text);
		// getString fills the string resource's format arguments with the two link addresses, and
		// Html.fromHtml turns its markup into styled spans, including link spans.
		tv.setText(Html.fromHtml(getString(R.string.disclaimer_text, "http://www.vendor.example/eula",
				"http://www.vendor.example/privacy")));
		// Without LinkMovementMethod the links are drawn but do not respond to taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		Button acceptButton = (Button) v.findViewById(R.id.button_accept);
		Button declineButton = (Button) v.findViewById(R.id.button_unaccept);

		acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no listener set, a tap does nothing and the dialog stays open. The same
				// holds for the decline button below.
				if (mListener != null) {
					mListener.onAnswer(true);
					dismiss();
				}
			}
		});

		declineButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onAnswer(false);
					dismiss();
				}
			}
		});

		return v;
	}

	public interface DisclaimerListener {

		/**
		 * Disclaimer answer listener
		 * 
		 * @param accepted
		 */
		void onAnswer(boolean accepted);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title bar is removed so that only the inflated layout shows. requestWindowFeature
		// has to be called before any content is set on the dialog.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public void setDisclaimerListener(DisclaimerListener aListener) {
		mListener = aListener;
	}
}
