package app.ticket.main.model;

import java.util.ArrayList;

/**
 * The seat options of a concert, one list per seat wheel.
 */
public class SeatInfo {
    public ArrayList<String> floors = new ArrayList<>();
    public ArrayList<String> areas = new ArrayList<>();
    public ArrayList<String> rows = new ArrayList<>();
    public ArrayList<String> seats = new ArrayList<>();
}
