package app.ticket.main.model;

import java.util.ArrayList;

/**
 * Shared state of the concert flow: the mode (1 concert, 2 self, 3 stick), the loaded concerts and
 * the screen titles.
 */
public class ConcertState {
    public static final String CONCERT = "CONCERT";
    public static final String SEAT = "SEAT";
    public static String concertTitle = CONCERT;

    public static int mode = 0;
    public static String title = null;
    public static ArrayList<ConcertInfo> concerts = new ArrayList<>();

    public static void setMode(int mode) {
        ConcertState.mode = mode;
        title = mode == 1 ? CONCERT : mode == 2 ? "SELF" : "STICK";
    }
}
