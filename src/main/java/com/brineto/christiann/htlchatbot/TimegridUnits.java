package com.brineto.christiann.htlchatbot;

/**
 * Data class for one row of the timetable's time grid, read from the database. startTime is
 * HHMM, e.g. 800 or 1345, and null when it is missing.
 */
public class TimegridUnits {
    private Integer startTime;

    public TimegridUnits() {
    }

    public Integer getStartTime() {
        return startTime;
    }
}
