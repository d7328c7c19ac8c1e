/*
 * Splash screen that logs a screen view to Firebase Analytics and then sends a version request
 * carrying a fixed app code and the installed version name, with IntroVersionCheck as its
 * callback. A Handler on this activity drives the rest: message 101 starts the firmware lookup,
 * and message 100 opens MainActivity with a slide transition and finishes. The firmware lookup
 * stores the version and path in GlobalPrefs when the reply code is 200, then queues message 100
 * after one second. Error -2 instead shows an alert that closes the activity.
 */
package com.raltebex.txtapp.activity;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.ui.activity.BaseActivity;
import app.ui.activity.IntroVersionCheck;
import app.network.JsonTask;
import app.network.RequestCallback;
import app.fragment.GlobalPrefs;

import com.raltebex.txtapp.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.util.DensityUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroActivity extends BaseActivity {

    private static final String CODE = "2-8-2";

    public Handler messageHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);
        setStatusBarColor(-1);

        // A Handler built without a Looper binds to the calling thread's looper, here the main
        // thread, so handleMessage runs on the UI thread.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        navigateTo(MainActivity.class);
                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                        finish();
                        break;
                    case 101:
                        runFirmwareCheck(IntroActivity.this);
                        break;
                }
            }
        };

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "splash", null);

        //checking for version update
        JsonTask jsonTask = new JsonTask();

        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The request is still sent when the package lookup fails.
            versionName = "";
        }
        String serverUrl = String.format("http://api.lightstick.example:8080/api/apps/mobile?code=%s&os=android&version=%s",
                CODE, versionName);
        // The callback is set before execute, so it is in place when the task finishes.
        jsonTask.callback = new IntroVersionCheck(this);
        jsonTask.execute(serverUrl, "");
    }

    public final void checkFirmwareVersion() {
        JsonTask jsonTask = new JsonTask();

        String serverUrl = String.format("http://api.lightstick.example:8080/api/fw-down?code=%s", CODE);
        jsonTask.callback = new RequestCallback() {
            @Override
            public void onSuccess(String content) {
                // A null reply queues no message, so nothing moves the screen on.
                if (content != null) {
                    try {
                        JSONObject reader = new JSONObject(content);
                        // A missing key throws JSONException; the delayed navigation below sits
                        // outside the try, so it is still queued. GlobalPrefs is written only on
                        // code 200, leaving earlier values otherwise.
                        int code = reader.getInt("code");

                        if (code == 200) {
                            String version = reader.getString("version");
                            String url = reader.getString("path");

                            GlobalPrefs.putString(IntroActivity.this, "fw_version", version);
                            GlobalPrefs.putString(IntroActivity.this, "fw_url", url);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    messageHandler.sendEmptyMessageDelayed(100, 1000);
                }
            }

            @Override
            public void onError(int code, String error) {
                // Only -2 stops the flow; every other error code still navigates after one second.
                if (code == -2) {
                    DensityUtils.showAlert(IntroActivity.this, R.string.alertdialog_server_error_noconnect_message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    });
                } else {
                    messageHandler.sendEmptyMessageDelayed(100, 1000);
                }
            }
        };
        jsonTask.execute(serverUrl, "");
    }

    public static void runFirmwareCheck(IntroActivity intro) {
        // Static entry used by the handler for message 101; it only delegates.
        intro.checkFirmwareVersion();
    }

}
