/*
 * Tests the linked wheel-picker adapter on the seat screen, where a change in one column refreshes
 * the column after it. setUp opens MainActivity, then adds a TicketSeatFragment for a concert with
 * three floors and two areas, and waits until its floor picker exists. The test builds two columns
 * from SeatWheelAdapter providers, each bound to its index by an ItemBinding. It then raises the
 * second provider's count and taps the first column, checking that the second column rebuilds its
 * rows.
 */
package picker.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.raltebex.txtapp.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.fragment.FragmentNavigator;
import app.ticket.main.model.ConcertInfo;
import app.ticket.ui.TicketSeatFragment;
import io.itimetraveler.widget.picker.WheelPicker;
import picker.column.PickerColumnView;
import standin.Host;

/** The wheel picker pieces, on the seat screen's pickers and its seat lists. */
@RunWith(RobolectricTestRunner.class)
public class WheelPickerTest {
    TicketSeatFragment seat;
    MainActivity main;

    @Before
    public void setUp() {
        Host.up("1.3.0");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConcertInfo concert = new ConcertInfo();
        concert.date = "2030-01-01";
        concert.time = "19:00";
        concert.seatInfo.floors.addAll(Arrays.asList("1F", "2F", "3F"));
        concert.seatInfo.areas.addAll(Arrays.asList("A", "B"));
        seat = new TicketSeatFragment(concert);
        FragmentNavigator.addFragment(null, main, seat);
        // The fragment's pickers exist only after it is added and laid out, so this polls for up
        // to 3 s.
        assertTrue(Host.waitFor(() -> seat.floorPicker != null, 3000));
    }

    static String row(PickerColumnView column, int i) {
        // Each row of a column is a TextView child, read here by its index.
        return ((TextView) column.rows.getChildAt(i)).getText().toString();
    }

    @Test
    public void linkedAdapterRefreshesTheNextColumnOnAChange() {
        WheelPicker picker = new WheelPicker(main);
        LinkedPickerAdapter linked = new LinkedPickerAdapter(picker, main, new PickerConfig(new PickerConfig.PickerConfigBuilder()));
        TicketSeatFragment.SeatWheelAdapter floors = seat.new SeatWheelAdapter(1, 3);
        TicketSeatFragment.SeatWheelAdapter areas = seat.new SeatWheelAdapter(2, 1);
        TicketSeatFragment.SeatWheelAdapter[] providers = {floors, areas};
        for (int i = 0; i < providers.length; i++) {
            // Each column gets an adapter over its provider, tagged with its index, and a binding
            // to the same index so a selection can name the column that follows.
            PickerColumnView column = new PickerColumnView(main, linked.new ColumnAdapter(providers[i], i));
            column.listener = new ItemBinding(linked, i);
            linked.columns.add(column);
        }
        PickerColumnView areaColumn = linked.columns.get(1);
        // The area provider was made with a count of 1, so its column starts with one row.
        assertEquals(1, areaColumn.rows.getChildCount());

        // The count changes only in the provider; the column shows two rows only after the first
        // column's selection refreshes it.
        areas.count = 2;
        linked.columns.get(0).rows.getChildAt(1).performClick();
        assertEquals(2, areaColumn.rows.getChildCount());
        assertEquals("B", row(areaColumn, 1));
        // The last column has none after it to refresh.
        areaColumn.rows.getChildAt(1).performClick();
        // A tap on the last column just selects the row.
        assertEquals(1, areaColumn.getSelectedPosition());
    }
}
