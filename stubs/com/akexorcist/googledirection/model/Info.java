// Stand-in for the directions client's Info: a distance or duration as display text and value (metres / seconds).
package com.akexorcist.googledirection.model;

public class Info {
    private final String text, value;

    public Info(String text, String value) {
        this.text = text;
        this.value = value;
    }

    public String getText() { return text; }
    public String getValue() { return value; }
}
