package com.brineto.christiann.htlchatbot;

/**
 * Request to refresh the timetable of a class, written into a message's content. The getters are
 * what the database stores.
 */
public class UpdateTimetable {
    private int classId;
    private String text;

    public UpdateTimetable() {
    }

    public UpdateTimetable(int classId, String text) {
        this.classId = classId;
        this.text = text;
    }

    public int getClassId() {
        return classId;
    }

    public String getText() {
        return text;
    }
}
