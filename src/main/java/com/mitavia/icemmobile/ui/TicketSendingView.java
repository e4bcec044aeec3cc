/*
 * Runs a wizard for reporting a network problem. The user picks a service, then either a problem
 * or, for general feedback, writes free text, and then sees a confirmation page. The chosen
 * service and problem indices select a report type from mTicketTypes. sendTicket builds a pending
 * TicketInfo from it and hands it to the registered TicketSendingListener. The host then reports
 * the outcome through setServerTicketResponse or showTicketSendingError, and startNewTicket resets
 * both the selection and those confirmation views.
 */
package com.mitavia.icemmobile.ui;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitavia.icemengine.model.DataRecord;
import com.mitavia.icemengine.model.TicketInfo;
import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemmobile.R;

import java.lang.reflect.Field;

public class TicketSendingView extends Fragment {
	public interface TicketSendingListener {
		public void onTicketCreated(TicketInfo ticket);
	}
	private static final String TAG = "TicketSendingView";
	/**
	 * Used by the counter text in this class.
	 */
	private static final int MAX_FEEDBACK_LENGTH = 320;
	LinearLayout mServiceTypePage;
	LinearLayout mProblemTypePage;
	LinearLayout mFeedbackPage;
	LinearLayout mTicketReadyPage;

	private TicketSendingListener mListener;
	/**
	 * -1 means not chosen yet; getReportType refuses to build a report while either index is
	 * negative.
	 */
	private int mSelectedService = -1;
	private int mSelectedProblem = -1;
	/**
	 * Number of problem rows shown for voice, mobile data and SMS. These must match the non-zero
	 * entries at the start of the matching row of mTicketTypes.
	 */
	private static final int SERVICE_0_PROBLEMS = 5;
	private static final int SERVICE_1_PROBLEMS = 3;
	private static final int SERVICE_2_PROBLEMS = 2;
	int[][] mTicketTypes;

	/**
	 * True from the first service tap until a ticket is sent or startNewTicket runs.
	 */
	private boolean mTicketInProgress = false;

	private static final Field sChildFragmentManagerField;
    static {
        // Looks up the platform Fragment's private child-manager field once for the class. If the
        // field does not exist, the static stays null and onDetach skips the reset.
        Field f = null;
        try {
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            QDLog.e(TAG,"Error getting mChildFragmentManager field" +e);
        }
        sChildFragmentManagerField = f;
    }

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(final Bundle savedInstanceState){
		// PORTRAIT ONLY
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		QDLog.d(TAG, "onCreate()", false);
	}

	@Override
	public void onDetach() {
	    super.onDetach();

	    // Clears the child-manager reference after detach, so the field is null the next time this
	    // fragment is attached.
	    if (sChildFragmentManagerField != null) {
	        try {
	            sChildFragmentManagerField.set(this, null);
	        } catch (Exception e) {
	        	QDLog.e(TAG,"Error setting mChildFragmentManager field" +e);
	        }
	    }
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		QDLog.d(TAG, "onCreateView()", false);

		// Inflate only the fragment container layout
		View view = inflater.inflate(R.layout.ticket_sending, container, false);

		mServiceTypePage = (LinearLayout)view.findViewById(R.id.wizard_page_service);
		mProblemTypePage = (LinearLayout)view.findViewById(R.id.wizard_page_problem_type);
		mFeedbackPage = (LinearLayout)view.findViewById(R.id.wizard_page_free_text);
		mTicketReadyPage = (LinearLayout)view.findViewById(R.id.wizard_page_ticket_ready);

		// Report types indexed by [service][problem]
		mTicketTypes = new int[][] {{DataRecord.TYPE_TICKET_VOICE_CALL_DROP, DataRecord.TYPE_TICKET_VOICE_BAD_AUDIO_QUALITY,
					DataRecord.TYPE_TICKET_VOICE_NO_RINGING_TONE, DataRecord.TYPE_TICKET_VOICE_REDIRECTED_TO_VOICE_MAIL,
					DataRecord.TYPE_TICKET_VOICE_WEAK_SIGNAL_STRENGTH},
				{DataRecord.TYPE_TICKET_DATA_NO_INTERNET, DataRecord.TYPE_TICKET_DATA_UNRELIABLE_INTERNET,
					DataRecord.TYPE_TICKET_DATA_SLOW_INTERNET, 0, 0},
				{DataRecord.TYPE_TICKET_SMS_DELIVERY_FAILED, DataRecord.TYPE_TICKET_SMS_DELIVERY_DELAYED, 0, 0 , 0},
				{DataRecord.TYPE_TICKET_OPEN_FEEDBACK, 0, 0, 0, 0}};

		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		QDLog.d(TAG, "onActivityCreated()", false);
		// The wizard is reset here because the view now exists, so the confirmation texts can be
		// restored as well as the page shown.
		startNewTicket();
	}

	public void setTicketSendingListener(TicketSendingListener aListener) {
		mListener = aListener;
	}

