/*
 * Dialog button handler that only closes the dialog.
 */
package app.fragment;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
