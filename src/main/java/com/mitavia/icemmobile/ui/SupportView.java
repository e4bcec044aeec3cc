/*
 * Fragment that lists the user's support tickets and opens a details dialog for the one tapped. On
 * each onResume it reloads the list from TicketInfoCache, and setTickets keeps only the tickets
 * whose isMy() is true, in reverse cache order. Tapping a row opens a TicketDialog. If a
 * SupportViewListener is set, it also marks the dialog busy and asks the listener for fresh data
 * on that ticket. setTicketInfo takes the result: it refreshes the open dialog, writes a status
 * change into the cache, saves the cache, reloads the list, and clears the busy state.
 * TicketAdapter renders each row, with a blank fallback for tickets whose report type is negative.
 */
package com.mitavia.icemmobile.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitavia.icemengine.model.TicketInfo;
import com.mitavia.icemengine.model.storage.TicketInfoCache;
import com.mitavia.icemengine.utils.QDLog;
import com.mitavia.icemengine.utils.TimeUtil;
import com.mitavia.icemmobile.R;

import java.util.ArrayList;
import java.util.List;

public class SupportView extends Fragment {
    private static final String TAG = "SupportView";
    /**
     * Set by the host through setSupportViewListener. While it is null, selecting a ticket only
     * opens the dialog and requests nothing.
     */
    SupportViewListener mListener;
    private TicketAdapter mTicketAdapter;
    /**
     * The most recently opened dialog. It is kept after dismissal, so setTicketInfo still updates
     * it and the cache when the popup is no longer on screen.
     */
    private TicketDialog mTicketDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<TicketInfo> tickets = new ArrayList<TicketInfo>();
        // The adapter is created once, with an empty list, in onCreate, so it outlives view
        // recreation. onCreateView only attaches it to the new ListView, and the tickets arrive in
        // onResume.
        mTicketAdapter = new TicketAdapter(getActivity(), R.layout.ticketrow, tickets);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        QDLog.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.support, container, false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ListView ticketList = (ListView) view.findViewById(R.id.ticket_list);
        ticketList.setAdapter(mTicketAdapter);
        ticketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's filtered, reversed order built by setTickets,
                // not the cache order.
                TicketInfo ticket = mTicketAdapter.getItem(position);

                if (ticket != null) {
                    // show popup
                    onTicketSelected(ticket);
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        QDLog.d(TAG, "onResume");

        super.onResume();

        // load any ticket list changes
        loadTickets();
    }

    /**
     * Respond to user selection of list item.
     */
    private void onTicketSelected(TicketInfo aTicket) {
        mTicketDialog = new TicketDialog();
        mTicketDialog.setTicket(aTicket);
        mTicketDialog.show(getFragmentManager(), "ticket_dialog");

        if (mListener != null) {
            // The busy state is set before the request, and it is cleared in setTicketInfo when a
            // result arrives.
            mTicketDialog.setProcessing(true);
            mListener.getTicketFromService(aTicket.getTicketId());
        }
    }

    /**
     * Load tickets from the TicketInfoCache
     */
    private void loadTickets() {
        QDLog.d(TAG, "loadTickets");

        Activity activity = getActivity();
        // getActivity() is null while the fragment is detached. In that case, and when no context
        // or cache is available, the list is left unchanged.
        if (activity != null) {
            QDLog.d(TAG, "getApplicationContext");
            Context context = activity.getApplicationContext();
            if (context != null) {
                QDLog.d(TAG, "getInstance");
                TicketInfoCache cache = TicketInfoCache.getInstance(context);
                if (cache != null) {
                    QDLog.d(TAG, "getTicketList");
                    // retrieve the saved tickets
                    List<TicketInfo> tickets = cache.getTicketList();
                    QDLog.d(TAG, "getTicketList:" + tickets.size());

                    // set list into adapter
                    setTickets(tickets);
                }
            }
        }
    }

