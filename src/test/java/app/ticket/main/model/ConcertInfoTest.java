/*
 * Parses one sample event and checks each field fromJson fills and each derived date form.
 */
package app.ticket.main.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConcertInfoTest {
    /**
     * city has en and ko texts and place has en and ja, so reading in ko or ja finds one text in
     * that language and falls back to English for the other.
     */
    static final String EVENT = "{\"id\": 12, \"date\": \"2030-01-05\", \"time\": \"19:00\","
            + " \"city\": {\"en\": \"Seoul\", \"ko\": \"서울\"}, \"place\": {\"en\": \"Olympic Hall\", \"ja\": \"オリンピックホール\"},"
            + " \"logo_url\": \"http://x/logo.png\", \"tour_image_url\": \"http://x/tour.png\", \"qr_ticket\": true,"
            + " \"seat_options\": {\"floor\": [\"1F\", \"2F\"], \"area\": [\"A\"], \"row\": [\"1\", \"2\", \"3\"], \"seat\": [\"9\"]}}";

    @Test
    public void readsTheEventInTheLanguageElseEnglish() throws Exception {
        ConcertInfo ko = ConcertInfo.fromJson(new JSONObject(EVENT), "ko");
        assertEquals("서울", ko.city);
        assertEquals("Olympic Hall", ko.place);
        assertEquals("オリンピックホール", ConcertInfo.fromJson(new JSONObject(EVENT), "ja").place);
        assertEquals("Seoul", ConcertInfo.fromJson(new JSONObject(EVENT), "ja").city);

        assertEquals(12, ko.eventId);
        assertTrue(ko.qrTicketEnabled);
        assertEquals("http://x/logo.png", ko.logoUrl);
        assertEquals("http://x/tour.png", ko.imageUrl);
        // An ArrayList equals List.of when the elements match in order, so these checks also pin
        // the order the data gives.
        assertEquals(List.of("1F", "2F"), ko.seatInfo.floors);
        assertEquals(List.of("A"), ko.seatInfo.areas);
        assertEquals(List.of("1", "2", "3"), ko.seatInfo.rows);
        assertEquals(List.of("9"), ko.seatInfo.seats);
        assertEquals("2030-01-05", ko.getDateParam());
        // Dashes become dots, and the time follows after one space.
        assertEquals("2030.01.05 19:00", ko.getDisplayDate());
        Calendar day = ko.getCalendar();
        // Calendar months are zero-based, so the "01" of the date must read back as JANUARY.
        assertEquals(List.of(2030, Calendar.JANUARY, 5), List.of(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)));
    }
}
