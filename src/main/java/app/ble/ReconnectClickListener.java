/*
 * Handles the confirm button of the disconnect dialog by taking the user to a DeviceScanFragment,
 * reusing one already on the stack where possible.
 */
package app.ble;

import android.content.DialogInterface;

import app.fragment.FragmentNavigator;
import app.ticket.ui.BaseFragment;
import app.ticket.ui.DeviceScanFragment;
import app.ticket.ui.PairingFragment;

public class ReconnectClickListener implements DialogInterface.OnClickListener {
    public final BleManager manager;

    public ReconnectClickListener(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        BaseFragment nowFragment = FragmentNavigator.getCurrentFragment(this.manager.activity);
        if (nowFragment instanceof PairingFragment) {
            PairingFragment pairingFragment = (PairingFragment)nowFragment;
            BaseFragment beforeFragment = FragmentNavigator.getFragmentAt(this.manager.activity,1);
            // A null here means the pairing screen is the only fragment.
            if (beforeFragment != null) {
                if(beforeFragment instanceof DeviceScanFragment){
                    // The scan screen is directly below, so one pop returns to it.
                    FragmentNavigator.popBackStack(this.manager.activity);
                } else {
                    // A new scan screen takes over the pairing flow and is pushed on top; the
                    // pairing fragment is removed 300 ms later.
                    DeviceScanFragment scanFragment = new DeviceScanFragment(pairingFragment.flow);
                    FragmentNavigator.addFragment(null, this.manager.activity, scanFragment);
                    FragmentNavigator.removeFragmentSilently(pairingFragment);
                }
            } else{
                // With nothing below, every fragment except the main menu is cleared behind a
                // fresh scan screen.
                FragmentNavigator.replaceFragment(null, this.manager.activity, new DeviceScanFragment(), true);
            }
        } else if (nowFragment instanceof DeviceScanFragment) {
            // already on the scan screen
        } else {
            FragmentNavigator.replaceFragment(null, this.manager.activity, new DeviceScanFragment(), true);
        }
    }
}
