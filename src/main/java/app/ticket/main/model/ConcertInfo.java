/*
 * Turns one event object of the server's events reply into a plain holder and derives the date
 * forms the screens use. fromJson throws JSONException when id, date, city or place is missing,
 * and defaults the other fields to empty or false. It appends the floor, area, row and seat arrays
 * of seat_options to the matching SeatInfo lists. ticketIdx and the floor, area, row and seat
 * strings are not set by fromJson.
 */
package app.ticket.main.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One concert of the events reply, and the seat chosen for it.
 */
public class ConcertInfo {
    public int eventId;
    public int ticketIdx;
    public String city;
    public String place;
    public String date;
    public String time;
    public String logoUrl;
    public String imageUrl;
    public boolean qrTicketEnabled;
    public SeatInfo seatInfo = new SeatInfo();

    public String floor;
    public String area;
    public String row;
    public String seat;

    /**
     * Reads one event; city and place are taken in the given language where the data has it,
     * else in English.
     */
    public static ConcertInfo fromJson(JSONObject json, String language) throws JSONException {
        ConcertInfo info = new ConcertInfo();
        info.eventId = json.getInt("id");
        info.date = json.getString("date");
        info.time = json.optString("time");
        info.city = text(json.getJSONObject("city"), language);
        info.place = text(json.getJSONObject("place"), language);
        info.logoUrl = json.optString("logo_url");
        info.imageUrl = json.optString("tour_image_url");
        info.qrTicketEnabled = json.optBoolean("qr_ticket");
        JSONObject options = json.optJSONObject("seat_options");
        if (options != null) {
            list(options.optJSONArray("floor"), info.seatInfo.floors);
            list(options.optJSONArray("area"), info.seatInfo.areas);
            list(options.optJSONArray("row"), info.seatInfo.rows);
            list(options.optJSONArray("seat"), info.seatInfo.seats);
        }
        return info;
    }

    static String text(JSONObject texts, String language) {
        // English is the fallback, and a text missing in both languages gives an empty string; for
        // example, a place with only en and ja texts, read for "ko", gives the English name.
        return texts.optString(language, texts.optString("en"));
    }

    static void list(JSONArray values, ArrayList<String> into) throws JSONException {
        // A missing array adds nothing, and values are appended after whatever the list already
        // holds.
        for (int i = 0; values != null && i < values.length(); i++) {
            into.add(values.getString(i));
        }
    }

    /**
     * The concert day (date is "yyyy-MM-dd").
     */
    public Calendar getCalendar() {
        String[] parts = date.split("-");
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time of day, so the result is midnight of that day; months are
        // zero-based, so "01" is set as 0.
        calendar.clear();
        calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        return calendar;
    }

    public String getDisplayDate() {
        // When the data has no time, optString gave an empty string and the result ends in a
        // space.
        return date.replace('-', '.') + " " + time;
    }

    /**
     * The date as the server's lib-down query takes it.
     */
    public String getDateParam() {
        return date;
    }
}
