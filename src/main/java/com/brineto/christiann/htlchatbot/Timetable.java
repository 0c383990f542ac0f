/*
 * Holds one timetable record: code, activity type, Integer date, start and end times, and a list
 * of Name objects, all set only through the constructor and read through getters.
 */
package com.brineto.christiann.htlchatbot;

import java.util.List;

public class Timetable {

    private String code;
    private String activityType;
    private Integer date;
    private Integer startTime;
    private Integer endTime;
    private List<Name> su;

    public Timetable() {
    }

    /**
     * Takes activityType before code, the reverse of the field order; the no-argument constructor
     * leaves every field null.
     */
    public Timetable(String activityType, String code, Integer date, Integer startTime, Integer endTime, List<Name> su) {
        this.code = code;
        this.activityType = activityType;
        this.date = date;
        this.startTime = startTime;
        this.endTime = endTime;
        this.su = su;
    }

    public String getActivityType() {
        return activityType;
    }

    public String getCode() {
        return code;
    }

    public Integer getDate() {
        return date;
    }

    public Integer getStartTime() {
        return startTime;
    }

    public Integer getEndTime() {
        return endTime;
    }

    public List<Name> getSu() {
        return su;
    }
}
