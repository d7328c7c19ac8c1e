/*
 * Handles the reply to the intro screen's version request as a RequestCallback. onSuccess() parses
 * the JSON body and, when code is 200, walks the data array. The first entry whose required flag
 * is true shows a confirm dialog and stops. Otherwise, or after a parse error, the activity's
 * messageHandler gets message 101 after 10 ms. The dialog's confirm button opens the app's store
 * page and finishes the activity, while cancel posts the same delayed message. onError() shows one
 * of two alerts, and either one finishes the activity when dismissed.
 */
package app.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.network.RequestCallback;
import app.util.DensityUtils;

import com.raltebex.txtapp.R;
import com.raltebex.txtapp.activity.IntroActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntroVersionCheck implements RequestCallback {
    /**
     * Dialogs, store intents and the follow-up message all go through this activity.
     */
    public final IntroActivity activity;

    @Override
    public void onSuccess(String response) {
        // A null response does nothing: no dialog and no follow-up message.
        if (null != response) {
            try {
                JSONObject json = new JSONObject(response);
                // A code other than 200, or an empty data array, falls through to the follow-up
                // message below.
                if (json.getInt("code") == 200) {
                    JSONArray jsonArrayData = json.getJSONArray("data");
                    if (jsonArrayData.length() > 0) {

                        for (int i = 0; i < jsonArrayData.length(); i++) {
                            // If an entry is not an object, getJSONObject throws. The outer
                            // handler catches that, ends the loop and still sends the follow-up
                            // message.
                            JSONObject childData = jsonArrayData.getJSONObject(i);
                            boolean required = false;
                            try {
                                // Reading version first means an entry without it throws before
                                // required is read. The catch below then moves the loop on to the
                                // next entry.
                                childData.getString("version");
                                required = childData.getBoolean("required");
                                // For data holding an entry with required false followed by one
                                // with required true, the dialog appears for the second entry.
                                if (required) {
                                    DensityUtils.showConfirmDialog(activity, R.string.splash_version_upgrade_dialog_message, R.string.confirm, R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    String name = activity.getPackageName();
                                                    try {
                                                        // Tries the store app's URI first. If no activity
                                                        // can handle it, the same package id is opened
                                                        // through the web listing.
                                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + name)));
                                                    } catch (ActivityNotFoundException anfe) {
                                                        activity.startActivity
                                                                (new Intent(Intent.ACTION_VIEW,
                                                                        Uri
                                                                                .parse("https://play.google.com/store/apps/details?id=" + name)));
                                                    }
                                                    // The intro activity finishes after the store intent
                                                    // is launched, whichever one was used.
                                                    activity.finish();
                                                }
                                            }, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // Cancel continues as if no update were required,
                                                    // posting the same delayed message as the normal
                                                    // path.
                                                    activity.messageHandler.sendEmptyMessageDelayed(101, 10L);
                                                }
                                            });
                                    // Returning here skips the follow-up message at the end, so
                                    // only the dialog buttons decide what happens next.
                                    return;
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached after the loop finds no required entry, after a non-200 code, or after a
            // parse error.
            activity.messageHandler.sendEmptyMessageDelayed(101, 10L);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        // Only errorCode -2 selects alertdialog_server_error_noconnect_message. Every other code
        // gets the error-code message, and both alerts finish the activity from their button.
        if (errorCode == -2) {
            DensityUtils.showAlert(activity, R.string.alertdialog_server_error_noconnect_message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    });
        } else {
            DensityUtils.showAlert(activity, R.string.alertdialog_server_errorcode_message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    });
        }
    }

    public IntroVersionCheck(IntroActivity activity) {
        this.activity = activity;
    }
}
