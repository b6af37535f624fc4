/*
 * Holds a start and an end time string, set once by the constructor and only read afterwards; the
 * constructor stores both as given, with no parsing or checks, so any format rule belongs to the
 * caller.
 */
package nordarex.com.pay_lib.utils;

import java.io.Serializable;

/**
 * One time window ("HH:mm:ss" to "HH:mm:ss") in which a shared card may be used. Serializable so
 * that it travels inside NordaRex_CreditCardSharedDetails' parcel and is stored by Paper.
 */
public class Schedules implements Serializable {

    private String start;
    private String end;

    public Schedules(String start, String end) {
        this.start = start;
        this.end = end;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
