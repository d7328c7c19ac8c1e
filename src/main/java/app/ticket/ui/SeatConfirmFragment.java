package app.ticket.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ble.BleManager;
import app.firmware.update.DialogCancelListener;
import app.firmware.update.PopupAlertDialog;
import app.firmware.update.PopupAlertDialog.DialogButtonListener;
import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;
import app.model.ConcertInfo;
import app.model.ConcertState;
import common.util.DensityUtils;

import com.raltebex.txtapp.R;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Shows the seat stored for a ticket. Confirm moves on to device scan or pairing, and reset sends
 * the user back to seat selection.
 */
public class SeatConfirmFragment extends BaseFragment implements View.OnClickListener {
    public ConcertInfo ticket;
    public boolean resetMode = false;

    public SeatConfirmFragment(ConcertInfo ticket, boolean resetMode) {
        this.ticket = ticket;
        this.resetMode = resetMode;
    }

    @Override
    public void onBackClicked() {
        // In reset mode, back always goes to the concert list instead of the default back
        // handling.
        if (resetMode) {
            FragmentNavigator.replaceFragment(null, this, new ConcertListFragment(ConcertState.LIST), true);
        } else {
            super.onBackClicked();
        }
    }

    @Override
    public boolean canShowLoading() {
        // Performs the same redirect as onBackClicked, and returns true only in reset mode.
        if (resetMode) {
            FragmentNavigator.replaceFragment(null, this, new ConcertListFragment(ConcertState.LIST), true);
            return true;
        }
        return false;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_concert_seat_ok, container);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        setTitle(ConcertState.SEAT);
        setBackButtonVisible(true);

        View view = H;
        TextView city = view.findViewById(R.id.tv_city);
        TextView place = view.findViewById(R.id.tv_place);
        TextView date = view.findViewById(R.id.tv_date);

        city.setText(ticket.city);
        place.setText(ticket.place);
        date.setText(ticket.getDateText());
        view.findViewById(R.id.ll_no_seat).setVisibility(View.GONE);
        view.findViewById(R.id.ll_seat_info).setVisibility(View.VISIBLE);
        view.findViewById(R.id.btn_reset).setOnClickListener(this);
        view.findViewById(R.id.btn_confirm).setOnClickListener(this);

        // A literal "null" string counts as missing, the same as null. The fields are overwritten
        // on the ticket itself, so the blanks also reach the confirm message built on click.
        if (ticket.floor == null || ticket.floor.equals("null"))
            ticket.floor = "";
        if (ticket.area == null || ticket.area.equals("null"))
            ticket.area = "";
        if (ticket.row == null || ticket.row.equals("null"))
            ticket.row = "";
        if (ticket.seat == null || ticket.seat.equals("null"))
            ticket.seat = "";

        ((TextView) view.findViewById(R.id.tv_floor)).setText(ticket.floor);
        ((TextView) view.findViewById(R.id.tv_area)).setText(ticket.area);
        ((TextView) view.findViewById(R.id.tv_row)).setText(ticket.row);
        ((TextView) view.findViewById(R.id.tv_seat)).setText(ticket.seat);
        DensityUtils.setStep(view.findViewById(R.id.ll_step_layout), 3);

        ImageView ivTour = view.findViewById(R.id.iv_tour);
        ((c.d.a.j) c.d.a.b_2.a(this).a(ticket.imageUrl).a()).a(ivTour);

        FirebaseAnalytics.getInstance(k())
                .setCurrentScreen(g(), "concert_ticket_confirm", null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm: {
                Context context = k();
                String title = b(R.string.seat_alert_libdown_title);
                // The order floor, area, row, seat must match the format arguments of
                // seat_alert_libdown.
                Object[] asd = {ticket.floor, ticket.area, ticket.row, ticket.seat};
                String message = r().getString(R.string.seat_alert_libdown, asd);
                String button1String = b(R.string.confirm);
                String button2String = b(R.string.cancel);
                DensityUtils.showConfirmDialog(context, title, message, button1String, button2String,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // With no stick connected, the flow goes to device scan first.
                                // Otherwise it goes straight to pairing with the current stick.
                                // Both are added on top of this screen.
                                if (!BleManager.getInstance().isStickConnected())
                                    FragmentNavigator.addFragment(null, SeatConfirmFragment.this, new DeviceScanFragment(ticket));
                                else FragmentNavigator.addFragment(null, SeatConfirmFragment.this, new PairingFragment(BleManager.getInstance().stick, true, ticket));
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
            break;
            case R.id.btn_reset:    // clears the saved seat and goes back to seat selection
            {
                Context context = k();

                DialogInterface.OnClickListener button1Listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The key is per ticket, so id 42 gives "SEAT_42". The value is set to an
                        // empty string, not removed.
                        GlobalPrefs.putString(k(), "SEAT_" + ticket.id, "");
                        FragmentNavigator.replaceFragment(null, SeatConfirmFragment.this, new TicketSeatFragment(ticket), true);
                    }
                };

                DialogInterface.OnClickListener button2Listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                // Any exception while building the dialog is only printed, so the reset dialog is
                // not shown and nothing changes.
                try {
                    PopupAlertDialog alert = DensityUtils.createDialog(context);
                    alert.titleView.setVisibility(View.VISIBLE);
                    alert.titleView.setText(R.string.seat_alert_title);
                    alert.messageView.setText(R.string.seat_alert_reset);
                    alert.confirmButton.setText(R.string.confirm);
                    alert.confirmButton.setOnClickListener(new DialogButtonListener(alert, button1Listener));
                    alert.cancelButton.setVisibility(View.VISIBLE);
                    alert.cancelButton.setText(R.string.cancel);
                    alert.cancelButton.setOnClickListener(new DialogCancelListener(alert, button2Listener));
                    alert.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void x() {
        super.x();
    }
}
