/*
 * Shows the user's concerts as a flippable stack of cards, one per ConcertInfo, each with a day
 * countdown, city, place, date and logo. The fragment copies the list it is given, then in
 * onActivityCreated builds ConcertListAdapter over that copy and hands it to the
 * FlippableStackView. Pressing a card's select button looks up a seat string saved under "SEAT_"
 * plus the event id. With none saved it opens TicketSeatFragment. Otherwise it parses the seat
 * into the ConcertInfo and opens ConcertEndFragment or SeatConfirmFragment, depending on the
 * "fw_event" preference.
 */
package app.ticket.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bartoszlipinski.flippablestackview.FlippableStackView;
import com.bumptech.glide.Glide;
import com.raltebex.txtapp.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import shared.stack.pager.StackAdapter;

import app.ticket.main.model.ConcertInfo;
import app.ticket.main.model.ConcertState;
import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;

import java.util.ArrayList;
import java.util.Calendar;

public class ConcertListFragment extends BaseFragment {

    public ArrayList<ConcertInfo> concerts = new ArrayList<>();

    public ConcertListAdapter adapter;
    public FlippableStackView stackView;

    /**
     * Copies the caller's elements into this fragment's own list, so later additions or removals
     * on the caller's list do not change what the pager shows; the ConcertInfo objects themselves
     * are shared, not copied.
     */
    public ConcertListFragment(ArrayList<ConcertInfo> concerts)
    {
        this.concerts.clear();
        this.concerts.addAll(concerts);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(ConcertState.CONCERT);
        setBackButtonVisible(true);

        // getView() is non-null here because onActivityCreated runs after onCreateView has
        // returned the inflated layout.
        stackView = getView().findViewById(R.id.stack_view);
        stackView.setRotation(180);

        // The adapter keeps this same list instance, and setStack is given its size, so the stack
        // count and getCount agree at this point.
        adapter = new ConcertListAdapter(getContext(), concerts);
        stackView.setAdapter(adapter);
        stackView.setStack(concerts.size(), StackAdapter.Settings.HORIZONTAL);

        adapter.notifyDataSetChanged();

        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "concert_list", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_concertlist, container);
    }

    /**
     * Builds each concert card on demand. The page key returned by instantiateItem is the card
     * view itself, which is why isViewFromObject compares by identity and destroyItem casts the
     * key back to a View.
     */
    public class ConcertListAdapter extends PagerAdapter {

        public ArrayList<ConcertInfo> concerts;
        public LayoutInflater inflater;
        public ConcertListAdapter(Context context, ArrayList<ConcertInfo> concerts) {
            super();
            this.concerts = concerts;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return concerts.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return (v == obj);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is inflated without a parent and attached by hand below, because a
            // PagerAdapter must add each page view to the container itself.
            View contentView = inflater.inflate(R.layout.item_concertlist, null, false);
            TextView tvDate = (TextView) contentView.findViewById(R.id.tv_dday);
            TextView tvCity = (TextView) contentView.findViewById(R.id.tv_city);
            TextView tvPlace = (TextView) contentView.findViewById(R.id.tv_place);
            TextView tvInfo = (TextView) contentView.findViewById(R.id.tv_date);
            ImageView ivLogo = (ImageView) contentView.findViewById(R.id.iv_logo);

            ConcertInfo info = concerts.get(position);

            Calendar dday = info.getCalendar();

            int year = dday.get(Calendar.YEAR);
            int month = dday.get(Calendar.MONTH) + 1; // Calendar months are zero-based
            int day = dday.get(Calendar.DAY_OF_MONTH);

            // Days left until the concert date, counted from the current time
            Calendar today = Calendar.getInstance();
            long systemTimeMillis = today.getTimeInMillis();
            // set() changes only the date fields and keeps the current hour, minute, second and
            // millisecond, so the difference is a whole number of days apart from daylight-saving
            // shifts. For a concert three days ahead it is 259,200,000 ms, and daysRemain is 3.
            today.set(year, month - 1, day);
            long concertTimeMillis = today.getTimeInMillis();
            long milliSeconds = concertTimeMillis - systemTimeMillis;
            // Integer division truncates toward zero, so a concert today gives 0 and past dates
            // give negative counts; yesterday gives -1.
            long daysRemain = milliSeconds / (24 * 60 * 60 * 1000);

            tvDate.setText("D-" + Long.toString(daysRemain));
            tvCity.setText(info.city);
            tvPlace.setText(info.place);
            tvInfo.setText(info.getDisplayDate());

            // Passing the fragment to Glide ties this image request to the fragment's lifecycle.
            Glide.with(ConcertListFragment.this)
                    .load(info.logoUrl)
                    .into(ivLogo);

            View btnSelect = contentView.findViewById(R.id.tv_select);
            // The ConcertInfo is stored in the button's tag, so the listener reads this card's own
            // concert when clicked instead of capturing a position.
            btnSelect.setTag(info);
            btnSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConcertInfo selectedConcert = (ConcertInfo)v.getTag();
                    // This key holds the "ticketIdx/floor/area/row/seat" string that
                    // SeatSaveCallback writes after a seat download succeeds; null or empty means
                    // no seat is saved for this event yet.
                    String seatInfo = GlobalPrefs.getString(ConcertListFragment.this.getContext(), "SEAT_" + selectedConcert.eventId);
                    if(seatInfo == null || seatInfo.length() == 0) {
                        FragmentNavigator.addFragment(v, ConcertListFragment.this, new TicketSeatFragment(selectedConcert));
                        return;
                    }

                    // The split expects that five-part order: "12/1F/A/3/15" gives ticketIdx 12,
                    // floor 1F, area A, row 3 and seat 15. parseInt throws if the first part is
                    // not a number.
                    String[] seatInfoArray = seatInfo.split("/");
                    selectedConcert.ticketIdx = Integer.parseInt(seatInfoArray[0]);
                    selectedConcert.floor = seatInfoArray[1];
                    selectedConcert.area = seatInfoArray[2];
                    selectedConcert.row = seatInfoArray[3];
                    selectedConcert.seat = seatInfoArray[4];

                    String eventId = GlobalPrefs.getString(ConcertListFragment.this.getContext(), "fw_event");

                    // eventId is an int, so it is turned into a string before the comparison; a
                    // missing preference takes the SeatConfirmFragment branch.
                    if(eventId != null && eventId.equals(Integer.toString(selectedConcert.eventId)))
                        FragmentNavigator.addFragment(v, ConcertListFragment.this, new ConcertEndFragment(selectedConcert, true));
                    else
                        FragmentNavigator.addFragment(v, ConcertListFragment.this, new SeatConfirmFragment(selectedConcert, false));
                }
            });

            container.addView(contentView);
            return contentView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
