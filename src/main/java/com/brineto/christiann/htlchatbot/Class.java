/*
 * Data record for one class entry: a boxed active flag, three ints and two strings, filled by the
 * constructor and read through getters only.
 */
package com.brineto.christiann.htlchatbot;

public class Class {
    // Klasse für die Objekte in der Datenbank
    private Boolean active;
    private int did;
    private int id;
    private String longName;
    private String name;
    private int teacher1;

    /**
     * Leaves active null and the int fields at 0, so a caller that unboxes getActive must handle a
     * missing value.
     */
    public Class(){

        
    }

    public Class(Boolean active, int did, int id, String longName, String name, int teacher1){
        this.active = active;
        this.did = did;
        this.id = id;
        this.longName = longName;
        this.name = name;
        this.teacher1 = teacher1;
    }

    public Boolean getActive() {
        return active;
    }

    public int getDid() {
        return did;
    }

    public int getId() {
        return id;
    }

    public String getLongName() {
        return longName;
    }

    public String getName() {
        return name;
    }

    public int getTeacher1() {
        return teacher1;
    }

}
