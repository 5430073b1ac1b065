/*
 * Wraps one header string, set at construction and returned unchanged.
 */
package com.jalsatra.helpers;

public class HeaderString {
    private String text;

    public HeaderString(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
