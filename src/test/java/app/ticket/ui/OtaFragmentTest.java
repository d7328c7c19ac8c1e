/*
 * Exercises the developer OTA screen in its library and firmware variants. Files are written into
 * the public Downloads directory, and a stick may be registered in preferences so that the main
 * screen connects it. The screen is opened through the menu by a numeric view id, and files are
 * chosen from its list and confirmed in a dialog. Each test checks what reached the stick, the
 * progress bar, the loading overlay and the latest toast. setUp stores DEV_MODE before any
 * activity is built. open builds the activity and must run before reopen, which reuses the stored
 * main.
 */
package app.ticket.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.raltebex.txtapp.R;
import com.raltebex.txtapp.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.ble.BleManager;
import app.bluetooth.model.Preferences;
import app.firmware.update.PopupAlertDialog;
import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class OtaFragmentTest {
    Host host;
    MainActivity main;

    @Before
    public void setUp() {
        host = Host.up("1.3.0");
        GlobalPrefs.putString(host.app, "DEV_MODE", "1");
    }

    /** Starts the main screen and opens the developer menu entry (30000 library, 30001 OTA). */
    OtaFragment open(int entry) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run(300);
        return reopen(entry);
    }

    /**
     * Opens the menu from whatever fragment is current, then clicks the entry id. The current
     * fragment must have btn_menu and the entry must open an OtaFragment, otherwise the cast
     * throws.
     */
    OtaFragment reopen(int entry) {
        FragmentNavigator.getCurrentFragment(main).getView().findViewById(R.id.btn_menu).performClick();
        main.findViewById(entry).performClick();
        Host.run(600);
        return (OtaFragment) FragmentNavigator.getCurrentFragment(main);
    }

    /** The stick registered as the app keeps it, so MainActivity's resume connects it. */
    void registerStick() {
        host.stick.setBonded(true);
        Preferences prefs = new Preferences(host.app);
        prefs.putString("PREF_REGISTERED_MAC_ADDRESS", Host.STICK_ADDRESS);
        prefs.putBoolean("PREF_USE_AUTO_CONNECT", true);
    }

    /**
     * Creates the Downloads directory if needed and writes the bytes there under the given name,
     * replacing any file of that name. It returns the same array so callers can compare it with
     * what the stick received.
     */
    static byte[] download(String name, byte[] bytes) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(bytes);
        }
        return bytes;
    }

    /**
     * Builds an image of the given size: the UTF-8 header and a newline, padded with zeros or cut
     * by Arrays.copyOf, then every byte after the header set to i*31 cast to a byte. For header
     * "LIB" and size 20000, bytes 0-3 hold "LIB\n" and byte 4 is 124.
     */
    static byte[] image(String header, int size) {
        byte[] bytes = Arrays.copyOf((header + "\n").getBytes(StandardCharsets.UTF_8), size);
        for (int i = header.length() + 1; i < size; i++) bytes[i] = (byte) (i * 31);
        return bytes;
    }

    /** Picks the listed file, checks the question, and answers it. */
    static void choose(OtaFragment ota, String name, boolean send) {
        ListView list = ota.listView;
        int at = -1;
        // Keeps the last matching index. If no listed file has that name, at stays -1 and the
        // click is made with position -1.
        for (int i = 0; i < ota.files.size(); i++) if (ota.files.get(i).getName().equals(name)) at = i;
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        PopupAlertDialog ask = (PopupAlertDialog) ShadowDialog.getLatestDialog();
        // Only the end of the message is checked, so any text before the file name is accepted.
        // The actual message is the failure text.
        assertTrue(ask.messageView.getText().toString(), ask.messageView.getText().toString().endsWith(name + " 파일을 전송하시겠습니까?"));
        (send ? ask.confirmView : ask.cancelView).performClick();
    }

    /**
     * Looks only at the most recent toast, so a matching toast followed by any later one reads as
     * false.
     */
    static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutARegisteredStickItsDialogGoesBack() {
        // 30000 is the library entry. Without a registered stick it shows a dialog and loads no
        // files.
        OtaFragment ota = open(30000);
        PopupAlertDialog dialog = (PopupAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("응원봉이 등록되어 있지 않습니다.", dialog.messageView.getText().toString());
        assertTrue(ota.files.isEmpty());
        dialog.confirmView.performClick();
        Host.run(300);
        assertTrue(FragmentNavigator.getCurrentFragment(main) instanceof MainMenuFragment);
    }

    @Test
    public void libraryTestSendsTheChosenLibFileToTheStick() throws IOException {
        // The test expects progress strictly between 0 and 100 while this 20000-byte library is
        // sent. The .bin file is present so that the count of 1 shows the library entry lists only
        // .lib files.
        byte[] lib = download("event_99.lib", image("LIB", 20000));
        download("fw.bin", image("0120IP firmware 1.4.0", 100));
        registerStick();
        OtaFragment ota = open(30000);
        // Waiting for "1.3.0", the version Host.up gave the stick, ensures the stick has answered
        // before a file is chosen.
        assertTrue(Host.waitFor(() -> "1.3.0".equals(ota.firmwareText.getText().toString()), 10000));
        assertEquals("LIBRARY TEST", ((android.widget.TextView) ota.getView().findViewById(R.id.tv_title)).getText().toString());
        assertEquals(1, ota.listView.getAdapter().getCount());

        // Declining first shows that answering no sends nothing, and the list stays usable for the
        // second choice.
        choose(ota, "event_99.lib", false);
        Host.run(500);
        assertEquals("nothing is sent on no", 0, host.stick.getLibrary().length);

        choose(ota, "event_99.lib", true);
        // This is checked right after confirm, with no scheduler run, so the overlay must be shown
        // synchronously.
        assertEquals(View.VISIBLE, ota.loadingView.getVisibility());
        assertTrue("no progress", Host.waitFor(() -> ota.progressBar.getProgress() > 0 && ota.progressBar.getProgress() < 100, 10000));
        assertTrue("no outcome", Host.waitFor(() -> toasted("라이브러리 전송을 성공하였습니다."), 20000));
        assertArrayEquals(lib, host.stick.getLibrary());
        assertEquals(100, ota.progressBar.getProgress());
        assertEquals(View.GONE, ota.loadingView.getVisibility());
    }

    @Test
    public void otaTestSendsTheChosenBinFileAndShowsTheOutcome() throws IOException {
        download("event_99.lib", image("LIB", 100));
        // broken.bin lacks the header that fw.bin has, and the test expects its transfer to fail.
        // The .lib file must not be listed here, which gives a count of 2.
        download("broken.bin", image("not a firmware", 2000));
        byte[] fw = download("fw.bin", image("0120IP firmware 1.4.0", 4000));
        registerStick();
        OtaFragment ota = open(30001);
        assertTrue(Host.waitFor(() -> "1.3.0".equals(ota.firmwareText.getText().toString()), 10000));
        assertEquals(2, ota.listView.getAdapter().getCount());

        choose(ota, "broken.bin", true);
        assertTrue("no failure outcome", Host.waitFor(() -> toasted("펌웨어 전송을 실패하였습니다."), 20000));
        assertEquals(0, host.stick.getFirmware().length);

        // Back while a file is sent: the previous screen, and the app keeps running.
        choose(ota, "broken.bin", true);
        assertTrue("no progress", Host.waitFor(() -> ota.progressBar.getProgress() > 0, 10000));
        // Back is pressed once progress has started. After 3 seconds the menu must be current and
        // the activity still alive.
        main.onBackPressed();
        Host.run(3000);
        assertTrue(FragmentNavigator.getCurrentFragment(main) instanceof MainMenuFragment);
        assertFalse(main.isFinishing());

        // reopen returns a new OtaFragment, so its own firmware text is awaited before choosing.
        OtaFragment again = reopen(30001);
        assertTrue(Host.waitFor(() -> "1.3.0".equals(again.firmwareText.getText().toString()), 10000));
        choose(again, "fw.bin", true);
        assertTrue("no success outcome", Host.waitFor(() -> toasted("펌웨어 전송을 성공하였습니다."), 20000));
        assertArrayEquals(fw, host.stick.getFirmware());
        assertEquals(View.GONE, again.loadingView.getVisibility());
    }

    @Test
    public void unreadableOrEmptyFileEndsTheLoadingWithItsReason() throws IOException {
        download("gone.bin", image("0120IP firmware 1.4.0", 100));
        download("empty.bin", new byte[0]);
        registerStick();
        OtaFragment ota = open(30001);
        assertTrue(Host.waitFor(() -> "1.3.0".equals(ota.firmwareText.getText().toString()), 10000));

        assertTrue(new File(ota.files.get(0).getParentFile(), "gone.bin").delete()); // removed after the list loaded
        choose(ota, "gone.bin", true);
        // Both failures must hide the overlay at once, with no scheduler run. The missing file's
        // toast has to name the file.
        assertEquals(View.GONE, ota.loadingView.getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("gone.bin"));

        // A zero-byte file must be rejected with "nothing to send" and leave the stick's firmware
        // empty.
        choose(ota, "empty.bin", true);
        assertEquals(View.GONE, ota.loadingView.getVisibility());
        assertTrue(toasted("nothing to send"));
        assertEquals(0, host.stick.getFirmware().length);
    }

    @Test
    public void leavingBeforeTheVersionReplyOrAnInterruptedPermissionRequestGoesBack() {
        registerStick();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity is built here without open, and the connection is awaited first so that the
        // screen's version request really goes out.
        assertTrue(Host.waitFor(() -> BleManager.getInstance().isStickConnected(), 10000));
        FragmentNavigator.getCurrentFragment(main).getView().findViewById(R.id.btn_menu).performClick();
        main.findViewById(30001).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the screen opens and asks the stick for its version
        assertTrue(FragmentNavigator.getCurrentFragment(main) instanceof OtaFragment);
        main.onBackPressed();
        Host.run(1000); // the reply comes after the screen is gone
        assertTrue(FragmentNavigator.getCurrentFragment(main) instanceof MainMenuFragment);

        OtaFragment ota = reopen(30000);
        // Android delivers empty permission and result arrays when a permission request is
        // interrupted. The screen must then close back to the menu without finishing the activity.
        ota.onRequestPermissionsResult(OtaFragment.REQUEST_READ_STORAGE, new String[0], new int[0]);
        Host.run(300);
        assertTrue(FragmentNavigator.getCurrentFragment(main) instanceof MainMenuFragment);
        assertFalse(main.isFinishing());
    }
}
