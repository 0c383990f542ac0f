/*
 * Wraps one image string, set at construction and read through getImg.
 */
package com.brineto.christiann.htlchatbot;

public class Link {
    private String img;

    public Link() {}

    public Link(String img) {
        this.img = img;
    }

    public String getImg() {
        return img;
    }
}
