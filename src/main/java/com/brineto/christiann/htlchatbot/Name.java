package com.brineto.christiann.htlchatbot;

/**
 * Data class for a subject name of a timetable entry (Timetable.su), read from the database.
 */
public class Name {
    private String name;

    public Name() {
    }

    public String getName() {
        return name;
    }
}
