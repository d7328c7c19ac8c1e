package app.ticket.ui;

import android.view.View;

import com.raltebex.txtapp.R;

import app.ticket.main.net.SaveCallback;
import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;

public class SeatSaveCallback implements SaveCallback {

    public final TicketSeatFragment fragment;

    public SeatSaveCallback(TicketSeatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(String result) {
        fragment.hideLoading();

        GlobalPrefs.putString(fragment.k(), "SEAT_" + fragment.ticket.eventId,
                new StringBuilder()
                        .append(fragment.ticket.ticketIdx).append("/")
                        .append(fragment.ticket.floor).append("/")
                        .append(fragment.ticket.area).append("/")
                        .append(fragment.ticket.row).append("/")
                        .append(fragment.ticket.seat).toString());

        fragment.H.findViewById(R.id.select_seat).setVisibility(View.GONE);

        FragmentNavigator.addFragment(null, fragment, new SeatConfirmFragment(fragment.ticket, false));
        FragmentNavigator.removeFragmentSilently(fragment);
    }

    @Override
    public void onFailure(String msg) {
        fragment.hideLoading();
    }
}
