/*
 * Screen for confirming a chosen stick. It connects or bonds the device and lets PairingHandler
 * read and compare the device's firmware version. It then either cycles the stick through colors
 * for the user to confirm or opens a firmware-update dialog. PairingHandler, ColorCycleTask,
 * StickImageUpdater and LibDownloadCallback all read and write its public fields: handler, device,
 * colorTimer, colorIndex, firmwareVersion and the views. Bond and stick callbacks from
 * MainActivity are turned into MSG_DEVICE_CONNECTED on the handler. The color timer is stopped on
 * cancel, on confirm and when the view is torn down.
 */
package app.ticket.ui;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltebex.txtapp.R;
import com.raltebex.txtapp.activity.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Timer;

import app.util.DensityUtils;
import app.ble.BleManager;
import app.ble.BluetoothHelper;
import app.ble.ClearStackClickListener;
import app.ble.ReconnectClickListener;
import app.bluetooth.scan.BleScanner;
import app.bluetooth.model.BleDevice;
import app.firmware.update.FwUpdateDialog;
import app.fragment.FragmentNavigator;
import app.ticket.main.model.ConcertInfo;
import app.ticket.main.model.ConcertState;
import app.network.JsonTask;

public class PairingFragment extends BaseFragment implements View.OnClickListener, MainActivity.BondListener {
   /**
    * Set to a PairingHandler in onActivityCreated, and null before that; bond, stick and version
    * events all pass through it.
    */
   public Handler handler;
   public BluetoothHelper bluetoothHelper;
   public BleDevice device;
   /**
    * True when this screen is a step of the concert flow, which shows the step indicator at step
    * 4; it changes what cancel and confirm do.
    */
   public boolean showColorStep = false;
   public ImageView stickImage;
   /**
    * colors[i] is sent to the stick while stickDrawables[i] is shown, so both arrays must keep the
    * same length and order.
    */
   public int[] colors;
   public int[] stickDrawables;
   /**
    * Non-null while the color cycle runs; MSG_LED_COLOR_CHANGE checks it so that a second timer is
    * not started, and ColorCycleTask sets it to null when the device drops.
    */
   public Timer colorTimer;
   public int colorIndex = 0;
   /**
    * Device firmware version cut at the first underscore; the version callback sets it and the
    * confirm button passes it to the update dialog.
    */
   public String firmwareVersion = "";
   public LinearLayout bottomButtons;
   public ConcertInfo flow;
   public FwUpdateDialog dialog = null;
   /**
    * Consecutive version-read timeouts: the fourth one ends in an alert, and a successful read
    * resets it to 0.
    */
   public int readRetryCount = 0;
   /**
    * Acts on the update dialog's result codes. Code 3 disconnects both devices and pops two
    * back-stack entries. Code 4 asks to reconnect or to clear the stack. Code 1 posts the ticket
    * index to the server. Code 2 moves on with the device that the dialog reports.
    */
   public FwUpdateDialog.ResultListener dialogListener = new FwUpdateDialog.ResultListener() {
      @Override
      public void onResult(int event, BleDevice device) {
         if(event == 3) {
            if(device != null && device.isConnected()) {
               device.disconnect();
            }

            BleDevice reconnectStick = PairingFragment.this.device;
            if(reconnectStick != null && reconnectStick.isConnected()) {
               reconnectStick.disconnect();
            }

            PairingFragment.this.getParentFragmentManager().popBackStack();
            PairingFragment.this.getParentFragmentManager().popBackStack();
         } else if(event == 4) {
            BleManager bleMgr = BleManager.getInstance();
            DensityUtils.showConfirmDialog(bleMgr.activity, R.string.alertdialog_ble_disconnect_message, R.string.confirm, R.string.cancel, new ReconnectClickListener(bleMgr), new ClearStackClickListener(bleMgr));
         } else if(event == 1) {
            int index = PairingFragment.this.flow.ticketIdx;
            PairingFragment.this.showLoading();
            JsonTask task = new JsonTask();
            // The same ticket index goes into both the path and the form parameter; JsonTask gets
            // the URL first and the parameters second.
            String url = String.format("http://api.example:8080/api/lib-down/%d", new Object[]{Integer.valueOf(index)});
            String param = String.format("ticket_idx=%d", new Object[]{Integer.valueOf(index)});
            task.callback = new LibDownloadCallback(PairingFragment.this);
            task.execute(new String[]{url, param});
         } else if(event == 2) {
            BleManager bleMgr = BleManager.getInstance();
            // The device passed by the dialog becomes the stick, and it may not be this.device.
            bleMgr.setStick(device);

            if(ConcertState.mode == 2) {
               FragmentNavigator.replaceFragment((View)null, PairingFragment.this, new ColorPickerFragment(), true);
            } else {
               FragmentNavigator.replaceFragment((View)null, PairingFragment.this, new BatteryFragment(), true);
            }
         }

      }
   };

