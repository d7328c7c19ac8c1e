/*
 * Handles the server reply to a manual seat lookup from TicketSeatFragment. When the JSON body has
 * "code" 200, its "info" seat fields are copied into the fragment's ticket and its "path" is
 * passed to downloadEventLib, which starts the file download. Any other code, a parse failure or
 * an HTTP error shows the seat alert instead.
 */
package app.ticket.ui;

import com.raltebex.txtapp.R;

import org.json.JSONObject;

import app.network.RequestCallback;
import app.util.DensityUtils;

public class TicketDownloadCallback implements RequestCallback {

    public final TicketSeatFragment fragment;

    public TicketDownloadCallback(TicketSeatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(String result) {
        fragment.hideLoading();

        // A null body only clears the loading indicator; no alert is shown.
        if(result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.getInt("code");
                if(code == 200) {
                    final String path = jsonObject.getString("path");
                    JSONObject infoObject = jsonObject.getJSONObject("info");
                    // The fields are written one at a time, so if a later key is missing, the
                    // exception leaves the ticket partly updated before the alert appears.
                    fragment.ticket.ticketIdx = infoObject.getInt("ticket_idx");
                    fragment.ticket.floor = infoObject.getString("floor");
                    fragment.ticket.area = infoObject.getString("area");
                    fragment.ticket.row = infoObject.getString("row");
                    fragment.ticket.seat = infoObject.getString("seat");

                    // downloadEventLib shows the loading indicator again just after it was hidden
                    // above, and SeatSaveCallback handles the result from here.
                    TicketSeatFragment.downloadEventLib(fragment, path);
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
}