    /**
     * Update Tickets displayed in the list
     * 
     * @param tickets
     */
    public void setTickets(List<TicketInfo> tickets) {
        if (mTicketAdapter != null) {
            mTicketAdapter.clear();

            // The loop walks from the end of the list. With cached tickets [A, B, C], where only A
            // and C return isMy() true, the adapter receives C and then A.
            int size = tickets.size();
            for (int i = 0; i < size; i += 1) {
                // add to the adapter in reverse order
                TicketInfo ticket = tickets.get(size - i - 1);
                if (ticket.isMy()) {
                    mTicketAdapter.add(ticket);
                }
            }

            mTicketAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Update a ticket
     * update the ticket if open
     * update the ticket in the cache
     * 
     * @param ticket
     */
    public void setTicketInfo(TicketInfo ticket) {
        if (mTicketDialog != null) {
            if (ticket != null) {
                // update dialog if it is open and still shows this ticket
                if (mTicketDialog.mTicket.getTicketId() == ticket.getTicketId()) {
                    mTicketDialog.setTicket(ticket);
                    mTicketDialog.onNewValues();
                }

                TicketInfoCache cache = TicketInfoCache.getInstance(getActivity());
                if (null == cache) {
                    return;
                }
                // update the cache for this list item
                List<TicketInfo> tickets = cache.getTicketList();
                // Cache entries are matched by ticket id, and only a status difference triggers
                // the update, save and list reload. A change in other fields leaves the cache
                // alone. The break stops at the first match, so any later entry with the same id
                // is left as it was.
                for (int i = 0; i < tickets.size(); i++) {
                    TicketInfo tk = tickets.get(i);
                    if (tk.getTicketId() == ticket.getTicketId()) {
                        if (tk.getTicketStatus() != ticket.getTicketStatus()) {
                            // changed so update it in the cache
                            cache.update(i, ticket);
                            // save the cache
                            TicketInfoCache.saveCache(getActivity(), cache);

                            // update view adapter
                            loadTickets();
                        }
                        break;
                    }
                }
            }

            // hide progress bar
            mTicketDialog.setProcessing(false);
        }
    }

    /**
     * The interface that must be implemented in the activity to use Support View.
     */
    public interface SupportViewListener {
        /**
         * Receives the id of the tapped ticket each time a row is selected while a listener is
         * set.
         */
        void getTicketFromService(int ticketId);
    }

    public void setSupportViewListener(SupportViewListener aListener) {
        mListener = aListener;
    }

    /** A ticket adapter class. */
    public class TicketAdapter extends ArrayAdapter<TicketInfo> {

        public TicketAdapter(Context context, int textViewResourceId, List<TicketInfo> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the list supplies one and inflates ticketrow otherwise. For
            // a null item, convertView is returned unchanged.
            TicketInfo ticket = super.getItem(position);
            View view = convertView;
            if (ticket != null) {
                if (view == null) {
                    LayoutInflater vi =
                            (LayoutInflater) getActivity().getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.ticketrow, null);
                }

                TextView type = (TextView) view.findViewById(R.id.ticket_type);
                TextView time = (TextView) view.findViewById(R.id.ticket_time);
                TextView status = (TextView) view.findViewById(R.id.ticket_status);
                ImageView serviceIcon = (ImageView) view.findViewById(R.id.service_type_icon);

                // if report type error, display error in row
                if (ticket.getReportType() < 0) {
                    type.setText("Invalid report");
                    time.setText("");
                    status.setText("");
                    serviceIcon.setImageDrawable(null);
                }
                else {
                    type.setText(ticket.getReportTypeAsResourceId());
                    time.setText(TimeUtil.millisecondsToTicketTimeFormat(ticket.getTimeStamp()));
                    status.setText(ticket.getStatusAsResourceId());
                    status.setTextColor(getResources().getColor(
                            ticket.getStatusTextColorResourceId()));
                    serviceIcon.setImageResource(ticket.getServiceIconResourceId());
                }
            }

            return view;
        }
    }

}