   /**
    * Routes the toolbar back button through the cancel button so that both exits share its
    * teardown; if the view is gone, the exception is only logged.
    */
   @Override
   public void onBackClicked() {
      try {
         this.getView().findViewById(R.id.btn_cancel).performClick();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public boolean handleBackPressed() {
      try {
         this.getView().findViewById(R.id.btn_cancel).performClick();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Returns true even if the click failed, so the back press always counts as consumed.
      return true;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      this.setTitle(ConcertState.title);
      this.setBackButtonVisible(true);
      this.getView().findViewById(R.id.iv_ble_on).setVisibility(View.INVISIBLE);
      this.getView().findViewById(R.id.tv_battery).setVisibility(View.INVISIBLE);
      this.bottomButtons = this.getView().findViewById(R.id.ll_bottom_buttons);
      this.bluetoothHelper = BluetoothHelper.getInstance(this.getContext());
      this.stickImage = this.getView().findViewById(R.id.iv_stick);
      this.colors = new int[]{this.getResources().getColor(R.color.yellow), this.getResources().getColor(R.color.green), this.getResources().getColor(R.color.color_blue)};
      this.stickDrawables = new int[]{R.drawable.stick_yellow, R.drawable.stick_green, R.drawable.stick_blue};
      this.getView().findViewById(R.id.btn_cancel).setOnClickListener(this);
      this.getView().findViewById(R.id.btn_confirm).setOnClickListener(this);
      FirebaseAnalytics.getInstance(this.getContext()).setCurrentScreen(this.getActivity(), "device_pairing", null);
      // This device becomes the BleManager stick at once; showPairingDialog later clears the
      // stick's callbacks before the dialog takes over.
      BleManager.getInstance().setStick(this.device);
      String code;
      if(this.showColorStep) {
         TextView tv = this.getView().findViewById(R.id.tv_desc1);
         tv.setText(R.string.c_change_color);
         code = DensityUtils.getLanguage(this.getContext());
         if(code.equals("en")) {
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the dimension is applied in raw pixels, and
            // only for English.
            tv.setTextSize(0, this.getResources().getDimension(R.dimen.font_18));
         }

         this.getView().findViewById(R.id.fl_step).setVisibility(View.VISIBLE);
         DensityUtils.setStep(this.getView().findViewById(R.id.ll_step_layout), 4);
      } else {
         this.getView().findViewById(R.id.fl_step).setVisibility(View.GONE);
      }

      ((MainActivity)this.getActivity()).setBondListener(this);
      this.handler = new PairingHandler(this);
      // A device that is not connected is only asked to connect here. Otherwise a bond is
      // requested. When that request does not start, an already bonded device goes straight to
      // MSG_DEVICE_CONNECTED, and an unbonded one shows a failure toast.
      if(this.device != null && !this.device.isConnected()) {
         this.device.connect(this.getContext());
      } else if(!((MainActivity)this.getActivity()).requestBond(this.device.address)) {
         code = this.device.address;
         boolean isBonded = ((MainActivity)this.getActivity()).isBondedDevice(code);
         if(isBonded) {
            this.handler.sendEmptyMessage(PairingHandler.MSG_DEVICE_CONNECTED);
         } else {
            Toast.makeText(this.getContext(), R.string.failed_connect_stick, Toast.LENGTH_SHORT).show();
         }
      }

      // The loading view swallows touches through TouchBlocker. It stays up until the color cycle
      // starts, the version reads give up, or the download reply arrives.
      this.loadingView.setOnTouchListener(new TouchBlocker(this));
      this.loadingView.setVisibility(View.VISIBLE);
   }

   @Override
   public void onStickChanged(BleDevice device) {
      // Any stick change, whichever device is passed, restarts the 3-second wait before the
      // version is read.
      this.handler.sendEmptyMessage(PairingHandler.MSG_DEVICE_CONNECTED);
   }

   /**
    * BOND_BONDED restarts the version-read countdown, and BOND_NONE disconnects and leaves the
    * screen; BOND_BONDING and any other state are ignored.
    */
   public void onBondStateChanged(int state) {
      if(state == BluetoothDevice.BOND_BONDED) {
         this.handler.sendEmptyMessage(PairingHandler.MSG_DEVICE_CONNECTED);
      } else if(state == BluetoothDevice.BOND_NONE) {
         if(this.device != null && this.device.isConnected()) {
            this.device.disconnect();
         }

         // Drops a pending connect message, so no version read starts after the bond is removed.
         this.handler.removeMessages(PairingHandler.MSG_DEVICE_CONNECTED);
         this.getParentFragmentManager().popBackStack();
      }
   }

   @Override
   public void onClick(View v) {
      int id = v.getId();
      switch(id) {
      case R.id.btn_cancel:
         FragmentNavigator.disableViewTemporarily(v);
         // Outside the concert flow, cancel also drops the BleManager connection and this device;
         // inside the flow, the connection is kept.
         if(!this.showColorStep) {
            BleManager manager = BleManager.getInstance();
            manager.disconnect();
            if(this.device != null) {
               this.device.disconnect();
            }
         }

         if(this.colorTimer != null) {
            this.colorTimer.cancel();
            this.colorTimer = null;
         }

         // When the manager holds a fragment tagged PairingFragment, the back stack is popped.
         // Otherwise a new DeviceScanFragment is added and this one is removed through
         // removeFragmentSilently.
         BaseFragment fragment = (BaseFragment)this.getParentFragmentManager().findFragmentByTag("PairingFragment");
         if(fragment == null) {
            fragment = new DeviceScanFragment(this.flow);
            FragmentNavigator.addFragment(v, this, fragment);
            FragmentNavigator.removeFragmentSilently(this);
         } else {
            this.getParentFragmentManager().popBackStack();
         }
         break;
      case R.id.btn_confirm:
         FragmentNavigator.disableViewTemporarily(v);
         // In mode 1 inside the flow, confirm stops the cycle and opens the update dialog with
         // isGoto true. In mode 1 outside the flow, the device is registered and becomes the
         // stick, and the user goes to the concert list, or taps the seat menu when the list is
         // empty.
         if(ConcertState.mode == 1) {
            if(this.showColorStep && this.flow != null) {
               if(this.colorTimer != null) {
                  this.colorTimer.cancel();
                  this.colorTimer = null;
               }

               ((MainActivity)this.getActivity()).setBondListener(null);
               this.showPairingDialog(this.firmwareVersion, true);
            } else {
               BleScanner scanner = this.bluetoothHelper.bleAdapter;
               if(scanner != null) {
                  scanner.registerDevice(this.device);
               }

               BleManager manager1 = BleManager.getInstance();
               manager1.setStick(this.device);
               ArrayList<ConcertInfo> concerts = ConcertState.concerts;
               if(concerts.size() == 0) {
                  this.getActivity().findViewById(R.id.menu_seat).performClick();
               } else {
                  FragmentNavigator.replaceFragment(v, this, new ConcertListFragment(concerts), true);
               }
            }
         } else {
            // In any other mode, the cycle is stopped, the device is registered, becomes the stick
            // and is asked to bond; the result of createBond is not checked before moving on.
            if(this.colorTimer != null) {
               this.colorTimer.cancel();
               this.colorTimer = null;
            }

            BleScanner scanner = this.bluetoothHelper.bleAdapter;
            if(scanner != null) {
               scanner.registerDevice(this.device);
            }

            BleManager bleMgr = BleManager.getInstance();
            bleMgr.setStick(this.device);
            this.device.bluetoothDevice.createBond();

            BaseFragment nextFragment;
            if(ConcertState.mode == 2) {
               nextFragment = new ColorPickerFragment();
            } else {
               nextFragment = new BatteryFragment();
            }

            FragmentNavigator.replaceFragment(v, this, nextFragment, true);
         }
      }

   }

   /**
    * Clears the current BleManager stick before the dialog gets this.device: progress goes to 0,
    * its event and version callbacks are removed, and the stick becomes null. isGoto is true from
    * the confirm button and false from the outdated-firmware path.
    */
   public final void showPairingDialog(final String version, final boolean isGoto) {
      BleManager manager = BleManager.getInstance();
      BleDevice temp = manager.stick;
      if(temp != null) {
         manager.progress = 0;
         temp.eventCallback = null;
         temp.versionCallback = null;
         manager.stick = null;
      }

      this.dialog = new FwUpdateDialog(this.getActivity(), version, this.device, isGoto);
      this.dialog.show();
      this.dialog.resultListener = this.dialogListener;
   }

   /**
    * Arguments are kept only in fields, not in a Bundle, and device may be checked for null by the
    * callers above.
    */
   public PairingFragment(BleDevice device, boolean showColorStep, ConcertInfo flow) {
      this.showColorStep = showColorStep;
      this.device = device;
      this.flow = flow;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return this.inflateContent(inflater, R.layout.fragment_pairing_confirm, container);
   }

   @Override
   public void onDestroyView() {
      // Drops pending version reads and timeouts and stops the color timer, so they no longer act
      // on the fragment once its view is gone.
      this.handler.removeMessages(PairingHandler.MSG_READ_FW_VERSION);
      this.handler.removeMessages(PairingHandler.MSG_READ_FW_VER_FAIL);
      ((MainActivity)this.getActivity()).setBondListener(null);
      if(this.colorTimer != null) {
         this.colorTimer.cancel();
         this.colorTimer = null;
      }

      super.onDestroyView();
   }
}
