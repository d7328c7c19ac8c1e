/*
 * Alert dialog built from layout_alert whose title and cancel button start hidden and appear only
 * once set. The button setters wrap the given listener in ConfirmClickListener or
 * CancelClickListener, which call it with this dialog and the clicked view's id.
 */
package app.firmware.update;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.raltebex.txtapp.R;

public class PopupAlertDialog extends AppCompatDialog implements DialogInterface {
    public TextView titleView;
    public TextView messageView;
    public TextView cancelView;
    public TextView confirmView;

    public PopupAlertDialog(Context context) {
        super(context, 0);
        setContentView(R.layout.layout_alert);
        this.titleView = (TextView) findViewById(R.id.tv_alert_title);
        this.messageView = (TextView) findViewById(R.id.tv_alert_message);
        this.cancelView = (TextView) findViewById(R.id.tv_alert_cancel);
        this.confirmView = (TextView) findViewById(R.id.tv_alert_confirm);
        titleView.setVisibility(View.GONE);
        cancelView.setVisibility(View.GONE);
    }

    /**
     * Shows the layout's own title view instead of the window title.
     */
    @Override
    public void setTitle(int resId) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(resId);
    }

    /**
     * Each call replaces the view's earlier listener; nothing dismisses the dialog on click, so
     * the listener has to call dismiss itself.
     */
    public void setConfirmButton(int textId, DialogInterface.OnClickListener listener) {
        confirmView.setText(textId);
        confirmView.setOnClickListener(new ConfirmClickListener(this, listener));
    }

    public void setCancelButton(String text, OnClickListener listener) {
        cancelView.setVisibility(View.VISIBLE);
        cancelView.setText(text);
        cancelView.setOnClickListener(new CancelClickListener(this, listener));
    }

    public void setConfirmButtonText(String text, OnClickListener listener) {
        confirmView.setText(text);
        confirmView.setOnClickListener(new ConfirmClickListener(this, listener));
    }
}
