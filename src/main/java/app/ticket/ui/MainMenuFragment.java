/*
 * Runs the main menu, which has two buttons handled in onClick. One button opens the BLE screen
 * through MainActivity once Bluetooth is enabled. The other asks MainActivity to load events. When
 * Bluetooth is not yet enabled, ensureEnabled is given request code 15000, and onActivityResult
 * opens the BLE screen only when that request returns RESULT_OK.
 */
package app.ticket.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ble.BluetoothHelper;
import app.fragment.FragmentNavigator;

import com.raltebex.txtapp.R;
import com.raltebex.txtapp.activity.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MainMenuFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_main, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle((String) null);
        setBackButtonVisible(false);
        getView().findViewById(R.id.btn_self).setOnClickListener(this);
        getView().findViewById(R.id.btn_concert).setOnClickListener(this);

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(getContext())
                .setCurrentScreen(getActivity(), "main", null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 15000 must match the request code that onClick passes to ensureEnabled. Any other code,
        // or a result other than RESULT_OK, does nothing.
        if (requestCode == 15000 && resultCode == Activity.RESULT_OK)
            ((MainActivity)getActivity()).openBleScreen();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_self:
                FragmentNavigator.disableViewTemporarily(view);
                // When ensureEnabled returns false, the BLE screen is not opened here. It may open
                // later from onActivityResult.
                if (!BluetoothHelper.getInstance(getActivity()).ensureEnabled(getActivity(), 15000))
                    return;
                ((MainActivity)getActivity()).openBleScreen();
                break;
            case R.id.btn_concert:
                FragmentNavigator.disableViewTemporarily(view);
                ((MainActivity)getActivity()).loadEvents(false);
                break;
        }
    }
}
