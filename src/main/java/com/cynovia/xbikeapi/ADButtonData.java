/*
 * Holds the state of six buttons in static fields, so every instance reads the same values.
 * Package code sets the fields, reset() clears them all to false, and the public getters expose
 * them.
 */
package com.cynovia.xbikeapi;

public class ADButtonData {
    static boolean LeftButton;
    static boolean RightButton;
    static boolean UpButton;
    static boolean DownButton;
    static boolean Key01;
    static boolean Key02;

    static void reset() {
        LeftButton = false;
        RightButton = false;
        UpButton = false;
        DownButton = false;
        Key01 = false;
        Key02 = false;
    }

    public boolean getLeftButton() {
        return LeftButton;
    }
    public boolean getRightButton() {
        return RightButton;
    }
    public boolean getKey01() {
        return Key01;
    }
    public boolean getKey02() {
        return Key02;
    }
    public boolean getUpButton() {
        return UpButton;
    }
    public boolean getDownButton() {
        return DownButton;
    }
}
