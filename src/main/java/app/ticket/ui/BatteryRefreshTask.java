/*
 * A Runnable that redraws one fragment's header battery badge through refreshBatteryIcon() when
 * run.
 */
package app.ticket.ui;

public class BatteryRefreshTask implements Runnable {
    public final BaseFragment fragment;

    public BatteryRefreshTask(BaseFragment baseFragment){
        this.fragment = baseFragment;
    }

    @Override
    public void run() {
        fragment.refreshBatteryIcon();
    }

}
