/*
 * Lets the user attach a seat to one concert ticket, either by choosing floor, area, row and seat
 * on four wheel pickers or by scanning a QR code. The manual path runs from btn_seat_ok through a
 * confirm dialog to a seat lookup request that TicketDownloadCallback answers. The QR path runs
 * from qrCallback into downloadTicket, whose inline callback handles the reply the same way. On a
 * 200 reply both paths call downloadEventLib, which saves the returned file as event.lib and hands
 * off to SeatSaveCallback. The shared ticket ConcertInfo is filled in by these callbacks.
 */
package app.ticket.ui;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltebex.txtapp.R;
import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.ticket.main.model.ConcertInfo;
import app.ticket.main.model.ConcertState;
import app.ticket.main.model.SeatInfo;
import app.network.FileDownloadTask;
import app.network.JsonTask;
import app.network.RequestCallback;
import app.fragment.FragmentNavigator;
import app.util.DensityUtils;

import io.itimetraveler.widget.picker.WheelPicker;
import picker.holder.ValueHolder;
import picker.provider.WheelCountProvider;

import java.io.File;

import org.json.JSONObject;

public class TicketSeatFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Shared with the callbacks in this package, which write ticketIdx, floor, area, row and seat
     * into it before SeatSaveCallback saves them.
     */
    public ConcertInfo ticket;

    /**
     * The pickers are set only in onActivityCreated, and only when ticket.seatInfo is non-null;
     * the btn_seat_ok branch reads them and ticket.seatInfo on that assumption.
     */
    public WheelPicker floorPicker;
    public WheelPicker areaPicker;
    public WheelPicker rowPicker;
    public WheelPicker numberPicker;

    public TicketSeatFragment(ConcertInfo concertInfo) {
        this.ticket = concertInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_concert_seat_input, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(ConcertState.CONCERT);
        setBackButtonVisible(true);

        View contentView = getView();
        TextView tvCity = contentView.findViewById(R.id.tv_city);
        TextView tvPlace = contentView.findViewById(R.id.tv_place);
        TextView tvInfo = contentView.findViewById(R.id.tv_date);

        tvCity.setText(ticket.city);
        tvPlace.setText(ticket.place);
        tvInfo.setText(ticket.getDisplayDate());

        // qrTicketEnabled chooses between the two-button row and the one-button row. Listeners are
        // attached below to buttons in both rows, so every id looked up there must exist in the
        // layout.
        if(ticket.qrTicketEnabled) {
            contentView.findViewById(R.id.ll_two_buttons).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.ll_one_button).setVisibility(View.GONE);
        }
        else {
            contentView.findViewById(R.id.ll_one_button).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.ll_two_buttons).setVisibility(View.GONE);
        }

        contentView.findViewById(R.id.btn_input_seat).setOnClickListener(this);
        contentView.findViewById(R.id.btn_qrcode_scan).setOnClickListener(this);
        contentView.findViewById(R.id.btn_input_seat2).setOnClickListener(this);
        contentView.findViewById(R.id.btn_seat_ok).setOnClickListener(this);
        contentView.findViewById(R.id.btn_seat_cancel).setOnClickListener(this);

        // The seat panel starts hidden with the step indicator at 1; the manual-entry buttons
        // later show the panel and move the step to 2.
        getView().findViewById(R.id.ll_step_2_seat).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.select_seat).setVisibility(View.GONE);

        SeatInfo seatInfo = ticket.seatInfo;
        if(seatInfo != null)
        {
            // A null list counts as zero entries; for example, seats == null gives numberCount 0.
            int floorCount = seatInfo.floors == null ? 0 : seatInfo.floors.size();
            int areaCount = seatInfo.areas == null ? 0 : seatInfo.areas.size();
            int rowCount = seatInfo.rows == null ? 0 : seatInfo.rows.size();
            int numberCount = seatInfo.seats == null ? 0 : seatInfo.seats.size();

            floorPicker = getView().findViewById(R.id.wp_floor);
            // The first argument tags the wheel kind: 1 floor, 2 area, 3 row, 4 seat number.
            floorPicker.setAdapter(new SeatWheelAdapter(1, floorCount));

            areaPicker = getView().findViewById(R.id.wp_area);
            areaPicker.setAdapter(new SeatWheelAdapter(2, areaCount));

            rowPicker = getView().findViewById(R.id.wp_row);
            rowPicker.setAdapter(new SeatWheelAdapter(3, rowCount));

            numberPicker = getView().findViewById(R.id.wp_number);
            numberPicker.setAdapter(new SeatWheelAdapter(4, numberCount));

            View seatPanelView = getView().findViewById(R.id.select_seat);
            // Tapping the panel itself closes it through HideSeatPanelListener.
            seatPanelView.setOnClickListener(new HideSeatPanelListener(this));
        }

        DensityUtils.setStep(contentView.findViewById(R.id.ll_step_layout), 1);

        ImageView ivTour = (ImageView) contentView.findViewById(R.id.iv_tour);
        Glide.with(this)
            .load(ticket.imageUrl)
            .into(ivTour);

        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "concert_ticket_prepare", null);
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        switch (id)
        {
            // Both manual-entry button ids lead to the same step-2 panel.
            case R.id.btn_input_seat:
            case R.id.btn_input_seat2:
            {
                FragmentNavigator.disableViewTemporarily(view);

                DensityUtils.setStep(getView().findViewById(R.id.ll_step_layout), 2);
                FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "concert_ticket_manual", null);

                getView().findViewById(R.id.select_seat).setVisibility(View.VISIBLE);
                break;
            }

            case R.id.btn_qrcode_scan:
            {
                FragmentNavigator.disableViewTemporarily(view);

                // checkPermission is given request code 20001. When it returns false,
                // onRequestPermissionsResult opens the scanner if the user grants the camera
                // permission.
                if(DensityUtils.checkPermission(this, android.Manifest.permission.CAMERA, 20001))
                {
                    FragmentNavigator.addFragment(view, this, new QrScanFragment(QrScanFragment.TYPE_TICKET, qrCallback));
                }

                break;
            }

            case R.id.btn_seat_ok: {

                FragmentNavigator.disableViewTemporarily(view);

                // Each part defaults to an empty string and is read from its picker only when the
                // matching seatInfo list has entries, so a level with no list is sent empty.
                String floor = "";
                String area = "";
                String row = "";
                String number = "";

                if(ticket.seatInfo.floors != null && ticket.seatInfo.floors.size() > 0) {
                    int[] indexArray = floorPicker.getSelectedPositions();
                    // The first selected position indexes the list; floors ["1F", "2F"] with
                    // position 1 gives "2F".
                    floor = ticket.seatInfo.floors.get(indexArray[0]);
                }

                if(ticket.seatInfo.areas != null && ticket.seatInfo.areas.size() > 0) {
                    int[] indexArray = areaPicker.getSelectedPositions();
                    area = ticket.seatInfo.areas.get(indexArray[0]);
                }

                if(ticket.seatInfo.rows != null && ticket.seatInfo.rows.size() > 0) {
                    int[] indexArray = rowPicker.getSelectedPositions();
                    row = ticket.seatInfo.rows.get(indexArray[0]);
                }

                if(ticket.seatInfo.seats != null && ticket.seatInfo.seats.size() > 0) {
                    int[] indexArray = numberPicker.getSelectedPositions();
                    number = ticket.seatInfo.seats.get(indexArray[0]);
                }

                // The anonymous listener below can only capture effectively final locals, and
                // floor through number are reassigned above, so final copies are taken.
                final String floorCopy = floor;
                final String areaCopy = area;
                final String rowCopy = row;
                final String numberCopy = number;

                String confirmAlertTitle = getString(R.string.seat_alert_title);
                // The four values fill the placeholders of seat_alert_confirm in the order floor,
                // area, row, number.
                String confirmAlertMsg = getResources().getString(R.string.seat_alert_confirm, floor, area, row, number);

                String confirm = getString(R.string.confirm);
                String cancel = getString(R.string.cancel);

                DensityUtils.showConfirmDialog(getContext(), confirmAlertTitle, confirmAlertMsg, confirm, cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                int eventId = ticket.eventId;
                                String safeFloor = floorCopy;
                                String safeArea = areaCopy;
                                String safeRow = rowCopy;
                                String safeNumber = numberCopy;

                                // These checks catch null elements inside the seatInfo lists; the
                                // picker defaults above are already empty strings.
                                if(safeFloor == null) safeFloor = "";
                                if(safeArea == null) safeArea = "";
                                if(safeRow == null) safeRow = "";
                                if(safeNumber == null) safeNumber = "";

                                final TicketSeatFragment fragment = TicketSeatFragment.this;
                                fragment.showLoading();

                                // Each seat part is percent-encoded with Uri.encode, so "A 1"
                                // becomes "A%201". The event id is formatted with %d, and the date
                                // parameter is inserted exactly as getDateParam returns it.
                                final String downURI = String.format("http://concert-api.example:8080/api/lib-down?event_id=%d&type=seat&floor=%s&area=%s&row=%s&seat=%s&date=%s", eventId, Uri.encode(safeFloor), Uri.encode(safeArea), Uri.encode(safeRow), Uri.encode(safeNumber), fragment.ticket.getDateParam());

                                JsonTask task = new JsonTask();
                                // The reply goes to TicketDownloadCallback, which hides the
                                // loading indicator shown just above.
                                task.callback = new TicketDownloadCallback(fragment);
                                task.execute(downURI, "");
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                break;
            }

            case R.id.btn_seat_cancel: {

                // This is the same reset HideSeatPanelListener performs: the step goes back to 1
                // and the panel is hidden.
                DensityUtils.setStep(getView().findViewById(R.id.ll_step_layout), 1);
                getView().findViewById(R.id.select_seat).setVisibility(View.GONE);

                break;
            }
        }
    }

    /**
     * Only requestCode 0 starts a ticket download, with the scanned text used as the ticket id;
     * other codes are ignored.
     */
    public QrScanFragment.ResultListener qrCallback = new QrScanFragment.ResultListener() {
        @Override
        public void onResult(int requestCode, String result) {

            if(requestCode == 0)
            {
                downloadTicket(ticket.eventId, result);
            }
        }
    };

    /**
     * Requests the seat bound to a scanned ticket code. The reply handling mirrors
     * TicketDownloadCallback, including the alert cases and a partly updated ticket if a later key
     * is missing.
     */
    public final void downloadTicket(int eventId, String code)
    {
        final TicketSeatFragment fragment = this;
        final String downURI = String.format("http://concert-api.example:8080/api/lib-down?event_id=%d&ticket_id=%s&date=%s", eventId, Uri.encode(code), ticket.getDateParam());

        JsonTask task = new JsonTask();
        task.callback = new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                fragment.hideLoading();

                if(result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // This int code shadows the String parameter of downloadTicket, so inside
                        // the callback code is the response status, not the scanned value.
                        int code = jsonObject.getInt("code");
                        if(code == 200) {
                            JSONObject infoObject = jsonObject.getJSONObject("info");

                            final String path = jsonObject.getString("path");
                            fragment.ticket.ticketIdx = infoObject.getInt("ticket_idx");
                            fragment.ticket.floor = infoObject.getString("floor");
                            fragment.ticket.area = infoObject.getString("area");
                            fragment.ticket.row = infoObject.getString("row");
                            fragment.ticket.seat = infoObject.getString("seat");

                            downloadEventLib(fragment, path);
                        }
                        else
                        {
                            DensityUtils.showAlert(fragment.getActivity(), R.string.seat_alert_title, R.string.seat_alert_no_data);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        DensityUtils.showAlert(fragment.getActivity(), R.string.seat_alert_title, R.string.seat_alert_no_data);
                    }
                }
            }

            @Override
            public void onError(int status, String result) {
                fragment.hideLoading();
                DensityUtils.showAlert(fragment.getActivity(), R.string.seat_alert_title, R.string.seat_alert_no_data);
            }
        };
        task.execute(downURI, "");
    }

    /**
     * Static, and called both from TicketDownloadCallback and from downloadTicket's callback with
     * the fragment passed in. getActivity() must be non-null here because it supplies both the
     * files directory and the task context.
     */
    public static void downloadEventLib(final TicketSeatFragment fragment, String url)
    {
        fragment.showLoading();

        // Every event uses this same file name in the app's private files directory.
        File saveTo = new File(fragment.getActivity().getFilesDir(), "event.lib");
        FileDownloadTask task = new FileDownloadTask(fragment.getActivity(), saveTo);
        task.setCallback(new SeatSaveCallback(fragment));
        task.execute(url);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 20001 is the request code passed to checkPermission in the QR branch. Only the first
        // permission and its result are checked, and 0 is PackageManager.PERMISSION_GRANTED.
        if(requestCode == 20001) {
            if(permissions != null && permissions.length > 0) {
                if(permissions[0].equals(android.Manifest.permission.CAMERA)) {
                    if(grantResults[0] == 0) {
                        FragmentNavigator.addFragment(null, this, new QrScanFragment(QrScanFragment.TYPE_COMMAND, qrCallback));
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Wheel provider for one seat picker. kind and count come from onActivityCreated, and
     * getItemCount reports 1.
     */
    public class SeatWheelAdapter extends WheelCountProvider
    {
        public final TicketSeatFragment fragment = TicketSeatFragment.this;
        public int count = 0;
        public int kind;

        public SeatWheelAdapter(int kind, int count)
        {
            this.count = count;
            this.kind = kind;
        }

        @Override
        public int getItemCount(WheelPicker wheelPicker) {
            return 1;
        }
    }

    /**
     * Holds one string as a picker value, with a reference to the enclosing fragment like
     * SeatWheelAdapter.
     */
    public class StringPickerItem extends ValueHolder<String>
    {
        public final TicketSeatFragment fragment = TicketSeatFragment.this;
        public StringPickerItem(String text)
        {
            super(text);
        }
    }
}
