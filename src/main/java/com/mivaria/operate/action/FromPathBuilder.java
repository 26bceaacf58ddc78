/*
 * Collects segments in one StringBuilder. Callers chain append calls and then read the result once
 * with build.
 */
package com.mivaria.operate.action;

/**
 * Builds the trace of where the player came from: segments joined by "/", each with an optional
 * key and value, as in "exit_pop_btn?name=More".
 */
public class FromPathBuilder {

    private final StringBuilder path = new StringBuilder();

    public FromPathBuilder append(String segment) {
        // There is no slash before the first segment: appending "a" and then "b" gives "a/b". Keys
        // and values are inserted as given, without encoding.
        path.append(path.length() == 0 ? "" : "/").append(segment);
        return this;
    }

    public FromPathBuilder append(String segment, String key, String value) {
        return append(segment + "?" + key + "=" + value);
    }

    public String build() {
        return path.toString();
    }
}
