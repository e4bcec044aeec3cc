/*
 * Drives the main activity's ticket wizard under Robolectric through an AppHost, and checks what
 * reaches host.server and what the screens, notifications and ticket dialog show. Before each
 * test, the disclaimer is marked accepted, the app is launched, the test waits for the first POST
 * /gettickets/ request and then opens the wizard; after each test the host is stopped. Tests act
 * through clicks, key events, pushed bundles and activity lifecycle steps, and each action is
 * followed by host.run or host.runUntil so that queued work gets to run. Ticket fields on the
 * server side are changed inside synchronized (host.server) blocks, and the private helpers read
 * views, the dialog tagged ticket_dialog and the server's request log.
 */
package com.mitavia.icemmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitavia.backend.BackendServer;
import com.mitavia.icemengine.ICEMSettings;
import com.mitavia.icemengine.utils.TimeUtil;
import com.mitavia.icemmobile.AppHost;
import com.mitavia.icemmobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The ticket jobs from MainView as the start command starts it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {
	private AppHost host;

	@Before
	public void openTheTicketWizard() throws Exception {
		host = new AppHost();
		// Set before launch, so the app starts with the disclaimer already accepted.
		ICEMSettings.setDisclaimerAccepted(host.app);
		host.launch();
		// the list fetched after login: logged in, tickets enabled
		assertTrue(host.runUntil(() -> host.server.getRequests().contains("POST /gettickets/"), 30000));
		click(R.id.open_main_ticket);
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void dataTicketGetsTheServersReplyAndItsPushedUpdateOpensInADialog() throws Exception {
		click(R.id.service_1);
		click(R.id.problem_0);
		// The two clicks alone are enough for a ticket to reach the server for this device.
		assertTrue(host.runUntil(() -> !tickets().isEmpty(), 20000));
		BackendServer.Ticket sent = tickets().get(0);
		assertEquals(41, sent.type);
		TextView reply = (TextView) view(R.id.ticket_ready_text);
		// The ready text quotes the id the server gave, so it can match only once the server's
		// reply has been shown.
		assertTrue(host.runUntil(() -> reply.getText().toString().equals(
				"Ticket " + sent.id + " received, status pending."), 20000));

		// the operator solves it and the push service tells the device
		synchronized (host.server) {
			// Both fields change while the server's monitor is held, so code that reads the ticket
			// while synchronized on the server sees them together.
			sent.status = 3;
			sent.operatorComment = "Fixed at the cell site.";
		}
		Notification notification = pushSolved(sent);
		assertEquals("Your ticket is now Solved", shadowOf(notification).getContentText().toString());

		host.open(notification);
		assertTrue(host.runUntil(() -> dialogText(R.id.ticket_dialog_status) != null, 20000));
		assertEquals("" + sent.id, dialogText(R.id.ticket_dialog_id));
		assertEquals("Solved", dialogText(R.id.ticket_dialog_status));
		assertEquals("Fixed at the cell site.", dialogText(R.id.ticket_dialog_operator_comment));
	}

	@Test
	public void aTicketUpdateOpenedWhileTheAppIsInTheBackgroundOpensInADialog() throws Exception {
		Notification notification = solvedTicketNotification();
		host.main.pause().stop(); // the user has left the app
		// Sending the content intent starts an activity, which Robolectric records on the
		// application instead of delivering it. The next line takes that intent from
		// shadowOf(host.app) and hands it to the stopped activity as a new intent before
		// restarting and resuming it.
		notification.contentIntent.send();
		host.main.newIntent(shadowOf(host.app).getNextStartedActivity()).restart().resume();
		assertTrue(host.runUntil(() -> dialogText(R.id.ticket_dialog_status) != null, 20000));
		assertEquals("Solved", dialogText(R.id.ticket_dialog_status));
	}

	@Test
	public void aTicketUpdateArrivingAfterTheUserLeftOpensWhenTheUserComesBack() throws Exception {
		Notification notification = solvedTicketNotification();
		// Opening the notification, pausing, saving state and stopping all happen while the
		// server's monitor is held. If the server's handling synchronizes on it too, its reply
		// cannot be produced until the activity is stopped.
		synchronized (host.server) { // the ticket is still on its way when the user leaves the app
			host.open(notification);
			host.main.pause().saveInstanceState(new Bundle()).stop();
		}
		// Once the lock is released, the test waits for POST /getticket/, then allows 500 ms more
		// so the reply reaches the stopped activity before it is restarted.
		assertTrue(host.runUntil(() -> host.server.getRequests().contains("POST /getticket/"), 20000));
		host.run(500);
		host.main.restart().resume();
		// The dialog must appear after resume even though the reply arrived while the activity was
		// stopped with its state saved.
		assertTrue(host.runUntil(() -> dialogText(R.id.ticket_dialog_status) != null, 20000));
		assertEquals("Solved", dialogText(R.id.ticket_dialog_status));
	}

	@Test
	public void feedbackTicketIsStoredWithTextAndContactRequestThenListedAndOpened() {
		click(R.id.service_3);
		TextView feedback = (TextView) view(R.id.feedback_text);
		feedback.setText("Calls drop in the tunnel.");
		// With the 25-character text the counter reads 295, so the page counts down from 320 by
		// text length.
		assertEquals("(295 characters left)", ((TextView) view(R.id.text_characters_left)).getText().toString());
		((CheckBox) view(R.id.checkbox_contact_request)).setChecked(true);
		click(R.id.button_send_feedback);
		assertTrue(host.runUntil(() -> !tickets().isEmpty(), 20000));
		BackendServer.Ticket sent = tickets().get(0);
		assertEquals(61, sent.type);
		assertEquals("Calls drop in the tunnel.", sent.feedback);
		assertTrue(sent.contactRequest);
		// the list the service fetches again after the server's reply
		assertTrue(host.runUntil(() -> count("POST /gettickets/") == 2, 20000));

		// The count of 2 is the fetch awaited in the setup plus the one after the server's reply,
		// so the list is opened only after it has been refreshed.
		clickOnConfirmationPage(R.string.view_tickets);
		ListView list = (ListView) view(R.id.ticket_list);
		// The list's rows are awaited, and exactly one row means only the new feedback ticket is
		// listed.
		assertTrue(host.runUntil(() -> list.getChildCount() == 1, 20000));
		View row = list.getChildAt(0);
		assertEquals("Feedback", ((TextView) row.findViewById(R.id.ticket_type)).getText().toString());
		assertEquals(TimeUtil.millisecondsToTicketTimeFormat(sent.timeStamp),
				((TextView) row.findViewById(R.id.ticket_time)).getText().toString());
		TextView status = (TextView) row.findViewById(R.id.ticket_status);
		assertEquals("Pending", status.getText().toString());
		assertEquals(host.app.getColor(R.color.orange), status.getCurrentTextColor());
		// Robolectric's shadow drawable records the resource id it was loaded from, which
		// identifies the service icon set on the row.
		assertEquals(R.drawable.service_3_icon, shadowOf(((ImageView) row.findViewById(R.id.service_type_icon))
				.getDrawable()).getCreatedFromResId());

		// The wait holds until the ticket request was made and the dialog's progress view is GONE,
		// so the dialog's fields are filled when they are read.
		list.performItemClick(row, 0, 0);
		assertTrue(host.runUntil(() -> host.server.getRequests().contains("POST /getticket/")
				&& view(R.id.progress_ticket, dialog()) != null
				&& view(R.id.progress_ticket, dialog()).getVisibility() == View.GONE, 20000));
		assertEquals("" + sent.id, dialogText(R.id.ticket_dialog_id));
		assertEquals("Calls drop in the tunnel.", dialogText(R.id.ticket_dialog_feedback));
		// The contact request box checked before sending shows as Yes.
		assertEquals("Yes", dialogText(R.id.ticket_dialog_contact));
	}

	@Test
	public void emptyFeedbackShowsTheNoteAndSendsNothing() {
		click(R.id.service_3);
		((TextView) view(R.id.feedback_text)).setText("   ");
		click(R.id.button_send_feedback);
		// A fixed 3000 ms run is used because the absence of a request cannot be awaited; the
		// wizard must also stay on the free text page.
		host.run(3000);
		assertEquals("Please write your feedback first.", ShadowToast.getTextOfLatestToast());
		assertFalse(host.server.getRequests().contains("POST /addticket/"));
		assertTrue(view(R.id.wizard_page_free_text).isShown());
	}

	@Test
	public void backWarnsOnceWhileATicketIsInProgressAndStartsOverTheSecondTime() {
		click(R.id.service_0);
		// While a ticket is under way, the first back only warns; the second returns the wizard to
		// the service page.
		pressBack();
		assertEquals("Press back again to discard the ticket", ShadowToast.getTextOfLatestToast());
		assertTrue(view(R.id.wizard_page_problem_type).isShown());
		pressBack();
		assertTrue(view(R.id.wizard_page_service).isShown());
		assertFalse(view(R.id.wizard_page_problem_type).isShown());
	}

	/** A data ticket sent, then solved by the operator, and the notification of its pushed update. */
	private Notification solvedTicketNotification() {
		click(R.id.service_1);
		click(R.id.problem_0);
		assertTrue(host.runUntil(() -> !tickets().isEmpty(), 20000));
		BackendServer.Ticket sent = tickets().get(0);
		synchronized (host.server) {
			sent.status = 3;
		}
		return pushSolved(sent);
	}

	/** The push service tells the device that the ticket is solved; the notification it brings. */
	private Notification pushSolved(BackendServer.Ticket sent) {
		Bundle push = new Bundle();
		push.putString("type", "ticket_status_updated");
		push.putString("ticket_id", "" + sent.id);
		// The value 3 matches the status set on the server, and the callers assert that it yields
		// the Solved text.
		push.putString("value", "3");
		host.push(push);
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(
				Context.NOTIFICATION_SERVICE);
		// Exactly one notification is awaited because each test pushes only once.
		assertTrue(host.runUntil(() -> shadowOf(notifications).size() == 1, 10000));
		return shadowOf(notifications).getAllNotifications().get(0);
	}

	private List<BackendServer.Ticket> tickets() {
		// Tickets are looked up by the device id that the server matches to the token the app
		// stored.
		return host.server.getTickets(host.server.getDeviceId(ICEMSettings.getToken(host.app)));
	}

	/**
	 * Counts repeated requests, which contains cannot do, such as the two list fetches in the
	 * feedback test.
	 */
	private int count(String request) {
		int count = 0;
		for (String made : host.server.getRequests()) {
			count += made.equals(request) ? 1 : 0;
		}
		return count;
	}

	private View view(int id) {
		return host.main.get().findViewById(id);
	}

	private static View view(int id, DialogFragment dialog) {
		// Gives null while no dialog is shown or it has no view yet, so callers can poll it inside
		// runUntil.
		return dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(id);
	}

	private DialogFragment dialog() {
		// Gives null while no fragment with this tag has been added.
		return (DialogFragment) host.main.get().getFragmentManager().findFragmentByTag("ticket_dialog");
	}

	private String dialogText(int id) {
		TextView text = (TextView) view(id, dialog());
		return text == null ? null : text.getText().toString();
	}

	private void click(int id) {
		// performClick returns true only when a click listener is set, so a view without one fails
		// here; the 500 ms run lets posted work finish.
		assertTrue(view(id).performClick());
		host.run(500);
	}

	/** The button that the confirmation page holds with the given text. */
	private void clickOnConfirmationPage(int textId) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches any text that contains the string, ignoring case, so exactly
		// one match is asserted before clicking.
		view(R.id.wizard_page_ticket_ready).findViewsWithText(found,
				host.app.getString(textId), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		assertTrue(found.get(0).performClick());
		host.run(500);
	}

	private void pressBack() {
		// Both key events are sent because Activity starts tracking back on key down and handles
		// it on key up.
		host.main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.run(500);
	}
}
