package app.ticket.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

import com.google.android.gms.common.api.Status;

/**
 * When the failure is a c.e.a.a.d.m.i and status.d() is true, this starts its PendingIntent under
 * REQUEST_CHECK_SETTINGS. The answer then reaches DeviceScanFragment's activity result handler.
 * Other failures and send errors are ignored, and no scan starts.
 */
public class ResolutionFailureListener implements c.e.a.a.k.c_2 {
    public final DeviceScanFragment owner;

    public ResolutionFailureListener(DeviceScanFragment deviceScanFragment) {
        this.owner = deviceScanFragment;
    }

    @Override
    public void a(Exception e) {
        if (e instanceof c.e.a.a.d.m.i)
        {
            try {
                c.e.a.a.d.m.b_2 resolvable = (c.e.a.a.d.m.i) e;
                Activity activity = this.owner.g();
                Status status = resolvable.b;
                // 해결 가능한 경우 위치 설정 화면을 띄운다.
                if (status.d()) {
                    PendingIntent resolution = status.e;
                    c.e.a.a.d.n.l.a(resolution);
                    activity.startIntentSenderForResult(resolution.getIntentSender(), DeviceScanFragment.REQUEST_CHECK_SETTINGS, null, 0, 0, 0);
                }
            } catch (IntentSender.SendIntentException e1) {}
        }
    }
}
