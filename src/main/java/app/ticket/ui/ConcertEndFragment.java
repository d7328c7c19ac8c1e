/*
 * Shows the final step of the seat flow for one ConcertInfo: city, place, date, floor, area, row
 * and seat, with the step indicator set to 4. The seat arrives through a constructor.
 * onActivityCreated() fills the views, picks one of two bottom button rows, logs the screen to
 * Firebase Analytics and stores the event id under fw_event in GlobalPrefs. Confirm and go-main
 * return to MainActivity's home. Reset clears the stored SEAT_ and fw_event values and swaps this
 * screen for TicketSeatFragment with the same seat.
 */
package app.ticket.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;
import app.ticket.main.model.ConcertInfo;
import app.ticket.main.model.ConcertState;
import app.util.DensityUtils;

import com.raltebex.txtapp.R;
import com.raltebex.txtapp.activity.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ConcertEndFragment extends BaseFragment implements View.OnClickListener {

    /**
     * True shows ll_bottom_buttons_2; false shows ll_bottom_buttons.
     */
    public boolean showAlternateButtons;
    public ConcertInfo seatInfo;

    /**
     * Uses the standard bottom button row.
     */
    public ConcertEndFragment(ConcertInfo seat){
        super();

        showAlternateButtons = false;
        seatInfo = seat;
    }

    /**
     * Lets the caller choose the alternate bottom button row.
     */
    public ConcertEndFragment(ConcertInfo seat, boolean alternate) {
        this.seatInfo = seat;
        showAlternateButtons = alternate;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title comes from the shared ConcertState.concertTitle, not from seatInfo. A null
        // there shows the image title instead.
        setTitle(ConcertState.concertTitle);
        setBackButtonVisible(true);

        View view = getView();

        TextView tvCity = (TextView) view.findViewById(R.id.tv_city);
        TextView tvPlace = (TextView) view.findViewById(R.id.tv_place);
        TextView tvDate = (TextView) view.findViewById(R.id.tv_date);

        tvCity.setText(seatInfo.city);
        tvPlace.setText(seatInfo.place);
        tvDate.setText(seatInfo.getDisplayDate());

        // The no-seat block is hidden and the seat block shown unconditionally on this screen.
        view.findViewById(R.id.ll_no_seat)
                .setVisibility(View.GONE);

        view.findViewById(R.id.ll_seat_info)
                .setVisibility(View.VISIBLE);

        view.findViewById(R.id.btn_confirm).setOnClickListener(this);
        view.findViewById(R.id.btn_resetseat).setOnClickListener(this);
        view.findViewById(R.id.btn_gomain).setOnClickListener(this);

        // A missing value and the literal text "null" both become empty. The cleaned values are
        // written back into seatInfo, which the reset button passes on to TicketSeatFragment.
        if(seatInfo.floor == null || seatInfo.floor.equals("null")) seatInfo.floor = "";
        if(seatInfo.area == null || seatInfo.area.equals("null")) seatInfo.area = "";
        if(seatInfo.row == null || seatInfo.row.equals("null")) seatInfo.row = "";
        if(seatInfo.seat == null || seatInfo.seat.equals("null")) seatInfo.seat = "";

        ((TextView)view.findViewById(R.id.tv_floor)).setText(seatInfo.floor);
        ((TextView)view.findViewById(R.id.tv_area)).setText(seatInfo.area);
        ((TextView)view.findViewById(R.id.tv_row)).setText(seatInfo.row);
        ((TextView)view.findViewById(R.id.tv_seat)).setText(seatInfo.seat);

        GlobalPrefs.getString(getContext(), "SEAT_" + seatInfo.eventId);

        DensityUtils.setStep(view.findViewById(R.id.ll_step_layout),
                4);

        if(showAlternateButtons) {
            getView().findViewById(R.id.ll_bottom_buttons_2).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ll_bottom_buttons).setVisibility(View.GONE);
        }else {
            getView().findViewById(R.id.ll_bottom_buttons_2).setVisibility(View.GONE);
            getView().findViewById(R.id.ll_bottom_buttons).setVisibility(View.VISIBLE);
        }

        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "concert_step_end", null);
        // Stores the event id as text, so eventId 7 becomes "7". The reset button sets it back to
        // an empty string.
        GlobalPrefs.putString(getContext(), "fw_event", Integer.toString(seatInfo.eventId));

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_concert_end, container);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Both buttons go home through MainActivity and leave the stored seat values as they
            // are.
            case R.id.btn_confirm:
            case R.id.btn_gomain:
                ((MainActivity)getActivity()).goHome();
                break;

            case R.id.btn_resetseat:
                // Both stored values are cleared before the seat picker is added. This fragment is
                // then dropped through removeFragmentSilently.
                GlobalPrefs.putString(getContext(), "SEAT_" + seatInfo.eventId, "");
                GlobalPrefs.putString(getContext(), "fw_event", "");
                FragmentNavigator.addFragment(view, this, new TicketSeatFragment(seatInfo));
                FragmentNavigator.removeFragmentSilently(this);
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
