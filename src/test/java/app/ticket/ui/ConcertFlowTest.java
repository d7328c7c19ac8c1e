/*
 * Drives the main activity through the concert screens, using the events and tickets that Host
 * supplies in host.api.data, and checks what each screen shows and what it saves in GlobalPrefs.
 * Because loading is asynchronous, the helpers click real views and then poll FragmentNavigator's
 * current fragment until the expected one appears. A saved seat is stored under SEAT_<eventId> as
 * ticket index, floor, area, row and seat joined by slashes, and an empty string means no seat is
 * saved.
 */
package app.ticket.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.raltebex.txtapp.R;
import com.raltebex.txtapp.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.firmware.update.PopupAlertDialog;
import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;
import io.itimetraveler.widget.picker.WheelPicker;
import picker.column.PickerColumnView;
import standin.Host;

/** The concert flow: list, seat wheels, QR ticket, saved seat and reset, end screen. */
@RunWith(RobolectricTestRunner.class)
public class ConcertFlowTest {
    Host host;
    MainActivity main;

    @Before
    public void up() {
        host = Host.up("1.3.0");
        // setup() takes the activity through create, start and resume; the main menu then has up
        // to 5 seconds to appear.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> current() instanceof MainMenuFragment, 5000));
    }

    BaseFragment current() {
        return FragmentNavigator.getCurrentFragment(main);
    }

    <T> T await(Class<T> type) {
        // The failure message names the fragment actually shown. After a match, Host.run(500)
        // gives the new fragment another 500 ms before the test reads its views.
        assertTrue("no " + type.getSimpleName() + " but " + current(),
                Host.waitFor(() -> type.isInstance(current()), 15000));
        Host.run(500);
        return type.cast(current());
    }

