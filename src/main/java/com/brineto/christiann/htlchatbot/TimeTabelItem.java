/*
 * Holds one timetable entry's subject, teacher and room strings, fixed at construction; note that
 * the constructor takes the teacher before the subject.
 */
package com.brineto.christiann.htlchatbot;

public class TimeTabelItem{

    private String sub;
    private String teach;
    private String room;

    public TimeTabelItem(String teach, String sub, String room){
        this.sub = sub;
        this.teach = teach;
        this.room = room;
    }

    public String getSub() {
        return sub;
    }
    public String getTeach() {
        return teach;
    }
    public String getRoom() {
        return room;
    }
}
