/*
 * Holds a class record with an active flag, two int ids, long and short names and teacher1, all
 * set only by the constructor and read-only afterwards.
 */
package com.brineto.christiann.htlchatbot;

  public class UserClass {
    private Boolean active;
    private int did;
    private int id;
    private String longName;
    private String name;
    private int teacher1;

    /**
     * Leaves active and both names null and the int fields at 0.
     */
    public UserClass() {
    }

    public UserClass(Boolean active, int did, int id, String longName, String name, int teacher1) {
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
