package app.ticket.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.OnFailureListener;

/**
 * When the failure is a ResolvableApiException and status.hasResolution() is true, this starts its PendingIntent under
 * REQUEST_CHECK_SETTINGS. The answer then reaches DeviceScanFragment's activity result handler.
 * Other failures and send errors are ignored, and no scan starts.
 */
public class ResolutionFailureListener implements OnFailureListener {
    public final DeviceScanFragment owner;

    public ResolutionFailureListener(DeviceScanFragment deviceScanFragment) {
        this.owner = deviceScanFragment;
    }

    @Override
    public void onFailure(Exception e) {
        if (e instanceof ResolvableApiException)
        {
            try {
                ApiException resolvable = (ResolvableApiException) e;
                Activity activity = this.owner.getActivity();
                Status status = resolvable.getStatus();
                // 해결 가능한 경우 위치 설정 화면을 띄운다.
                if (status.hasResolution()) {
                    PendingIntent resolution = status.getResolution();
                    Preconditions.checkNotNull(resolution);
                    activity.startIntentSenderForResult(resolution.getIntentSender(), DeviceScanFragment.REQUEST_CHECK_SETTINGS, null, 0, 0, 0);
                }
            } catch (IntentSender.SendIntentException e1) {}
        }
    }
}
