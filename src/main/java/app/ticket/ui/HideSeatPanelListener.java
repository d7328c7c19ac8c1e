/*
 * Click handler that closes the manual seat panel of a TicketSeatFragment: it sets the step
 * indicator in ll_step_layout back to 1 and hides select_seat, the same two steps as the
 * fragment's btn_seat_cancel branch.
 */
package app.ticket.ui;

import android.view.View;

import com.raltebex.txtapp.R;

import app.util.DensityUtils;

public class HideSeatPanelListener implements View.OnClickListener {

    public final TicketSeatFragment fragment;

    public HideSeatPanelListener(TicketSeatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        DensityUtils.setStep(fragment.getView().findViewById(R.id.ll_step_layout), 1);
        fragment.getView().findViewById(R.id.select_seat).setVisibility(View.GONE);
    }
}
