/*
 * Shows a concert ticket's city, place, date, tour image and saved seat (floor, area, row, seat),
 * and lets the user confirm or reset that seat. Confirming shows a dialog listing the seat parts.
 * Its confirm button opens DeviceScanFragment when BleManager reports no connected stick, or
 * PairingFragment with the current stick otherwise. Reset, after its own dialog, blanks the saved
 * seat for this event in GlobalPrefs and replaces this screen with TicketSeatFragment. In
 * resetMode both the toolbar back button and the system back press replace this screen with a
 * ConcertListFragment built from ConcertState.concerts.
 */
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
import app.firmware.update.CancelClickListener;
import app.firmware.update.ConfirmClickListener;
import app.firmware.update.PopupAlertDialog;
import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;
import app.ticket.main.model.ConcertInfo;
import app.ticket.main.model.ConcertState;
import app.util.DensityUtils;

import com.raltebex.txtapp.R;
import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

public class SeatConfirmFragment extends BaseFragment implements View.OnClickListener {
    public ConcertInfo ticket;
    /**
     * When true, both back paths go to the concert list instead of the default back handling.
     */
    public boolean resetMode = false;

    /**
     * The ticket is not copied. onActivityCreated rewrites its four seat fields in place.
     */
    public SeatConfirmFragment(ConcertInfo ticket, boolean resetMode) {
        this.ticket = ticket;
        this.resetMode = resetMode;
    }

    @Override
    public void onBackClicked() {
        if (resetMode) {
            FragmentNavigator.replaceFragment(null, this, new ConcertListFragment(ConcertState.concerts), true);
        } else {
            super.onBackClicked();
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Returning true reports the press as handled. Outside resetMode, false leaves it to the
        // caller's default handling.
        if (resetMode) {
            FragmentNavigator.replaceFragment(null, this, new ConcertListFragment(ConcertState.concerts), true);
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_concert_seat_ok, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(ConcertState.SEAT);
        setBackButtonVisible(true);

        View view = getView();
        TextView city = view.findViewById(R.id.tv_city);
        TextView place = view.findViewById(R.id.tv_place);
        TextView date = view.findViewById(R.id.tv_date);

        city.setText(ticket.city);
        place.setText(ticket.place);
        date.setText(ticket.getDisplayDate());
        // This screen always shows the seat block and hides the no-seat block, whatever the seat
        // fields hold.
        view.findViewById(R.id.ll_no_seat).setVisibility(View.GONE);
        view.findViewById(R.id.ll_seat_info).setVisibility(View.VISIBLE);
        view.findViewById(R.id.btn_reset).setOnClickListener(this);
        view.findViewById(R.id.btn_confirm).setOnClickListener(this);

        // A field that is null or holds the literal text "null" becomes "" on the ticket itself. A
        // row of "null", for example, shows as empty here and is passed as "" to the confirm
        // message.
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
        // Glide.with(this) ties the image load to this fragment's lifecycle.
        Glide.with(this).load(ticket.imageUrl).into(ivTour);

        FirebaseAnalytics.getInstance(getContext())
                .setCurrentScreen(getActivity(), "concert_ticket_confirm", null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm: {
                Context context = getContext();
                String title = getString(R.string.seat_alert_libdown_title);
                // The order floor, area, row, seat must match the placeholders in
                // seat_alert_libdown. The values are already normalized by onActivityCreated.
                Object[] seatParts = {ticket.floor, ticket.area, ticket.row, ticket.seat};
                String message = getResources().getString(R.string.seat_alert_libdown, seatParts);
                String button1String = getString(R.string.confirm);
                String button2String = getString(R.string.cancel);
                DensityUtils.showConfirmDialog(context, title, message, button1String, button2String,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // With no connected stick the user goes to scanning with this
                                // ticket. Otherwise pairing starts with BleManager's current
                                // stick.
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
                Context context = getContext();

                DialogInterface.OnClickListener button1Listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The key is per concert, so eventId 42 gives "SEAT_42". The value is set
                        // to an empty string, not removed.
                        GlobalPrefs.putString(getContext(), "SEAT_" + ticket.eventId, "");
                        // The replace passes true, as the resetMode back paths also do.
                        FragmentNavigator.replaceFragment(null, SeatConfirmFragment.this, new TicketSeatFragment(ticket), true);
                    }
                };

                DialogInterface.OnClickListener button2Listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                // This dialog is built field by field, unlike the confirm dialog. The title and
                // cancel views are made visible, and the listeners are wrapped in
                // ConfirmClickListener and CancelClickListener. If any step throws, the error is
                // only printed and no dialog appears.
                try {
                    PopupAlertDialog alert = DensityUtils.createDialog(context);
                    alert.titleView.setVisibility(View.VISIBLE);
                    alert.titleView.setText(R.string.seat_alert_title);
                    alert.messageView.setText(R.string.seat_alert_reset);
                    alert.confirmView.setText(R.string.confirm);
                    alert.confirmView.setOnClickListener(new ConfirmClickListener(alert, button1Listener));
                    alert.cancelView.setVisibility(View.VISIBLE);
                    alert.cancelView.setText(R.string.cancel);
                    alert.cancelView.setOnClickListener(new CancelClickListener(alert, button2Listener));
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
    public void onDestroyView() {
        super.onDestroyView();
    }
}
