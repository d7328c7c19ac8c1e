/*
 * Adapts a view click into a DialogInterface.OnClickListener call, passing the owning
 * PopupAlertDialog and the clicked view's id as the which argument.
 */
package app.firmware.update;

import android.content.DialogInterface;
import android.view.View;

public class CancelClickListener implements View.OnClickListener {
    public final PopupAlertDialog dialog;
    public final DialogInterface.OnClickListener listener;
    public CancelClickListener(PopupAlertDialog dialog, DialogInterface.OnClickListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.onClick(dialog, v.getId());
    }
}
