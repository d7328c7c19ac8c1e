/*
 * Handles the cancel button of the disconnect dialog by unwinding fragments, with the result
 * depending on the screen that is showing.
 */
package app.ble;

import android.content.DialogInterface;

import app.fragment.FragmentNavigator;
import app.ticket.ui.BaseFragment;
import app.ticket.ui.PairingFragment;
import app.ticket.ui.SeatConfirmFragment;

public class ClearStackClickListener implements DialogInterface.OnClickListener {
    public final BleManager manager;

    public ClearStackClickListener(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        BaseFragment currentFragment = FragmentNavigator.getCurrentFragment(this.manager.activity);
        // Only the pairing screen gets special handling; every other screen pops the whole back
        // stack.
        if (currentFragment instanceof PairingFragment){
            PairingFragment pairingFragment = (PairingFragment)currentFragment;
            // On the colour step one pop is enough when the seat confirmation screen lies just
            // below, otherwise two pops are made; getFragmentAt index 1 is the second-newest
            // fragment.
            if(pairingFragment.showColorStep){
                BaseFragment beforeFragment = FragmentNavigator.getFragmentAt(this.manager.activity,1);
                if(beforeFragment instanceof SeatConfirmFragment){
                    FragmentNavigator.popBackStack(this.manager.activity);
                } else{
                    FragmentNavigator.popBackStack(this.manager.activity);
                    FragmentNavigator.popBackStack(this.manager.activity);
                }
            } else {
                // Outside the colour step the pairing flow is left entirely.
                FragmentNavigator.popAllFragments(this.manager.activity);
            }
        } else {
            FragmentNavigator.popAllFragments(this.manager.activity);
        }
    }
}
