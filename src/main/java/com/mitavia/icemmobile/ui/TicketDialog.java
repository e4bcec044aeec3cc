/*
 * Shows one ticket's details in a dialog without a title and closes when its content is tapped.
 * Callers pass the ticket with setTicket and can toggle a progress spinner with setProcessing at
 * any time; both are kept in fields and applied when onCreateView builds the views. onNewValues
 * redraws from the stored ticket. Because it writes to the text views, it needs onCreateView to
 * have run first.
 */
package com.mitavia.icemmobile.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitavia.icemengine.model.DataRecord;
import com.mitavia.icemengine.model.TicketInfo;
import com.mitavia.icemengine.utils.TimeUtil;
import com.mitavia.icemmobile.R;

public class TicketDialog extends DialogFragment
{
	/**
	 * Null until setTicket is called; while null, onNewValues leaves the views untouched.
	 */
	TicketInfo mTicket = null;
	private TextView mTextID;
	private TextView mTextType;
	private TextView mTextStatus;
	private TextView mTextTime;
	private TextView mTextContact;
	private TextView mTextContactTitle;
	private TextView mTextFeedback;
	private TextView mTextFeedbackTitle;
	private TextView mTextOperatorComment;
	private ProgressBar mProgress;
	/**
	 * Remembered so that a setProcessing call made before the view exists takes effect when
	 * onCreateView reapplies it.
	 */
	private boolean mProcessing;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.ticket_dialog, container, false);
		// Tapping anywhere on the root view closes the dialog.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		mTextID = (TextView)view.findViewById(R.id.ticket_dialog_id);
		mTextType = (TextView)view.findViewById(R.id.ticket_dialog_type);
		mTextStatus = (TextView)view.findViewById(R.id.ticket_dialog_status);
		mTextTime = (TextView)view.findViewById(R.id.ticket_dialog_time);
		mTextContact = (TextView)view.findViewById(R.id.ticket_dialog_contact);
		mTextFeedback = (TextView)view.findViewById(R.id.ticket_dialog_feedback);
		mTextContactTitle = (TextView)view.findViewById(R.id.ticket_dialog_contact_title);
		mTextFeedbackTitle = (TextView)view.findViewById(R.id.ticket_dialog_feedback_title);
		mTextOperatorComment = (TextView)view.findViewById(R.id.ticket_dialog_operator_comment);

		mProgress = (ProgressBar) view.findViewById(R.id.progress_ticket);

		setProcessing(mProcessing);

		onNewValues();
		return view;
	}

	public void setTicket(TicketInfo aTicket) {
		mTicket = aTicket;
	}

	public void onNewValues()
	{
		if (mTicket != null)
		{
			// Concatenating with an empty string turns the id into text; passing the int directly
			// would pick the setText overload that treats it as a string resource id.
			mTextID.setText(""+mTicket.getTicketId());
			mTextType.setText(mTicket.getReportTypeAsResourceId());
			mTextStatus.setText(mTicket.getStatusAsResourceId());
			mTextTime.setText(TimeUtil.millisecondsToTicketTimeFormat(mTicket.getTimeStamp()));
			if (mTicket.isContactRequest()) {
				mTextContact.setText(R.string.yes);
			}else {
			mTextContact.setText(R.string.no);
			}
			mTextFeedback.setText(mTicket.getFeedback());

			// The contact and feedback rows apply only to open-feedback tickets. Visibility is set
			// in both branches so that redrawing a different ticket in the same dialog shows the
			// right rows.
			if (mTicket.getReportType() != DataRecord.TYPE_TICKET_OPEN_FEEDBACK) {
				// Hide not needed items
				mTextContact.setVisibility(View.GONE);
				mTextContactTitle.setVisibility(View.GONE);
				mTextFeedback.setVisibility(View.GONE);
				mTextFeedbackTitle.setVisibility(View.GONE);
			} else {
				mTextContact.setVisibility(View.VISIBLE);
				mTextContactTitle.setVisibility(View.VISIBLE);
				mTextFeedback.setVisibility(View.VISIBLE);
				mTextFeedbackTitle.setVisibility(View.VISIBLE);
			}
			mTextOperatorComment.setText(mTicket.getOperatorComment());
		}
	}

	public void setProcessing(boolean processing) {
		mProcessing = processing;
		// Before onCreateView the bar does not exist yet, so only the flag is stored.
		if (mProgress != null) {
			if (mProcessing) {
			mProgress.setVisibility(View.VISIBLE);
			} else {
			mProgress.setVisibility(View.GONE);
			}
		}
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
    }
}
