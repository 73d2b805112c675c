package com.velmezo.yapp.utils;

/**
 * One attribute's value as the search service marked it, with <em>...</em> around the matches.
 */
public class Highlight {
    private final String attribute;
    private final String highlightedValue;

    public Highlight(String attribute, String highlightedValue) {
        this.attribute = attribute;
        this.highlightedValue = highlightedValue;
    }

    public String getHighlightedValue() {
        return highlightedValue;
    }
}
