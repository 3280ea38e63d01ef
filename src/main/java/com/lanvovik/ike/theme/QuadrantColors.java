/*
 * Holds one theme's values, set once through the constructor and afterwards only read, since the
 * class has getters and no setters. Callers such as the task editor and the main screen read the
 * four colours and four accents in quadrant order, while the complete, delete and undo colours,
 * the name, the pro flag and the icon describe the theme as a whole.
 */
package com.lanvovik.ike.theme;

import android.graphics.drawable.Drawable;

/**
 * One theme as read from its theme_* array: the four quadrant colours, a darker accent for each
 * quadrant (progress rings and bars), the complete, delete and undo colours, the theme's name,
 * whether it needs pro, and its icon.
 */
public class QuadrantColors {
    /**
     * The four tile colours, one per quadrant, in the order upper left, upper right, lower left,
     * lower right.
     */
    private int upperLeftColor;
    private int upperRightColor;
    private int lowerLeftColor;
    private int lowerRightColor;
    /**
     * The darker accent for each quadrant, kept in the same quadrant order as the colours above.
     */
    private int upperLeftAccent;
    private int upperRightAccent;
    private int lowerLeftAccent;
    private int lowerRightAccent;
    private int completeColor;
    private int deleteColor;
    private int undoButtonColor;
    private String name;
    private boolean pro;
    private Drawable icon;

    /**
     * All fourteen arguments are positional and most are ints, so two colours given in the wrong
     * order still compile and only show up as wrong colours on screen.
     */
    public QuadrantColors(int upperLeftColor, int upperRightColor, int lowerLeftColor,
                          int lowerRightColor, int upperLeftAccent, int upperRightAccent,
                          int lowerLeftAccent, int lowerRightAccent, int completeColor,
                          int deleteColor, int undoButtonColor, String name, boolean pro,
                          Drawable icon) {
        this.upperLeftColor = upperLeftColor;
        this.upperRightColor = upperRightColor;
        this.lowerLeftColor = lowerLeftColor;
        this.lowerRightColor = lowerRightColor;
        this.upperLeftAccent = upperLeftAccent;
        this.upperRightAccent = upperRightAccent;
        this.lowerLeftAccent = lowerLeftAccent;
        this.lowerRightAccent = lowerRightAccent;
        this.completeColor = completeColor;
        this.deleteColor = deleteColor;
        this.undoButtonColor = undoButtonColor;
        this.name = name;
        this.pro = pro;
        this.icon = icon;
    }

    public int getUpperLeftColor() {
        return upperLeftColor;
    }

    public int getUpperRightColor() {
        return upperRightColor;
    }

    public int getLowerLeftColor() {
        return lowerLeftColor;
    }

    public int getLowerRightColor() {
        return lowerRightColor;
    }

    public int getUpperLeftAccent() {
        return upperLeftAccent;
    }

    public int getUpperRightAccent() {
        return upperRightAccent;
    }

    public int getLowerLeftAccent() {
        return lowerLeftAccent;
    }

    public int getLowerRightAccent() {
        return lowerRightAccent;
    }

    public int getCompleteColor() {
        return completeColor;
    }

    public int getDeleteColor() {
        return deleteColor;
    }

    /**
     * Also the background of the swipe that takes back a completion.
     */
    public int getUndoButtonColor() {
        return undoButtonColor;
    }

    public String getName() {
        return name;
    }

    /**
     * True for themes that need pro; the main screen test expects the last theme to need it and to
     * be refused without it.
     */
    public boolean isPro() {
        return pro;
    }

    public Drawable getIcon() {
        // Returns the Drawable given to the constructor itself rather than a copy.
        return icon;
    }
}
