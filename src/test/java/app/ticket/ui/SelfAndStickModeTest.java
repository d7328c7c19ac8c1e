/*
 * Covers the self-colour screen, the stick battery screen and the disconnect popup, each driven
 * from a MainActivity built on the Host that setUp brings up with firmware 1.3.0. start waits for
 * the main menu. startWithConnectedStick registers the stick first and waits until BleManager
 * reports it connected with progress 80. current polls for a fragment type with a per-call
 * timeout, and imageRes and text read a view's drawable resource id and its text. Tests click menu
 * ids, change the stick's battery or connection, and check what the screens and the stick show.
 */
package app.ticket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltebex.txtapp.R;
import com.raltebex.txtapp.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ble.BleManager;
import app.ble.BluetoothHelper;
import app.bluetooth.model.BleDevice;
import app.firmware.update.PopupAlertDialog;
import app.fragment.FragmentNavigator;
import app.ticket.main.model.ConcertInfo;
import app.ticket.main.model.ConcertState;
import standin.Host;

/** Self mode (colour to the stick), stick mode (battery) and the disconnect dialog. */
@RunWith(RobolectricTestRunner.class)
public class SelfAndStickModeTest {
    Host host;

    @Before
    public void setUp() {
        host = Host.up("1.3.0");
    }

    MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> FragmentNavigator.getCurrentFragment(main) instanceof MainMenuFragment, 5000));
        return main;
    }

    /** A stick paired before: registered, so the main screen's resume connects it. */
    MainActivity startWithConnectedStick() {
        BluetoothHelper.getInstance(host.app).bleAdapter.registerDevice(new BleDevice(host.stick.getDevice(), null, 0));
        MainActivity main = start();
        // The progress of 80 matches the "80%" the battery screen must show right after
        // connecting.
        assertTrue("the registered stick did not connect", Host.waitFor(() -> BleManager.getInstance().isStickConnected()
                && BleManager.getInstance().progress == 80, 10000));
        return main;
    }

    /**
     * Polls up to timeoutMs for the type and then returns the current fragment cast to it. The
     * failure message names the fragment that was current.
     */
    static <T> T current(MainActivity main, Class<T> type, long timeoutMs) {
        assertTrue("no " + type.getSimpleName() + " but " + FragmentNavigator.getCurrentFragment(main),
                Host.waitFor(() -> type.isInstance(FragmentNavigator.getCurrentFragment(main)), timeoutMs));
        return type.cast(FragmentNavigator.getCurrentFragment(main));
    }

    @Test
    public void selfButtonScansPairsAndSendsTheScaledColourToTheStick() {
        MainActivity main = start();
        main.findViewById(R.id.btn_self).performClick();
        current(main, DeviceScanFragment.class, 2000);
        // The self button sets ConcertState.mode to 2 by the time the scan screen appears.
        assertEquals(2, ConcertState.mode);

        PairingFragment pairing = current(main, PairingFragment.class, 10000);
        // The step indicator stays hidden on this path.
        assertEquals(View.GONE, pairing.getView().findViewById(R.id.fl_step).getVisibility());
        assertTrue("the colour cycle did not show the buttons",
                Host.waitFor(() -> pairing.bottomButtons.getVisibility() == View.VISIBLE, 10000));
        pairing.getView().findViewById(R.id.btn_confirm).performClick();

        ColorPickerFragment self = current(main, ColorPickerFragment.class, 3000);
        assertEquals(Host.STICK_ADDRESS, BluetoothHelper.getInstance(main).getStick().address);
        self.colorPicker.fireColorListener(Color.rgb(200, 100, 50), true);
        // At this point the stick must end on exactly rgb(200, 100, 50).
        assertTrue(Host.waitFor(() -> host.stick.getColor() == Color.rgb(200, 100, 50), 3000));

        self.brightnessBar.setProgress(55);
        assertEquals("55 %", ((TextView) self.getView().findViewById(R.id.tv_bright)).getText().toString());
        // Brightness 55 scales each channel: 200*0.55=110, 100*0.55=55, and 50*0.55=27.5 is cut to
        // 27.
        assertTrue(Host.waitFor(() -> host.stick.getColor() == Color.rgb(110, 55, 27), 3000));

        // A burst of changes inside one 100 ms sampling period reaches the stick as at most two colours.
        int sent = host.stick.getColors().size();
        // Ten steps from 10 to 100, then 1, all set without running the scheduler in between.
        for (int p = 10; p <= 100; p += 10) {
            self.brightnessBar.setProgress(p);
        }
        self.brightnessBar.setProgress(1);
        // At 1%: 200*0.01=2, 100*0.01=1, and 50*0.01=0.5 is cut to 0.
        assertTrue(Host.waitFor(() -> host.stick.getColor() == Color.rgb(2, 1, 0), 3000));
        Host.run(500);
        // Counted from the size before the burst. A stick that got every step would show eleven
        // new colours, so at most two means the changes were sampled.
        assertTrue("sent " + (host.stick.getColors().size() - sent), host.stick.getColors().size() - sent <= 2);
    }

    static int imageRes(View root, int id) {
        // Compares the resource id the shadowed drawable was created from, not its pixels.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void stickMenuShowsTheStickBatteryAndFirmware() {
        MainActivity main = startWithConnectedStick();
        main.findViewById(R.id.menu_stick).performClick();
        BatteryFragment battery = current(main, BatteryFragment.class, 2000);
        View v = battery.getView();
        assertTrue(Host.waitFor(() -> text(v, R.id.tv_firmversion).equals("1.3.0"), 3000));
        assertEquals("80%", text(v, R.id.tv_battery_persent));
        assertEquals("80%", text(v, R.id.tv_battery));
        assertEquals(R.drawable.gnb_bt_green, imageRes(v, R.id.iv_ble_on));

        host.stick.setBattery(35);
        BleManager.getInstance().refresh();
        // After refresh, 35 must show within 3 seconds. It falls in the battery_2 band with the
        // level-1 status and turns the bluetooth icon red.
        assertTrue(Host.waitFor(() -> text(v, R.id.tv_battery_persent).equals("35%"), 3000));
        assertEquals(R.drawable.battery_2, imageRes(v, R.id.iv_battery));
        assertEquals(main.getString(R.string.tx_batterylevel1), text(v, R.id.tv_battery_status));
        assertEquals("35%", text(v, R.id.tv_battery));
        assertEquals(R.drawable.gnb_bt_red, imageRes(v, R.id.iv_ble_on));
    }

    @Test
    public void batteryBandsPickIconStatusAndText() {
        MainActivity main = start();
        FragmentNavigator.addFragment(null, main, new BatteryFragment());
        BatteryFragment battery = current(main, BatteryFragment.class, 2000);
        View v = battery.getView();
        String low = main.getString(R.string.battery_low_energy);
        String l1 = main.getString(R.string.tx_batterylevel1), l2 = main.getString(R.string.tx_batterylevel2),
                l3 = main.getString(R.string.tx_batterylevel3);
        // Each row holds the level, expected text, icon and status. At 10 the low-energy text
        // replaces the percentage, 20 and 40 sit in different icon bands with the same status, and
        // 80 and 81 fall on either side of the battery_4/battery_5 boundary.
        Object[][] bands = {
                {10, low, R.drawable.battery_1, l1}, {20, "20%", R.drawable.battery_1, l1},
                {40, "40%", R.drawable.battery_2, l1}, {60, "60%", R.drawable.battery_3, l2},
                {80, "80%", R.drawable.battery_4, l3}, {81, "81%", R.drawable.battery_5, l3}};
        for (Object[] b : bands) {
            battery.onProgress((Integer) b[0]);
            Host.run(0);
            assertEquals("text at " + b[0], b[1], text(v, R.id.tv_battery_persent));
            assertEquals("icon at " + b[0], b[2], imageRes(v, R.id.iv_battery));
            assertEquals("status at " + b[0], b[3], text(v, R.id.tv_battery_status));
        }
    }

    /**
     * Polls 5 seconds for a PopupAlertDialog that is the latest dialog and is showing, then checks
     * that its message is the disconnect text.
     */
    static PopupAlertDialog disconnectDialog(MainActivity main) {
        assertTrue("no disconnect dialog", Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PopupAlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        PopupAlertDialog dialog = (PopupAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.alertdialog_ble_disconnect_message), dialog.messageView.getText().toString());
        return dialog;
    }

    @Test
    public void droppedStickAsksToReconnectAndConfirmOpensTheScan() {
        MainActivity main = startWithConnectedStick();
        main.findViewById(R.id.menu_stick).performClick();
        BatteryFragment battery = current(main, BatteryFragment.class, 2000);
        host.stick.dropConnection();
        PopupAlertDialog dialog = disconnectDialog(main);
        // The title bar falls back to grey with no level.
        assertEquals("", text(battery.getView(), R.id.tv_battery));
        assertEquals(R.drawable.gnb_ble_grey, imageRes(battery.getView(), R.id.iv_ble_on));

        dialog.confirmView.performClick();
        assertTrue(!dialog.isShowing());
        current(main, DeviceScanFragment.class, 2000);
        Host.run(500);
        // A null view means the battery fragment's view was destroyed after the scan screen
        // replaced it.
        assertTrue("the battery screen stayed", battery.getView() == null);
    }

    @Test
    public void droppedStickCancelClearsTheStack() {
        MainActivity main = startWithConnectedStick();
        main.findViewById(R.id.menu_stick).performClick();
        current(main, BatteryFragment.class, 2000);
        host.stick.dropConnection();
        disconnectDialog(main).cancelView.performClick();
        current(main, MainMenuFragment.class, 2000);
        // Cancel must leave the main menu current with no back-stack entries.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void noDisconnectDialogOnTheConcertEndScreen() {
        MainActivity main = startWithConnectedStick();
        // Only the event id, date and time are filled in for the end screen.
        ConcertInfo concert = new ConcertInfo();
        concert.eventId = 12;
        concert.date = "2030-01-01";
        concert.time = "19:00";
        FragmentNavigator.addFragment(null, main, new ConcertEndFragment(concert));
        current(main, ConcertEndFragment.class, 2000);
        host.stick.dropConnection();
        // Waits for the manager to register the drop, then 500 ms more, so a dialog that appears
        // late would still be caught.
        assertTrue(Host.waitFor(() -> !BleManager.getInstance().connected, 5000));
        Host.run(500);
        // A null latest dialog means no dialog was shown at any point in this test.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
