/*
 * Runs the concert-mode path from the saved seat through the stick scan and pairing, then through
 * the firmware update dialog and library upload. It checks what the stick received, which screen
 * is current and which tickets were delivered. start must run first: it brings up the host with a
 * stick firmware, builds MainActivity, waits for the main menu, and stores the server firmware
 * info, a saved seat and the event library file. openScan and scanFrom walk seat confirmation into
 * the scan, and await polls up to 20 seconds for a fragment type. offersUpdate reuses the running
 * activity to test the version rule one pair at a time.
 */
package app.ticket.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.raltebex.txtapp.R;
import com.raltebex.txtapp.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.bluetooth.model.BleDevice;
import app.firmware.update.FwUpdateDialog;
import app.firmware.update.PopupAlertDialog;
import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;
import app.ticket.main.model.ConcertState;
import standin.Host;

/** Stick scan, pairing, colour cycle, firmware update and library upload in concert mode. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    Host host;
    MainActivity main;

    /** The phone with a stick on the given firmware, the server's firmware info as the splash stores it, and a saved seat. */
    void start(String stickFirmware) throws Exception {
        host = Host.up(stickFirmware);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> current() instanceof MainMenuFragment, 5000));
        // This is written after the activity is up, so later PairingFragments compare against
        // "1.3.0" unless a test overwrites fw_version.
        GlobalPrefs.putString(main, "fw_version", "1.3.0");
        GlobalPrefs.putString(main, "fw_url", "http://api.lightstick.example:8080/files/fw_1.3.0.bin");
        // The seat value starts with 1201 and ends with 1, and libraryUploadedAndDelivered later
        // expects ticket 1201 delivered and seat "1".
        GlobalPrefs.putString(main, "SEAT_12", "1201/1F/A/1/1");
        // The event library is stored as event.lib in the app files directory. One test deletes it
        // so the library step fails.
        Files.write(new File(main.getFilesDir(), "event.lib").toPath(), ConcertFlowTest.served("event_12.lib"));
    }

    BaseFragment current() {
        return FragmentNavigator.getCurrentFragment(main);
    }

    <T> T await(Class<T> type) {
        // The failure message names the fragment that is actually current, which shows where a
        // flow stopped on the wrong screen.
        assertTrue("no " + type.getSimpleName() + " but " + current(),
                Host.waitFor(() -> type.isInstance(current()), 20000));
        return type.cast(current());
    }

    /** Seat confirm of the saved seat -> confirm -> stick scan. */
    DeviceScanFragment openScan() {
        main.findViewById(R.id.menu_seat).performClick();
        return scanFrom(await(SeatConfirmFragment.class));
    }

    DeviceScanFragment scanFrom(SeatConfirmFragment seat) {
        // The short runs let the seat screen settle before the confirm click, and let the confirm
        // popup appear before it is accepted.
        Host.run(500);
        seat.getView().findViewById(R.id.btn_confirm).performClick();
        Host.run(100);
        ((PopupAlertDialog) ShadowDialog.getLatestDialog()).confirmView.performClick();
        return await(DeviceScanFragment.class);
    }

    static boolean visible(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    /** Waits for the library step of the dialog to end with the CRC check and returns after its confirm. */
    void libraryUploadedAndDelivered(FwUpdateDialog dialog) throws Exception {
        // Polls up to 30 seconds for LIB_COMPLETE. The dialog's message goes into the failure
        // text, so a stuck step shows where it stopped.
        boolean done = Host.waitFor(() -> dialog.state == FwUpdateDialog.UpdateState.LIB_COMPLETE, 30000);
        assertTrue("library not confirmed: " + dialog.messageView.getText(), done);
        assertArrayEquals(ConcertFlowTest.served("event_12.lib"), host.stick.getLibrary());
        assertEquals(main.getString(R.string.alert_lib_download_complete), dialog.messageView.getText().toString());
        Host.run(500);
        // Confirming the finished upload leads to the end screen, and ticket delivery must have
        // happened by the time it appears.
        dialog.confirmButton.performClick();
        ConcertEndFragment end = await(ConcertEndFragment.class);
        assertEquals(List.of(1201), host.api.deliveredTickets);
        assertEquals("1", end.seatInfo.seat);
    }

    @Test
    public void upToDateStickCyclesColoursThenTakesTheLibrary() throws Exception {
        start("1.3.0");
        openScan();
        PairingFragment pairing = await(PairingFragment.class);
        assertTrue(pairing.showColorStep);
        // At least three colours must reach the stick within 15 seconds.
        assertTrue("no colour cycle", Host.waitFor(() -> host.stick.getColors().size() >= 3, 15000));
        List<Integer> expected = new ArrayList<>();
        // The stick's colours are compared with full alpha, so each palette int is ORed with
        // 0xff000000; 0x00ff00 becomes 0xff00ff00. The list matches subList(0, 3) only if colors
        // has exactly three entries.
        for (int c : pairing.colors) expected.add(c | 0xff000000);
        assertEquals(expected, host.stick.getColors().subList(0, 3));
        assertEquals("1.3.0", pairing.firmwareVersion);
        assertTrue(Host.waitFor(() -> visible(pairing.bottomButtons), 3000));
        // An up-to-date stick gets no dialog until the confirm click creates one.
        assertNull(pairing.dialog);

        pairing.getView().findViewById(R.id.btn_confirm).performClick();
        assertNotNull(pairing.dialog);
        // autoStart is true on this path, so the dialog goes straight to the library. The update
        // path checks that it is false.
        assertTrue(pairing.dialog.autoStart);
        libraryUploadedAndDelivered(pairing.dialog);
    }

    /** A stick on 1.2.0 found and paired: its update dialog. */
    FwUpdateDialog offeredUpdate() throws Exception {
        start("1.2.0");
        openScan();
        PairingFragment pairing = await(PairingFragment.class);
        // A stick on 1.2.0 against the server's 1.3.0 opens the dialog without any click.
        assertTrue("no update dialog", Host.waitFor(() -> pairing.dialog != null, 15000));
        return pairing.dialog;
    }

    /** The failure text, then the dialog ends with the stick let go and the reconnect question. */
    void endsWithTheReconnectQuestion(FwUpdateDialog dialog, int failure) {
        assertTrue(Host.waitFor(() -> main.getString(failure).equals(dialog.messageView.getText().toString()), 30000));
        assertTrue("the dialog stays", Host.waitFor(() -> !dialog.isShowing(), 5000));
        PopupAlertDialog ask = (PopupAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.alertdialog_ble_disconnect_message), ask.messageView.getText().toString());
        assertTrue(Host.waitFor(() -> !host.stick.isConnected(), 3000));
        ask.cancelView.performClick();
        assertTrue(Host.waitFor(() -> current() instanceof SeatConfirmFragment, 3000));
    }

    @Test
    public void olderStickIsUpdatedFoundAgainAndTakesTheLibrary() throws Exception {
        FwUpdateDialog dialog = offeredUpdate();
        PairingFragment pairing = (PairingFragment) current();
        assertFalse(dialog.autoStart);
        assertEquals(FwUpdateDialog.UpdateState.FW_READY, dialog.state);
        assertTrue(dialog.currentVersionView.getText().toString().endsWith("v1.2.0"));
        assertTrue(dialog.updateVersionView.getText().toString().endsWith("v1.3.0"));
        // The resource green gets full alpha before it is compared with the stick's colour.
        assertEquals(main.getColor(R.color.green) | 0xff000000, host.stick.getColor()); // lit green while it waits

        List<String> percents = new ArrayList<>();
        // Every text the percent view takes is recorded, so the test can check both the final 100%
        // and at least one value in between.
        dialog.percentView.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { percents.add(s.toString()); }
            public void afterTextChanged(android.text.Editable s) { }
        });
        dialog.confirmButton.performClick();
        boolean sent = Host.waitFor(() -> dialog.state == FwUpdateDialog.UpdateState.FW_COMPLETE, 30000);
        assertTrue("firmware not sent: " + dialog.messageView.getText(), sent);
        assertEquals("100%", percents.get(percents.size() - 1));
        assertTrue(percents.toString(), percents.stream().anyMatch(p -> !p.equals("0%") && !p.equals("100%")));
        assertArrayEquals(ConcertFlowTest.served("fw_1.3.0.bin"), host.stick.getFirmware());
        // Besides reaching the stick, the downloaded image must be saved as fw.bin in the files
        // directory.
        assertArrayEquals(ConcertFlowTest.served("fw_1.3.0.bin"), Files.readAllBytes(new File(main.getFilesDir(), "fw.bin").toPath()));
        // Exactly one stick restart is expected after the firmware is written.
        assertTrue(Host.waitFor(() -> host.stick.getRestarts() == 1, 5000));

        // The second confirm moves the dialog to WAIT_STICK, where it waits for the restarted
        // stick before the library step.
        dialog.confirmButton.performClick();
        Host.run(100);
        assertEquals(FwUpdateDialog.UpdateState.WAIT_STICK, dialog.state);
        assertTrue(visible(dialog.findViewById(R.id.tv_wait_stick)));
        libraryUploadedAndDelivered(dialog);
        // After the restart the dialog must hold a newly found BleDevice, not the one pairing
        // started with.
        assertNotSame("not found again", pairing.device, dialog.device);
        assertEquals("1.3.0", host.stick.getFirmwareVersion());
    }

    @Test
    public void stickDroppingRightAfterItIsFoundAgainIsWaitedFor() throws Exception {
        FwUpdateDialog dialog = offeredUpdate();
        dialog.confirmButton.performClick();
        assertTrue(Host.waitFor(() -> dialog.state == FwUpdateDialog.UpdateState.FW_COMPLETE, 30000));
        BleDevice first = dialog.device;
        dialog.confirmButton.performClick();
        assertTrue("not found again", Host.waitFor(() -> dialog.device != first && dialog.device.isConnected(), 30000));
        // Power is cut just after the new connection. Five seconds later the dialog must still
        // show WAIT_STICK, and the library must still arrive once power returns.
        host.stick.setPoweredOn(false);
        Host.run(5000);
        assertEquals(FwUpdateDialog.UpdateState.WAIT_STICK, dialog.state);
        assertTrue(dialog.isShowing());
        host.stick.setPoweredOn(true);
        libraryUploadedAndDelivered(dialog);
    }

    @Test
    public void failedFirmwareOrMissingLibraryEndsTheDialogWithTheReconnectQuestion() throws Exception {
        FwUpdateDialog update = offeredUpdate();
        GlobalPrefs.putString(main, "fw_url", "http://api.lightstick.example:8080/files/event_12.lib"); // no firmware image
        update.confirmButton.performClick();
        // The failure is matched by its resource text. The helper then requires the dialog to
        // close, the stick to be let go and cancel to lead back to seat confirmation.
        endsWithTheReconnectQuestion(update, R.string.alert_firmware_fail);
        assertEquals(0, host.stick.getFirmware().length);

        // With the stick on 1.3.0, the next pairing skips the update. Deleting event.lib makes the
        // library step fail instead.
        host.stick.setFirmwareVersion("1.3.0");
        assertTrue(new File(main.getFilesDir(), "event.lib").delete());
        // The cancel above left seat confirmation current, so the scan restarts from there.
        scanFrom((SeatConfirmFragment) current());
        PairingFragment pairing = await(PairingFragment.class);
        assertTrue(Host.waitFor(() -> visible(pairing.bottomButtons), 15000));
        pairing.getView().findViewById(R.id.btn_confirm).performClick();
        endsWithTheReconnectQuestion(pairing.dialog, R.string.failed_lib_upload);
    }

    @Test
    public void leavingTheScanScreenBeforeItsScanStartsConnectsNothing() throws Exception {
        start("1.3.0");
        openScan();
        // Back is pressed as soon as the scan screen appears. After 3 seconds seat confirmation
        // must be current and the stick unconnected.
        main.onBackPressed();
        Host.run(3000);
        assertTrue(current() instanceof SeatConfirmFragment);
        assertFalse(host.stick.isConnected());
    }

    /** Pairs a fresh PairingFragment (colour step) with the stick; true when it offers the update, false when it cycles colours. */
    boolean offersUpdate(String stickVersion, String serverVersion) {
        host.stick.setFirmwareVersion(stickVersion);
        GlobalPrefs.putString(main, "fw_version", serverVersion);
        // A new fragment with the colour step on is built straight from the stick's device and
        // added without a scan.
        PairingFragment pairing = new PairingFragment(new BleDevice(host.stick.getDevice(), new byte[0], -35), true, null);
        FragmentNavigator.addFragment(null, main, pairing);
        assertTrue(stickVersion + " vs " + serverVersion + ": no result",
                Host.waitFor(() -> pairing.dialog != null || pairing.colorTimer != null, 15000));
        boolean update = pairing.dialog != null;
        // The dialog is dismissed, the device disconnected and the fragment popped, so the next
        // call starts fresh. The 500 ms run lets this settle.
        if (update) pairing.dialog.dismiss();
        pairing.device.disconnect();
        main.getSupportFragmentManager().popBackStack();
        Host.run(500);
        return update;
    }

    @Test
    public void versionRuleComparesPartsAsNumbers() throws Exception {
        start("1.3.0");
        ConcertState.setMode(1);
        // Parts compare as numbers: 10 is greater than 9, so stick "1.10" is newer than server
        // "1.9" and gets no update.
        assertFalse(offersUpdate("1.10", "1.9"));
        assertTrue(offersUpdate("1.9", "1.10"));
        // A missing trailing part ranks below 0: stick "1.3" against server "1.3.0" is offered the
        // update.
        assertTrue(offersUpdate("1.3", "1.3.0"));
        assertFalse(offersUpdate("1.3.0.1", "1.3.0"));
        // A "_b7" suffix on the stick's version does not make it older than "1.3.0".
        assertFalse(offersUpdate("1.3.0_b7", "1.3.0"));
        assertFalse("no server version counts as up to date", offersUpdate("1.2.0", ""));
    }

    @Test
    public void scanConnectsOnlyTheQrAddressOfAWeakStick() throws Exception {
        start("1.3.0");
        host.stick.setRssi(-60); // too weak for the signal rule
        DeviceScanFragment scan = openScan();
        View buttons = scan.getView().findViewById(R.id.ll_bottom_buttons);
        String notFound = main.getString(R.string.tx_not_found_stick);
        assertTrue("no scan timeout", Host.waitFor(() -> visible(buttons), 30000));
        assertEquals(notFound, ShadowToast.getTextOfLatestToast());
        // The stick was seen but not connected, and the scan keeps it in devicesByAddress.
        assertTrue(scan.devicesByAddress.containsKey(Host.STICK_ADDRESS));

        ShadowToast.reset();
        scan.qrResultListener.onResult(-1, "TXT_" + Host.STICK_ADDRESS); // the QR screen closed unscanned
        Host.run(2000);
        // Result code -1 is ignored: the screen stays and no toast appears.
        assertTrue(current() == scan && ShadowToast.shownToastCount() == 0);
        // Code 0 with text that does not start with "TXT_" must produce the not-found toast.
        scan.qrResultListener.onResult(0, "0120IP " + Host.STICK_ADDRESS);
        assertEquals(notFound, ShadowToast.getTextOfLatestToast());
        // A well-formed code for another address restarts the scan for that address alone. The
        // buttons hide until that scan times out, and the stick never connects.
        scan.qrResultListener.onResult(0, "TXT_11:22:33:44:55:66");
        assertFalse(visible(buttons)); // scanning again, for that address
        assertTrue(Host.waitFor(() -> visible(buttons), 30000));
        assertTrue(current() == scan && !host.stick.isConnected());

        buttons.findViewById(R.id.btn_qrcode).performClick();
        QrScanFragment qr = await(QrScanFragment.class);
        Host.run(500);
        assertEquals(QrScanFragment.TYPE_COMMAND, qr.scanMode);
        // The stick's "TXT_" code is fed straight to the callback, and it must lead to pairing
        // with that address despite the weak signal.
        new BarcodeResultCallback(qr).barcodeResult(new BarcodeResult(
                new Result("TXT_" + Host.STICK_ADDRESS, null, null, BarcodeFormat.QR_CODE), null));
        PairingFragment pairing = await(PairingFragment.class);
        assertEquals(Host.STICK_ADDRESS, pairing.device.address);
    }
}
