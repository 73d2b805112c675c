package com.velmezo.yapp.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A search result with its highlights by attribute name.
 */
public class HighlightedResult<T> {
    private final T result;
    private final Map<String, Highlight> highlights = new HashMap<>();

    public HighlightedResult(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }

    public void addHighlight(String attribute, Highlight highlight) {
        highlights.put(attribute, highlight);
    }

    /**
     * Null when the attribute has no highlight.
     */
    public Highlight getHighlight(String attribute) {
        return highlights.get(attribute);
    }
}