	/**
	 * Clears the selection and the in-progress flag. It also restores the default confirmation
	 * texts that setServerTicketResponse may have replaced, and the views that
	 * showTicketSendingError switched.
	 */
	public void startNewTicket() {
		mSelectedService = -1;
		mSelectedProblem = -1;
		mTicketInProgress = false;

		View view = getView();
		// Without a view only the fields are reset. showServicePage still needs the page fields
		// that onCreateView sets.
		if (view != null) {
			TextView ticketReady1 = (TextView)view.findViewById(R.id.ticket_ready_text);
			TextView ticketReady2 = (TextView)view.findViewById(R.id.ticket_ready_text2);

			ticketReady1.setText(R.string.ticket_ready);
			ticketReady2.setText(R.string.thanks_for_feedback);
			ticketReady1.setVisibility(View.VISIBLE);
			ticketReady2.setVisibility(View.VISIBLE);
			view.findViewById(R.id.ticket_ready_error).setVisibility(View.GONE);
			view.findViewById(R.id.ticket_ready_error2).setVisibility(View.GONE);
		}

		showServicePage();
	}

	private void showServicePage() {
		// The only page method that hides all four pages but one; the others rely on the pages
		// already hidden earlier in the flow.
		mServiceTypePage.setVisibility(View.VISIBLE);
		mProblemTypePage.setVisibility(View.GONE);
		mFeedbackPage.setVisibility(View.GONE);
		mTicketReadyPage.setVisibility(View.GONE);
	}

	private void showProblemPage() {
		mServiceTypePage.setVisibility(View.GONE);
		mProblemTypePage.setVisibility(View.VISIBLE);
	}

