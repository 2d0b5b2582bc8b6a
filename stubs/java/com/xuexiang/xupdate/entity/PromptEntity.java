/*
 * Stand-in for XUpdate's PromptEntity (com.github.xuexiangjys:XUpdate, not served by Maven
 * Central): how the update prompt looks. Holds the members the older main screen sets; the
 * older update checker's dialog reads the theme colour.
 */
package com.xuexiang.xupdate.entity;

public class PromptEntity {
    private int themeColor = -1;
    private int buttonTextColor = -1;
    private int topResId = -1;
    private float widthRatio = -1F;
    private boolean supportBackgroundUpdate;

    public PromptEntity setThemeColor(int themeColor) {
        this.themeColor = themeColor;
        return this;
    }

    public int getThemeColor() {
        return themeColor;
    }

    public PromptEntity setButtonTextColor(int buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
        return this;
    }

    public PromptEntity setTopResId(int topResId) {
        this.topResId = topResId;
        return this;
    }

    public PromptEntity setWidthRatio(float widthRatio) {
        this.widthRatio = widthRatio;
        return this;
    }

    public PromptEntity setSupportBackgroundUpdate(boolean supportBackgroundUpdate) {
        this.supportBackgroundUpdate = supportBackgroundUpdate;
        return this;
    }
}
