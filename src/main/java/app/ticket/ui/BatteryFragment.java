/*
 * Shows the stick's battery screen: a large icon, a percentage and a status text picked from the
 * level passed to onProgress(), plus the firmware version the stick reports. onActivityCreated()
 * first lets BaseFragment wire the frame, then sets the header and finds its own views. It also
 * asks BleManager to refresh, and when a stick is known it installs a response callback on
 * BleManager before calling requestVersion(). The version reply and level updates are both posted
 * to the UI thread before touching views.
 */
package app.ticket.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ble.BleManager;
import app.bluetooth.model.BleDevice;

import com.raltebex.txtapp.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class BatteryFragment extends BaseFragment {
    /**
     * These three fields are found in onActivityCreated(), and onProgress() expects them to be
     * set.
     */
    public TextView percentText;
    public ImageView batteryIcon;
    public TextView statusText;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle("BATTERY");
        setBackButtonVisible(true);

        batteryIcon = getView().findViewById(R.id.iv_battery);
        percentText = getView().findViewById(R.id.tv_battery_persent);
        statusText = getView().findViewById(R.id.tv_battery_status);

        // super.onActivityCreated() has already called refresh for this class, so entering this
        // screen refreshes twice.
        BleManager.getInstance().refresh();

        BleManager stickManager = BleManager.getInstance();

        // The reply string is shown as it is. The null check covers a layout without
        // tv_firmversion.
        BleManager.ResponseListener responseListener = new BleManager.ResponseListener() {
            @Override
            public void onResponse(final String result) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView fwVersionText = getView().findViewById(R.id.tv_firmversion);
                        if(fwVersionText != null){
                            fwVersionText.setText(result);
                        }
                    }
                });
            }
        };

        // With no stick known, no version request is sent and the firmware text keeps its layout
        // value.
        BleDevice stick = stickManager.stick;
        if (stick != null) {
            // Assigned before the request so the reply reaches this screen. The assignment
            // replaces any callback already on the shared BleManager.
            stickManager.responseCallback = responseListener;
            stick.requestVersion();
        }

        // Reports this screen to Firebase Analytics under the name device_battery.
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "device_battery", null);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_battery, container);
    }

    @Override
    public void onProgress(final int progress) {
        // The base call updates the small header badge; the code below updates this screen's large
        // gauge.
        super.onProgress(progress);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Levels up to 10 show the low-energy string at 40sp with battery_1. Above that,
                // the percentage is shown and the icon steps by 20: 15 gives battery_1, 35
                // battery_2, 55 battery_3, 75 battery_4 and 95 battery_5. The status text and text
                // colour change at 40 and 60.
                if(progress <= 10) {
                    percentText.setText(R.string.battery_low_energy);
                    percentText.setTextSize(40);
                    batteryIcon.setImageResource(R.drawable.battery_1);
                    statusText.setText(R.string.tx_batterylevel1);
                    percentText.setTextColor(0xFFFF0033);
                }else {
                    percentText.setText(progress + "%");
                    if (progress <= 20) {
                        batteryIcon.setImageResource(R.drawable.battery_1);
                        statusText.setText(R.string.tx_batterylevel1);
                        percentText.setTextColor(0xFFFF0033);
                    } else if (progress <= 40) {
                        batteryIcon.setImageResource(R.drawable.battery_2);
                        statusText.setText(R.string.tx_batterylevel1);
                        percentText.setTextColor(0xFFFF0033);
                    } else if (progress <= 60) {
                        batteryIcon.setImageResource(R.drawable.battery_3);
                        statusText.setText(R.string.tx_batterylevel2);
                        percentText.setTextColor(0xFFFFCC00);
                    } else if (progress <= 80) {
                        batteryIcon.setImageResource(R.drawable.battery_4);
                        statusText.setText(R.string.tx_batterylevel3);
                        percentText.setTextColor(0xFF00C18C);
                    } else {
                        batteryIcon.setImageResource(R.drawable.battery_5);
                        statusText.setText(R.string.tx_batterylevel3);
                        percentText.setTextColor(0xFF00C18C);
                    }
                }
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
