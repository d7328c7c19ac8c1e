/*
 * Tests MainActivity's navigation, which runs through FragmentNavigator and the support back
 * stack: the side menu, the back-press exit, Bluetooth enable requests and broadcasts, stick
 * reconnection on resume, and developer mode. The start helper waits until the main menu fragment
 * is current, and depth counts back-stack entries, so depth 0 means the menu is the root. The pick
 * helper opens the side menu with the current fragment's menu button, taps an entry and lets 600
 * ms pass for the menu to close. Host.run and Host.waitFor move time and posted work forward
 * between steps.
 */
package com.raltebex.txtapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.raltebex.txtapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ble.BleManager;
import app.bluetooth.model.Preferences;
import app.firmware.update.PopupAlertDialog;
import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;
import app.ticket.main.model.ConcertState;
import app.ticket.ui.BaseFragment;
import app.ticket.ui.ColorPickerFragment;
import app.ticket.ui.ConcertListFragment;
import app.ticket.ui.DeviceScanFragment;
import app.ticket.ui.LanguageFragment;
import app.ticket.ui.MainMenuFragment;
import app.ticket.ui.OtaFragment;
import app.ticket.ui.PairingFragment;
import app.ticket.ui.TermsFragment;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Host host;

    @Before
    public void setUp() {
        host = Host.up("1.3.0");
    }

    static MainActivity start(ActivityController<MainActivity> controller) {
        MainActivity main = controller.setup().get();
        // MainMenuFragment may appear only after posted work, so this polls for up to 5 s.
        assertTrue(Host.waitFor(() -> current(main) instanceof MainMenuFragment, 5000));
        return main;
    }

    static MainActivity start() {
        return start(Robolectric.buildActivity(MainActivity.class));
    }

    static BaseFragment current(MainActivity main) {
        return FragmentNavigator.getCurrentFragment(main);
    }

    static int depth(MainActivity main) {
        return main.getSupportFragmentManager().getBackStackEntryCount();
    }

    /** Opens the side menu with the title bar's menu button and picks an entry. */
    static void pick(MainActivity main, int entry) {
        current(main).getView().findViewById(R.id.btn_menu).performClick();
        assertTrue(main.isMenuOpen());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_menu_dim).getVisibility());
        main.findViewById(entry).performClick();
        // The 600 ms let the menu close and the chosen fragment be shown before the caller checks
        // it.
        Host.run(600);
        assertFalse(main.isMenuOpen());
    }

    @Test
    public void sideMenuClosesOnTheDimLayerAndEachEntryOpensItsScreen() {
        MainActivity main = start();
        current(main).getView().findViewById(R.id.btn_menu).performClick();
        View dim = main.findViewById(R.id.fl_menu_dim);
        assertEquals(View.VISIBLE, dim.getVisibility());
        dim.performClick();
        assertFalse(main.isMenuOpen());
        // The dim layer hides after the menu closes, so this polls for up to 3 s.
        assertTrue("the dim layer stays", Host.waitFor(() -> dim.getVisibility() == View.GONE, 3000));

        pick(main, R.id.menu_terms);
        assertTrue(current(main) instanceof TermsFragment);
        // A menu entry adds one back-stack entry above the main menu.
        assertEquals(1, depth(main));
        main.onBackPressed();
        Host.run(300);
        assertTrue(current(main) instanceof MainMenuFragment);

        pick(main, R.id.menu_lang);
        assertTrue(current(main) instanceof LanguageFragment);
        current(main).getView().findViewById(R.id.btn_back).performClick();
        Host.run(300);
        assertTrue(current(main) instanceof MainMenuFragment);
        // The screen's own back button pops to the root just as a back press does.
        assertEquals(0, depth(main));

        pick(main, R.id.menu_stick);
        assertTrue("no stick registered: the scan screen", current(main) instanceof DeviceScanFragment);
        // The menu's stick entry sets mode 3; the self button, in the Bluetooth test, sets mode 2.
        assertEquals(3, ConcertState.mode);
        main.onBackPressed();
        Host.run(300);

        pick(main, R.id.menu_seat);
        assertTrue("the events did not load", Host.waitFor(() -> current(main) instanceof ConcertListFragment, 10000));
        // The list waits for the host's event data, which holds three concerts here.
        assertEquals(3, ((ConcertListFragment) current(main)).concerts.size());
        main.onBackPressed();
        Host.run(300);

        pick(main, R.id.menu_home);
        assertTrue(current(main) instanceof MainMenuFragment);
        assertEquals(0, depth(main));
    }

    @Test
    public void backOnTheRootWarnsOnceThenExits() {
        MainActivity main = start();
        main.onBackPressed();
        assertEquals(main.getString(R.string.main_backpress_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        Host.run(2100); // the warning lapses after 2 s
        // Clearing the toast history lets the next check read only the warning from the following
        // press.
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals(main.getString(R.string.main_backpress_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A second press inside the warning window finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void selfButtonWithBluetoothOffAsksAndOpensTheBleScreenOnceAllowed() {
        MainActivity main = start();
        BluetoothAdapter adapter = main.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        current(main).getView().findViewById(R.id.btn_self).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        // The enable request is started for a result with request code 15000.
        assertEquals(15000, ask.requestCode);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        Host.run(300);
        // Until the result comes back, the main menu stays in place.
        assertTrue(current(main) instanceof MainMenuFragment);

        shadowOf(adapter).setEnabled(true);
        // Delivering RESULT_OK with the adapter now enabled makes the activity go on to the scan
        // screen.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
        Host.run(600);
        assertTrue(current(main) instanceof DeviceScanFragment);
        assertEquals(2, ConcertState.mode);
    }

    @Test
    public void bluetoothOffBroadcastShowsItsDialogWhichClearsTheStack() {
        MainActivity main = start();
        for (int i = 0; i < 3; i++) {
            // Three terms screens, each given 100 ms to commit, raise the depth to 3 before the
            // broadcast.
            FragmentNavigator.addFragment(null, main, new TermsFragment());
            Host.run(100);
        }
        assertEquals(3, depth(main));
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Host.run(100);
        PopupAlertDialog dialog = (PopupAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.dia_toast_ble_disable), dialog.messageView.getText().toString());
        dialog.confirmView.performClick();
        Host.run(300);
        // Confirming the dialog pops every entry, leaving depth 0 and the main menu current.
        assertEquals("popAllFragments leaves entries", 0, depth(main));
        assertTrue(current(main) instanceof MainMenuFragment);
        // The navigator's popping flag is cleared after the stack is emptied.
        assertFalse(FragmentNavigator.popping);
    }

    @Test
    public void resumeReconnectsTheRegisteredStick() {
        // A bonded stick, a registered address and auto-connect turned on are what make the
        // activity reconnect on start.
        host.stick.setBonded(true);
        Preferences prefs = new Preferences(host.app);
        prefs.putString("PREF_REGISTERED_MAC_ADDRESS", Host.STICK_ADDRESS);
        prefs.putBoolean("PREF_USE_AUTO_CONNECT", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = start(controller);
        BleManager manager = BleManager.getInstance();
        assertTrue("not reconnected at start", Host.waitFor(() -> manager.isStickConnected() && host.stick.isConnected(), 10000));
        assertEquals(Host.STICK_ADDRESS, manager.stick.address);
        assertEquals(main.getString(R.string.stick_connected), ShadowToast.getTextOfLatestToast());

        // The manual disconnect has to complete before the stick is paired again from self mode.
        manager.disconnect();
        assertTrue(Host.waitFor(() -> !host.stick.isConnected(), 5000));
        // Paired again from Self mode, then home; the stick goes off while the app is away.
        current(main).getView().findViewById(R.id.btn_self).performClick();
        assertTrue(Host.waitFor(() -> current(main) instanceof PairingFragment, 10000));
        PairingFragment pairing = (PairingFragment) current(main);
        assertTrue(Host.waitFor(() -> pairing.bottomButtons.getVisibility() == View.VISIBLE, 10000));
        pairing.getView().findViewById(R.id.btn_confirm).performClick();
        assertTrue(Host.waitFor(() -> current(main) instanceof ColorPickerFragment, 3000));
        main.onBackPressed();
        assertTrue(Host.waitFor(() -> current(main) instanceof MainMenuFragment, 3000));
        // The stick is switched off while the activity is paused, and a dialog still appears
        // before resume.
        controller.pause();
        host.stick.setPoweredOn(false);
        assertTrue("no disconnect dialog", Host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000));
        host.stick.setPoweredOn(true);
        // On resume the registered stick is connected again, with up to 10 s allowed.
        controller.resume();
        assertTrue("not reconnected on resume", Host.waitFor(() -> manager.isStickConnected() && host.stick.isConnected(), 10000));
        Host.run(1000);
        // After reconnecting, the activity must stay on the main menu and not move to another
        // screen.
        assertTrue("not only reconnected: " + current(main), current(main) instanceof MainMenuFragment);
        assertTrue(manager.isStickConnected());
    }

    @Test
    public void elevenTitleTapsTurnOnDeveloperModeAndItsMenuEntriesOpenTheTestScreens() {
        MainActivity main = start();
        // Before developer mode, no view with id 30000 exists.
        assertNull(main.findViewById(30000));
        View title = current(main).getView().findViewById(R.id.iv_title);
        // Ten title taps leave the activity open; the eleventh finishes it and stores DEV_MODE as
        // "1".
        for (int i = 0; i < 10; i++) title.performClick();
        assertFalse(main.isFinishing());
        title.performClick();
        assertTrue(main.isFinishing());
        assertEquals("1", GlobalPrefs.getString(main, "DEV_MODE"));

        // A new activity reads DEV_MODE and adds the two test entries with ids 30000 and 30001 to
        // the side menu.
        MainActivity again = start();
        View menu = again.findViewById(R.id.ll_menu);
        TextView library = menu.findViewById(30000), ota = menu.findViewById(30001);
        assertEquals("LIBRARY TEST", library.getText().toString());
        assertEquals("OTA TEST", ota.getText().toString());
        pick(again, 30000);
        // LIBRARY TEST opens the OTA screen in mode 2, and OTA TEST opens it in mode 1.
        assertEquals(2, ((OtaFragment) current(again)).mode);
        // The dialog that screen shows is dismissed before the back press.
        ShadowDialog.getLatestDialog().dismiss();
        again.onBackPressed();
        Host.run(300);
        pick(again, 30001);
        assertEquals(1, ((OtaFragment) current(again)).mode);
    }
}