	private void showFeedbackPage() {

		// Needs the view to exist; it is reached only from a service tap.
		View view = getView();

		// Set up send button for feedback page
		Button sendButton = (Button)view.findViewById(R.id.button_send_feedback);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendTicket(true);
			}
		});

		// Set up counter for max feedback text length
		final TextView charactersLeftText = (TextView)view.findViewById(R.id.text_characters_left);
		EditText feedbackText = (EditText)view.findViewById(R.id.feedback_text);
		feedbackText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// For example, 20 typed characters show "(300 " followed by the characters_left
				// text. The setText("") below also fires this method, so the counter restarts at
				// 320.
				int charactersLeft = MAX_FEEDBACK_LENGTH - s.length();
				String text = "(" + charactersLeft + " " + getString(R.string.characters_left) + ")";
				charactersLeftText.setText(text);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		// Reset feedback text input box
		feedbackText.setText("");

		// Special case for feedback. There is no problem type selection included
		mSelectedProblem = 0;

		// Only the service page is hidden, because this page is opened directly from it.
		mServiceTypePage.setVisibility(View.GONE);
		mFeedbackPage.setVisibility(View.VISIBLE);
	}

	public void onServiceTypeClicked(View aView) {
		QDLog.d(TAG, "onServiceTypeClicked()", false);

		// Report flow started
		mTicketInProgress = true;

		// General feedback goes directly to the free-text feedback page
		if (aView.getId() == R.id.service_3) {
			mSelectedService = 3;
			showFeedbackPage();
		}
		// Otherwise, customize problem-page with correct problem-type names set and show problem page
		else {

			View view = getView();

			// Set the correct problem texts
			TextView problemText_0 = (TextView)view.findViewById(R.id.text_problem_0);
			TextView problemText_1 = (TextView)view.findViewById(R.id.text_problem_1);
			TextView problemText_2 = (TextView)view.findViewById(R.id.text_problem_2);
			TextView problemText_3 = (TextView)view.findViewById(R.id.text_problem_3);
			TextView problemText_4 = (TextView)view.findViewById(R.id.text_problem_4);

			// Each service fills the shared five problem labels and calls showProblems so that
			// only its own rows are visible; an id not listed here throws IllegalStateException.
			switch (aView.getId()) {
				case R.id.service_0: // Voice
					mSelectedService = 0;

					problemText_0.setText(R.string.call_drop);
					problemText_1.setText(R.string.bad_audio);
					problemText_2.setText(R.string.no_ringing_tone);
					problemText_3.setText(R.string.incoming_to_voicemail);
					problemText_4.setText(R.string.weak_signal);
					showProblems(SERVICE_0_PROBLEMS);
					break;
				case R.id.service_1: // Mobile data
					mSelectedService = 1;

					problemText_0.setText(R.string.no_internet_connection);
					problemText_1.setText(R.string.unreliable_connection);
					problemText_2.setText(R.string.slow_connection);
					showProblems(SERVICE_1_PROBLEMS);
					break;
				case R.id.service_2: // Text Message
					mSelectedService = 2;

					problemText_0.setText(R.string.messages_not_transmitted);
					problemText_1.setText(R.string.messages_transmitted_slowly);
					showProblems(SERVICE_2_PROBLEMS);
					break;
				case R.id.service_3: // General user feedback. Go directly to feedback page
					mSelectedService = 3;
					break;
				case R.id.service_4:
					break;
				default:
					throw new IllegalStateException("Illegal problemo");
			}

			showProblemPage();
		}
	}

	private void showProblems(int count) {
		QDLog.d(TAG, "showProblems(" + count + ")", false);
		View view = getView();
		if (view != null) {
			// For example, a count of 3 shows rows 0 to 2 and hides rows 3 and 4.
			view.findViewById(R.id.problem_0).setVisibility(count >= 1 ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.problem_1).setVisibility(count >= 2 ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.problem_2).setVisibility(count >= 3 ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.problem_3).setVisibility(count >= 4 ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.problem_4).setVisibility(count >= 5 ? View.VISIBLE : View.GONE);
		}
	}

	public void onProblemTypeClicked(View aView) {
		QDLog.d(TAG, "onProblemTypeClicked()", false);
		// Choosing a problem sends the ticket at once, with no free text or contact request.
		switch (aView.getId()) {
			case R.id.problem_0:
				mSelectedProblem = 0;
				break;
			case R.id.problem_1:
				mSelectedProblem = 1;
				break;
			case R.id.problem_2:
				mSelectedProblem = 2;
				break;
			case R.id.problem_3:
				mSelectedProblem = 3;
				break;
			case R.id.problem_4:
				mSelectedProblem = 4;
				break;
			default:
				throw new IllegalStateException("Illegal problemo");
		}

		sendTicket(false);
	}

	public boolean isTicketInProgress() {
		return mTicketInProgress;
	}

	private void sendTicket(boolean aFeedback) {

		QDLog.d(TAG, "sendTicket(" + aFeedback + ")", false);

		int reportType = getReportType();
		// An unset service or problem gives -1. The user sees a toast and stays on the current
		// page.
		if (reportType < 0)
		{
			Toast.makeText(getActivity(), "Aborted! Something went wrong.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			TicketInfo ticket = new TicketInfo();
			ticket.setReportType(reportType);
			ticket.setTimeStamp(System.currentTimeMillis());
			ticket.setTicketStatus(TicketInfo.STATUS_PENDING);

			if (aFeedback) {
				View view = getView();
				EditText feedbackText = (EditText)view.findViewById(R.id.feedback_text);
				CheckBox contactRequest = (CheckBox)view.findViewById(R.id.checkbox_contact_request);
				String feedback = feedbackText.getText().toString();
				// Empty or whitespace-only text returns before the confirmation page, so the user
				// stays on the feedback page and the flow stays in progress.
				if (feedback == null || feedback.trim().length() == 0) {
					Toast.makeText(getActivity(), R.string.no_feedback_note, Toast.LENGTH_SHORT).show();
					return;
				}
				ticket.setContactRequest(contactRequest.isChecked());
				ticket.setFeedback(feedback);
			}

			// Show confirmation
			mServiceTypePage.setVisibility(View.GONE);
			mProblemTypePage.setVisibility(View.GONE);
			mFeedbackPage.setVisibility(View.GONE);
			mTicketReadyPage.setVisibility(View.VISIBLE);
			// The flag is cleared before the listener is called, so isTicketInProgress already
			// returns false inside onTicketCreated.
			mTicketInProgress = false;

			if (mListener != null)
			{
				mListener.onTicketCreated(ticket);
			}
		}
	}

	/**
	 * Reads mTicketTypes[service][problem]. For example, service 1 with problem 2 gives
	 * TYPE_TICKET_DATA_SLOW_INTERNET, and general feedback (3, 0) gives TYPE_TICKET_OPEN_FEEDBACK.
	 * The zero entries only pad the rows to five columns.
	 */
	private int getReportType() {
		int report = -1;
		if ((mSelectedService >= 0) && (mSelectedProblem >= 0)) {
			report = mTicketTypes[mSelectedService][mSelectedProblem];
		} else {
			QDLog.d(TAG, "Invalid selected service(" + mSelectedService + ") or selected problem(" + mSelectedProblem + ")", true);
		}
		return report;
	}

	private void setFooterVisible(boolean isVisible) {
		View view = getView();
		// Does nothing when there is no view or the layout has no footer.
		if (view != null) {
			LinearLayout footer = (LinearLayout)view.findViewById(R.id.page_footer);
			if (footer != null) {
				footer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			}
		}
	}

	public void setServerTicketResponse(String response) {
		View view = getView();
		if (view != null)
		{

			TextView ticketReady1 = (TextView)view.findViewById(R.id.ticket_ready_text);
			TextView ticketReady2 = (TextView)view.findViewById(R.id.ticket_ready_text2);

			// Replaces the default confirmation with the server's text and clears the second line;
			// startNewTicket puts both default texts back.
			ticketReady1.setText(response);
			ticketReady2.setText("");
		}
	}

	public void showTicketSendingError() {
		View view = getView();

		// Needs the view to exist. It swaps the confirmation lines for the error lines, and they
		// stay that way until startNewTicket switches them back.
		view.findViewById(R.id.ticket_ready_text).setVisibility(View.GONE);
		view.findViewById(R.id.ticket_ready_text2).setVisibility(View.GONE);
		view.findViewById(R.id.ticket_ready_error).setVisibility(View.VISIBLE);
		view.findViewById(R.id.ticket_ready_error2).setVisibility(View.VISIBLE);
	}
}
