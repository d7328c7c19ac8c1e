/*
 * Finishes a seat selection once the event library file download reports back. On success it
 * stores the ticket's seat as "ticketIdx/floor/area/row/seat" under "SEAT_" plus the event id,
 * hides the seat panel, and replaces the TicketSeatFragment with a SeatConfirmFragment. On failure
 * it only clears the loading indicator and leaves the fragment as it was.
 */
package app.ticket.ui;

import android.view.View;

import com.raltebex.txtapp.R;

import app.network.DownloadCallback;
import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;

public class SeatSaveCallback implements DownloadCallback {

    public final TicketSeatFragment fragment;

    public SeatSaveCallback(TicketSeatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDownloadComplete(String result) {
        fragment.hideLoading();

        // ConcertListFragment splits this string on "/" in this same field order, so the order
        // here must stay in step with that parser. Every saved value comes from fragment.ticket,
        // which TicketDownloadCallback or downloadTicket filled in earlier.
        GlobalPrefs.putString(fragment.getContext(), "SEAT_" + fragment.ticket.eventId,
                new StringBuilder()
                        .append(fragment.ticket.ticketIdx).append("/")
                        .append(fragment.ticket.floor).append("/")
                        .append(fragment.ticket.area).append("/")
                        .append(fragment.ticket.row).append("/")
                        .append(fragment.ticket.seat).toString());

        fragment.getView().findViewById(R.id.select_seat).setVisibility(View.GONE);

        // SeatConfirmFragment receives the same ConcertInfo whose seat was just saved.
        FragmentNavigator.addFragment(null, fragment, new SeatConfirmFragment(fragment.ticket, false));
        FragmentNavigator.removeFragmentSilently(fragment);
    }

    @Override
    public void onDownloadFailed(String msg) {
        fragment.hideLoading();
    }
}
