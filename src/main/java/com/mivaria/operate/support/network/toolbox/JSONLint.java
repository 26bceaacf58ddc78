/*
 * Gathers JSON checks through chained calls and runs them in the order they were added, stopping
 * at the first one that fails. A null object always fails. A lint with no rules passes any object
 * that is not null.
 */
package com.mivaria.operate.support.network.toolbox;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Collects rules on a JSON object; on() answers whether it meets them all.
 */
public class JSONLint {

    private final List<Predicate<JSONObject>> rules = new ArrayList<>();

    public JSONLint same(Object expected, String key) {
        // The expected value is compared as text, so same(1, "n") matches both 1 and "1" under the
        // key.
        rules.add(json -> json.has(key) && String.valueOf(expected).equals(json.optString(key)));
        return this;
    }

    public JSONLint notEmpty(String key) {
        rules.add(json -> {
            Object value = json.opt(key);
            // A missing key, JSON null or an empty string fails. An empty array still passes,
            // because its text "[]" is not empty.
            return value != null && value != JSONObject.NULL && !value.toString().isEmpty();
        });
        return this;
    }

    public boolean on(JSONObject json) {
        if (json == null) {
            return false;
        }
        for (Predicate<JSONObject> rule : rules) {
            if (!rule.test(json)) {
                return false;
            }
        }
        return true;
    }
}
