/*
 * Catch-all payload for a chat message: one type carries fields for plain text with status flags,
 * links, a file name and local file, date and time parts, nested test and student lists, timetable
 * and timegrid data, and a menu. The constructors set only the text and a few flags. All other
 * fields are read through getters, and only some of them have setters. The flags are boxed
 * Booleans, so an unset flag is null rather than false.
 */
package com.brineto.christiann.htlchatbot;

import java.io.File;
import java.util.List;

public class Content {
    private List<Link> link;
    private String fileName;
    private Boolean focused;
    private String text;
    private Boolean read;
    private Boolean send;
    private String descript;
    private String buttonText;
    private String level;
    private Boolean processed;
    private String day;
    private String minute;
    private String hour;
    private List<String> date;
    private String title;
    private List<String> subject;
    /**
     * No constructor or setter here writes testNr or student, so they stay null unless set without
     * these methods.
     */
    private List<List<Integer>> testNr;
    private List<List<List<String>>> student;
    private String startAt;
    private String updated;
    private String testClass;
    private String contentType;
    private UpdateTimetable updateTimetable;
    /**
     * Set only through setMemoryLocation and null until then.
     */
    private File memoryLocation;
    private List<Timetable> timetable;
    private List<TimegridUnits> timegridUnits;
    /**
     * A primitive int, so an absent value reads as 0, not null.
     */
    private int classId;
    private List<Menu> menu;

    // Klasse für die Objekte in der Datenbank
    public Content() {
    }

    public Content(String text) {
        this.text = text;
    }

    /**
     * These overloads differ only by argument order: new Content("hi", true) sets text and send,
     * while new Content(true, "hi") below sets text and processed.
     */
    public Content(String text, Boolean send) {
        this.text = text;
        this.send = send;
    }

    public Content(Boolean process, String text) {
        this.text = text;
        this.processed = process;
    }

    /**
     * Sets processed then read; the (String, Boolean, Boolean) form below sets send then read
     * instead.
     */
    public Content(Boolean process, Boolean read, String text) {
        this.text = text;
        this.processed = process;
        this.read = read;
    }

    public Content(String text, Boolean send, Boolean read) {
        this.text = text;
        this.send = send;
        this.read = read;
    }

    /**
     * The only constructor that fills descript and buttonText.
     */
    public Content(String text, Boolean send, String descript, String buttonText) {
        this.text = text;
        this.send = send;
        this.descript = descript;
        this.buttonText = buttonText;
    }

    /**
     * Sets level; told apart from Content(String, Boolean) by the type of the second argument.
     */
    public Content(String text, String level) {
        this.text = text;
        this.level = level;
    }

    public String getText() {
        return text;
    }

    public Boolean getRead() {
        return read;
    }

    public String getDescript() {
        return descript;
    }

    public String getLevel() {
        return level;
    }

    public List<Link> getLink() {
        return link;
    }

    public String getDay() {
        return day;
    }

    public String getHour() {
        return hour;
    }

    public String getMinute() {
        return minute;
    }

    public List<String> getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public Boolean getProcessed() {
        return processed;
    }

    public Boolean getFocused() {
        return focused;
    }

    public Boolean getSend() {
        return send;
    }

    public List<List<List<String>>> getStudent() {
        return student;
    }

    public List<String> getSubject() {
        return subject;
    }

    public List<List<Integer>> getTestNr() {
        return testNr;
    }

    public String getStartAt() {
        return startAt;
    }

    public String getTestClass() {
        return testClass;
    }

    public String getContentType() {
        return contentType;
    }

    public String getButtonText() {
        return buttonText;
    }

    public List<Timetable> getTimetable() {
        return timetable;
    }

    public List<TimegridUnits> getTimegridUnits() {
        return timegridUnits;
    }

    public UpdateTimetable getUpdateTimetable() {
        return updateTimetable;
    }

    public int getClassId() {
        return classId;
    }

    public File getMemoryLocation() {
        return memoryLocation;
    }

    public List<Menu> getMenu() {
        return menu;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUpdated() {
        return updated;
    }

    /**
     * Setters exist only for the flags, text, timetable data, the local file and updated; every
     * other field has no setter here.
     */
    public void setFocused(Boolean focused) {
        this.focused = focused;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public void setSend(Boolean send) {
        this.send = send;
    }

    public void setProcessed(Boolean processed) {
        this.processed = processed;
    }

    public void setUpdateTimetable(UpdateTimetable updateTimetable) {
        this.updateTimetable = updateTimetable;
    }

    public void setTimetable(List<Timetable> timetable) {
        this.timetable = timetable;
    }

    public void setMemoryLocation(File memoryLocation) {
        this.memoryLocation = memoryLocation;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }
}
