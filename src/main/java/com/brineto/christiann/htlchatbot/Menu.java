/*
 * Holds one day's menu as strings: a date, three lunch options, soup, dessert and dinner. With no
 * setters or constructor arguments, the fields stay null unless something fills them reflectively.
 */
package com.brineto.christiann.htlchatbot;

public class Menu {
    private String date;
    private String lunch1;
    private String lunch2;
    private String lunch3;
    private String dessert;
    private String soup;
    private String dinner;

    public String getDate() {
        return date;
    }

    public String getDessert() {
        return dessert;
    }

    public String getDinner() {
        return dinner;
    }

    public String getLunch1() {
        return lunch1;
    }

    public String getLunch2() {
        return lunch2;
    }

    public String getLunch3() {
        return lunch3;
    }

    public String getSoup() {
        return soup;
    }
}