    static PopupAlertDialog dialog() {
        // The cast fails if the newest dialog is not a PopupAlertDialog.
        return (PopupAlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        Host.texts(v, out);
        return out;
    }

    static byte[] served(String name) throws Exception {
        // A missing resource leaves in null, and readAllBytes then throws; the tests compare these
        // bytes with the file the app saved.
        try (InputStream in = ConcertFlowTest.class.getClassLoader().getResourceAsStream("standin/files/" + name)) {
            return in.readAllBytes();
        }
    }

    ConcertListFragment openList() {
        // The current fragment must be the main menu, whose concert button opens the list.
        current().getView().findViewById(R.id.btn_concert).performClick();
        return await(ConcertListFragment.class);
    }

    /** The card of the concert in the given city. */
    static View card(ConcertListFragment list, String city) {
        // Only cards that the stack has laid out as child views are searched; a city with no
        // matching card fails the test.
        for (int i = 0; i < list.stackView.getChildCount(); i++) {
            View card = list.stackView.getChildAt(i);
            if (city.equals(((TextView) card.findViewById(R.id.tv_city)).getText().toString())) {
                return card;
            }
        }
        throw new AssertionError("no card for " + city);
    }

    TicketSeatFragment openSeatInput(String city) {
        // This leads to the seat input only while no seat is saved for that concert; a saved seat
        // opens the confirm or end screen instead.
        card(openList(), city).findViewById(R.id.tv_select).performClick();
        return await(TicketSeatFragment.class);
    }

    static List<String> wheel(WheelPicker picker) {
        // Reads the row views of the picker's first column and expects each one to be a TextView.
        PickerColumnView column = picker.adapter.columns.get(0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < column.rows.getChildCount(); i++) {
            out.add(((TextView) column.rows.getChildAt(i)).getText().toString());
        }
        return out;
    }

    static void pick(WheelPicker picker, int row) {
        // The click runs the row listener set in PickerColumnView.refresh, which selects the row
        // and tells the column listener.
        picker.adapter.columns.get(0).rows.getChildAt(row).performClick();
    }

    @Test
    public void concertListShowsTheEventsAsCardsNewestOnTop() {
        ConcertListFragment list = openList();
        assertEquals(3, list.stackView.getAdapter().getCount());
        // The server sends the latest concert first; it is the current card of the stack.
        assertEquals(12, list.concerts.get(list.stackView.getCurrentItem()).eventId);
        View seoul = card(list, "Seoul");
        List<String> texts = texts(seoul);
        // Index 0 of the card texts is the day count, 2 is the place and 3 is the date with the
        // time.
        assertEquals("D-20", texts.get(0));
        assertEquals("Olympic Hall", texts.get(2));
        assertTrue(texts.get(3), texts.get(3).endsWith(" 19:00"));
        assertEquals("D-5", texts(card(list, "Busan")).get(0));
        ImageView logo = seoul.findViewById(R.id.iv_logo);
        assertTrue("logo not loaded", Host.waitFor(() -> logo.getDrawable() != null, 10000));
    }

    @Test
    public void pickedSeatIsLookedUpSavedAndConfirmed() throws Exception {
        // Sets a second area option, giving the wheel "A" and "B 구역", and gives tickets entry 2
        // the same area, so the seat picked below has a ticket and a non-ASCII name must survive
        // the whole lookup.
        host.api.data.getJSONArray("events").getJSONObject(0).getJSONObject("seat_options").getJSONArray("area").put(1, "B 구역");
        host.api.data.getJSONArray("tickets").getJSONObject(2).put("area", "B 구역");
        TicketSeatFragment input = openSeatInput("Seoul");
        input.getView().findViewById(R.id.btn_input_seat2).performClick();
        Host.run(100);
        assertEquals(View.VISIBLE, input.getView().findViewById(R.id.select_seat).getVisibility());
        assertEquals(List.of("1F", "2F"), wheel(input.floorPicker));
        assertEquals(List.of("A", "B 구역"), wheel(input.areaPicker));
        assertEquals(List.of("1", "2", "3"), wheel(input.rowPicker));
        assertEquals(List.of("1", "2", "3", "4"), wheel(input.numberPicker));
        ImageView tour = input.getView().findViewById(R.id.iv_tour);
        assertTrue("tour image not loaded", Host.waitFor(() -> tour.getDrawable() != null, 10000));

        // Ticket 1203 of event 12: 2F / B 구역 / 3 / 4.
        pick(input.floorPicker, 1);
        // Indices are zero-based: rows 1, 1, 2 and 3 pick 2F, B 구역, 3 and 4.
        pick(input.areaPicker, 1);
        pick(input.rowPicker, 2);
        pick(input.numberPicker, 3);
        input.getView().findViewById(R.id.btn_seat_ok).performClick();
        Host.run(100);
        PopupAlertDialog ask = dialog();
        assertEquals(main.getString(R.string.seat_alert_confirm, "2F", "B 구역", "3", "4"), ask.messageView.getText().toString());
        // Confirming the summary starts the ticket lookup; on a match, the seat is saved and the
        // event's library is downloaded to event.lib.
        ask.confirmView.performClick();

        SeatConfirmFragment confirm = await(SeatConfirmFragment.class);
        assertEquals("1203/2F/B 구역/3/4", GlobalPrefs.getString(main, "SEAT_12"));
        assertArrayEquals(served("event_12.lib"), Files.readAllBytes(new File(main.getFilesDir(), "event.lib").toPath()));
        assertEquals(List.of("2F", "B 구역", "3", "4"), List.of(confirm.ticket.floor, confirm.ticket.area, confirm.ticket.row, confirm.ticket.seat));
        assertEquals("2F", ((TextView) confirm.getView().findViewById(R.id.tv_floor)).getText().toString());
        assertEquals("4", ((TextView) confirm.getView().findViewById(R.id.tv_seat)).getText().toString());
    }

    @Test
    public void unknownSeatGivesTheNoDataAlert() {
        TicketSeatFragment input = openSeatInput("Seoul");
        input.getView().findViewById(R.id.btn_input_seat2).performClick();
        pick(input.numberPicker, 2); // 1F / A / 1 / 3: no such ticket
        input.getView().findViewById(R.id.btn_seat_ok).performClick();
        Host.run(100);
        // The first dialog is the seat summary; confirming it starts the lookup, whose failure
        // replaces it with the no-data alert.
        dialog().confirmView.performClick();
        assertTrue(Host.waitFor(() -> dialog().messageView.getText().toString()
                .equals(main.getString(R.string.seat_alert_no_data)), 10000));
        // Nothing is saved for a seat with no ticket, and the input screen stays current.
        assertEquals("", GlobalPrefs.getString(main, "SEAT_12"));
        assertSame(input, current());
    }

    @Test
    public void qrTicketBringsBackTheTicketAndItsLibrary() throws Exception {
        TicketSeatFragment input = openSeatInput("Seoul");
        input.getView().findViewById(R.id.btn_qrcode_scan).performClick();
        QrScanFragment qr = await(QrScanFragment.class);
        assertNotNull(qr.barcodeView);
        // The scan result is handed straight to the fragment's barcode callback, so no camera
        // frame is needed.
        new BarcodeResultCallback(qr).barcodeResult(
                new BarcodeResult(new Result("QR-12-0002", null, null, BarcodeFormat.QR_CODE), null));

        SeatConfirmFragment confirm = await(SeatConfirmFragment.class);
        // The scanned code leads to ticket 1202 at 1F / A / 1 / 2, and to the same library as a
        // picked seat.
        assertEquals("1202/1F/A/1/2", GlobalPrefs.getString(main, "SEAT_12"));
        assertEquals("2", confirm.ticket.seat);
        assertArrayEquals(served("event_12.lib"), Files.readAllBytes(new File(main.getFilesDir(), "event.lib").toPath()));
    }

    @Test
    public void savedSeatIsFoundAgainAndResetClearsIt() {
        // A saved seat makes the card's select button skip the seat input and open the confirm
        // screen with the saved fields.
        GlobalPrefs.putString(main, "SEAT_13", "1302/1F/D/2/3");
        card(openList(), "Busan").findViewById(R.id.tv_select).performClick();
        SeatConfirmFragment fromList = await(SeatConfirmFragment.class);
        assertEquals(List.of("Busan", "1F", "D", "2", "3"), List.of(fromList.ticket.city,
                fromList.ticket.floor, fromList.ticket.area, fromList.ticket.row, fromList.ticket.seat));
        assertEquals(1302, fromList.ticket.ticketIdx);

        // Clearing the back stack returns to the main menu, whose seat menu item finds the saved
        // seat of event 13 on its own.
        FragmentNavigator.popAllFragments(main);
        main.findViewById(R.id.menu_seat).performClick();
        SeatConfirmFragment fromMenu = await(SeatConfirmFragment.class);
        assertEquals(13, fromMenu.ticket.eventId);
        List<String> shown = texts(fromMenu.getView());
        // City and place come from the event data, and the seat fields come from the saved string.
        assertTrue(shown.toString(), shown.containsAll(List.of("Busan", "Sajik Arena", "1F", "D", "2", "3")));
        assertEquals(1302, fromMenu.ticket.ticketIdx);

        fromMenu.getView().findViewById(R.id.btn_reset).performClick();
        Host.run(100);
        // Confirming the reset clears SEAT_13 and returns to the seat input.
        dialog().confirmView.performClick();
        await(TicketSeatFragment.class);
        assertEquals("", GlobalPrefs.getString(main, "SEAT_13"));
    }

    @Test
    public void deliveredSeatOpensTheEndScreenWhoseButtonsGoHomeOrResetTheSeat() {
        GlobalPrefs.putString(main, "SEAT_12", "1203/2F/B/3/4");
        GlobalPrefs.putString(main, "fw_event", "12"); // its library reached the stick
        // With a seat saved and fw_event matching the event, the card opens the end screen rather
        // than the confirm screen.
        card(openList(), "Seoul").findViewById(R.id.tv_select).performClick();
        ConcertEndFragment end = await(ConcertEndFragment.class);
        List<String> shown = texts(end.getView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Seoul", "Olympic Hall", "2F", "B", "3", "4")));
        end.getView().findViewById(R.id.btn_gomain).performClick();
        await(MainMenuFragment.class);
        // Going home pops every screen, leaving no back stack entries.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        card(openList(), "Seoul").findViewById(R.id.tv_select).performClick();
        // Resetting from the end screen clears both the saved seat and fw_event, and reopens the
        // seat input for the same event.
        await(ConcertEndFragment.class).getView().findViewById(R.id.btn_resetseat).performClick();
        TicketSeatFragment input = await(TicketSeatFragment.class);
        assertEquals(12, input.ticket.eventId);
        assertEquals("", GlobalPrefs.getString(main, "SEAT_12"));
        assertEquals("", GlobalPrefs.getString(main, "fw_event"));
    }
}
