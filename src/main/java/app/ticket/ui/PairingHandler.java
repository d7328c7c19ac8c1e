/*
 * Drives PairingFragment's pairing flow on the thread that creates it. A connect event (101) waits
 * 3 seconds and then asks for the firmware version (102), which arms a 1-second timeout (103).
 * Each timeout retries the read, and the fourth one shows an alert and leaves. The version
 * callback compares the device firmware with the stored server version. If it is up to date or
 * newer, the color cycle starts (100). If it is older, the stick is painted green and the update
 * dialog is requested (104).
 */
package app.ticket.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import com.raltebex.txtapp.R;
import com.raltebex.txtapp.activity.MainActivity;
import app.util.DensityUtils;
import app.fragment.GlobalPrefs;
import app.bluetooth.callback.VersionCallback;

import java.util.Timer;

public class PairingHandler extends Handler
{
    /**
     * handleMessage matches on the literal values 100 to 104, so these constants must keep exactly
     * those values.
     */
    public static final int MSG_LED_COLOR_CHANGE = 100;
    public static final int MSG_DEVICE_CONNECTED = 101;
    public static final int MSG_READ_FW_VERSION = 102;
    public static final int MSG_READ_FW_VER_FAIL = 103;
    public static final int MSG_SHOW_FW_UP_POPUP = 104;

    public final PairingFragment fragment;

    @Override
    public void handleMessage(Message msg)
    {
        switch(msg.what)
        {
            case 100:
                // Keeps a repeated message from starting a second timer; the first tick runs after
                // 1 s and then every 1 s.
                if(fragment.colorTimer != null)
                    break;

                fragment.hideLoading();

                ColorCycleTask task = new ColorCycleTask(fragment);
                fragment.colorTimer = new Timer();
                fragment.colorTimer.schedule(task, 1000, 1000);
                break;
            case 101:
                // Removing pending 101 and 102 first collapses repeated connect events into a
                // single read, 3 s after the last one.
                fragment.handler.removeMessages(101);
                fragment.handler.removeMessages(102);
                fragment.handler.sendEmptyMessageDelayed(102, 3000);
                break;
            case 102:
                // The callback is replaced on each attempt, so a reply always runs the latest one.
                fragment.device.versionCallback = new VersionCallback() {
                    @Override
                    public void onVersionRead(final String version)
                    {
                        // A reply cancels the pending timeout and resets the retry count.
                        fragment.handler.removeMessages(103);
                        fragment.readRetryCount = 0;

                        // Only the part before the first underscore is compared; for example
                        // "1.2.3_x" becomes "1.2.3".
                        String fwVersion = version.split("_")[0];

                        String serverVersion = GlobalPrefs.getString(fragment.getContext(), "fw_version");
                        serverVersion = serverVersion.split("_")[0];

                        int result = -1;
                        fragment.firmwareVersion = fwVersion;

                        // An empty stored server version counts as up to date, so the color cycle
                        // starts.
                        if(serverVersion == null || serverVersion.length() == 0)
                            result = 1;
                        else
                        {
                            String[] fw = fwVersion.split("\\.");
                            String[] server = serverVersion.split("\\.");

                            // Parts are compared as integers over the shorter length. For fw 1.10
                            // against server 1.9, 10 > 9 gives 1. For fw 1.2 against 1.2.1, both
                            // shared parts are equal, so the shorter fw gives -1.
                            int count = fw.length < server.length ? fw.length : server.length;
                            int i;
                            for(i = 0; i<count; i++)
                            {
                                int v1 = Integer.parseInt(fw[i]);
                                int v2 = Integer.parseInt(server[i]);

                                if (v1 > v2)
                                {
                                    result = 1;
                                    break;
                                }
                                else if (v1 < v2)
                                {
                                    result = -1;
                                    break;
                                }
                            }

                            // all shared parts are equal, so the longer version is the newer one
                            if (i == count)
                            {
                                if (fw.length > server.length)
                                    result = 1;
                                else if (fw.length < server.length)
                                    result = -1;
                                else
                                    result = 0;
                            }
                        }

                        // A result of 0 or 1 starts the color cycle. A result of -1 sends the full
                        // version string, underscore part included, to the update popup.
                        if(result >= 0)
                        {
                            fragment.handler.sendEmptyMessage(MSG_LED_COLOR_CHANGE);
                        }
                        else
                        {
                            int color = fragment.getResources().getColor(R.color.green);
                            int red = Color.red(color);
                            int green = Color.green(color);
                            int blue = Color.blue(color);
                            fragment.device.setColor(red, green, blue, 0);

                            Message msg = fragment.handler.obtainMessage(MSG_SHOW_FW_UP_POPUP, version);
                            fragment.handler.sendMessage(msg);
                        }
                    }
                };

                fragment.device.requestVersion();
                // Armed after the request; the callback removes it if a version arrives within 1
                // s.
                fragment.handler.sendEmptyMessageDelayed(MSG_READ_FW_VER_FAIL, 1000);
                break;
            case 103:
                fragment.readRetryCount++;
                fragment.handler.removeMessages(MSG_READ_FW_VERSION);
                fragment.handler.removeMessages(MSG_READ_FW_VER_FAIL);
                // The count goes up once per timeout, so reads are tried four times before the
                // alert is shown.
                if(fragment.readRetryCount > 3)
                {
                    fragment.readRetryCount = 0;
                    // Without an activity, no alert is shown and the flow stops, with the retry
                    // count already reset to 0.
                    if(fragment.getActivity() == null)
                        return;
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            fragment.hideLoading();
                            DensityUtils.showAlert(fragment.getContext(), R.string.alert_fail_read_fw_version, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    try
                                    {
                                        // Disconnects if still connected and returns to the
                                        // previous screen; any exception is only logged.
                                        if(fragment.device != null && fragment.device.isConnected())
                                            fragment.device.disconnect();
                                        fragment.getParentFragmentManager().popBackStack();
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                    return;
                }
                fragment.handler.sendEmptyMessage(MSG_READ_FW_VERSION);
                break;
            case 104:
                ((MainActivity)fragment.getActivity()).setBondListener(null);
                String fwVersion = (String)msg.obj;
                fragment.showPairingDialog(fwVersion, false);
                break;
        }
    }

    public PairingHandler(final PairingFragment fragment)
    {
        super();
        this.fragment = fragment;
    }
}
