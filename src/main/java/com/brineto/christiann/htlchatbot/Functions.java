/*
 * Holds a drawable with two strings, a function text and an example text; all three are set once
 * in the constructor and only read afterwards.
 */
package com.brineto.christiann.htlchatbot;

import android.graphics.drawable.Drawable;

public class Functions {
    private Drawable image;
    private String function, example;

    public Functions(Drawable image, String function, String example) {
        this.image = image;
        this.function = function;
        this.example = example;
    }

    public Drawable getImage() {
        return image;
    }

    public String getFunction() {
        return function;
    }

    public String getExample() {
        return example;
    }
}
