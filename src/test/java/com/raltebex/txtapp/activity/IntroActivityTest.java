/*
 * Tests the splash screen against the Host, whose api serves the app-version and firmware data
 * read at launch. With no newer required version, the splash stores the firmware version and URL
 * and starts MainActivity once. A required version shows an update dialog whose cancel goes on to
 * main and whose confirm opens the store page. A stopped server and a failing server each show an
 * alert whose button finishes the splash. Every test edits the served data before launch(),
 * because the splash reads it at start.
 */
package com.raltebex.txtapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.raltebex.txtapp.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.firmware.update.PopupAlertDialog;
import app.fragment.GlobalPrefs;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    Host host;
    IntroActivity intro;

    @Before
    public void setUp() {
        // Each test gets a host reporting 1.3.0, which is the firmware version the tests expect to
        // find in the prefs.
        host = Host.up("1.3.0");
    }

    void launch() {
        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
    }

    /** The alert the splash shows, once it is up. */
    PopupAlertDialog dialog() {
        // Polls for up to 20 s until the latest dialog exists and is showing, since the splash
        // opens it after its network work.
        assertTrue("no dialog", Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        return (PopupAlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for the splash to start MainActivity and asserts it finished itself. */
    void assertGoesToMain() {
        // A one-element array lets the lambda keep the intent it found, because a captured local
        // must be effectively final.
        Intent[] next = new Intent[1];
        assertTrue("the splash did not start the main screen",
                Host.waitFor(() -> (next[0] = shadowOf(intro).getNextStartedActivity()) != null, 20000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    void addAppVersion(String version, boolean required) throws Exception {
        // Appends an entry to the versions of the first app in the served data; it must be added
        // before launch() to have an effect.
        host.api.data.getJSONArray("apps").getJSONObject(0).getJSONArray("versions")
                .put(new JSONObject().put("version", version).put("required", required));
    }

    @Test
    public void noUpdateFetchesFirmwareInfoAndStartsMain() {
        launch();
        assertGoesToMain();
        // Running 2 s more and finding no second started activity shows that the splash starts
        // main only once.
        Host.run(2000);
        assertNull("the main screen is started once", shadowOf(intro).getNextStartedActivity());
        assertNull("no dialog without an update", ShadowDialog.getLatestDialog());
        assertEquals("1.3.0", GlobalPrefs.getString(intro, "fw_version"));
        assertEquals("http://api.lightstick.example:8080/files/fw_1.3.0.bin", GlobalPrefs.getString(intro, "fw_url"));
    }

    @Test
    public void requiredUpdateAsksAndCancelGoesOnToMain() throws Exception {
        addAppVersion("1.1.0", true);
        launch();
        PopupAlertDialog update = dialog();
        assertEquals(intro.getString(R.string.splash_version_upgrade_dialog_message), update.messageView.getText().toString());
        // Two more seconds pass with nothing started, so the splash waits for an answer to the
        // required update.
        Host.run(2000);
        assertNull("waits for the answer", shadowOf(intro).getNextStartedActivity());
        update.cancelView.performClick();
        assertFalse(update.isShowing());
        assertGoesToMain();
        // The firmware info is still stored on the cancel path.
        assertEquals("1.3.0", GlobalPrefs.getString(intro, "fw_version"));
    }

    @Test
    public void requiredUpdateConfirmOpensTheStoreAndFinishes() throws Exception {
        addAppVersion("1.1.0", true);
        launch();
        dialog().confirmView.performClick();
        Intent store = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.raltebex.txtapp", store.getDataString());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void nonRequiredVersionGoesStraightOn() throws Exception {
        addAppVersion("1.1.0", false);
        launch();
        assertGoesToMain();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverDownShowsNoConnectionAlertWhoseButtonFinishes() throws Exception {
        // Stops the api so that the splash's request cannot connect.
        host.api.stop();
        try {
            launch();
            PopupAlertDialog alert = dialog();
            assertEquals(intro.getString(R.string.alertdialog_server_error_noconnect_message), alert.messageView.getText().toString());
            alert.confirmView.performClick();
            assertTrue(intro.isFinishing());
            assertNull(shadowOf(intro).getNextStartedActivity());
        } finally {
            // The finally block restarts the api on port 8080 even when an assertion fails.
            host.api.start(8080);
        }
    }

    @Test
    public void serverErrorShowsErrorCodeAlertWhoseButtonFinishes() throws Exception {
        host.api.data.put("apps", new JSONArray().put(new JSONObject())); // the server fails: HTTP 500
        launch();
        PopupAlertDialog alert = dialog();
        assertEquals(intro.getString(R.string.alertdialog_server_errorcode_message), alert.messageView.getText().toString());
        alert.confirmView.performClick();
        assertTrue(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }
}
