/*
 * Builder collects key and value pairs into an insertion-ordered map and build wraps that map.
 * toMap or mapToString then turn the parameters into a request map or a query string.
 */
package com.valbelia.fundo.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects request parameters in the order they are added.
 */
public class ParameterHelper {
    private final Map<String, String> params;

    private ParameterHelper(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> toMap() {
        // Returns a new map on each call, so a caller that edits the result does not change this
        // helper's parameters.
        return new LinkedHashMap<>(params);
    }

    /**
     * The map as a URL query: "a=1&b=x%20y", values URL-encoded.
     */
    public String mapToString(Map<String, String> map) {
        // Works on whatever map is passed in, not on this helper's own. Keys are written as given
        // and only values are encoded; an empty map gives an empty string.
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (builder.length() > 0) builder.append("&");
            builder.append(entry.getKey()).append("=").append(encode(entry.getValue()));
        }
        return builder.toString();
    }

    private static String encode(String value) {
        // A null value becomes empty, giving "key=".
        if (value == null) return "";
        try {
            // URLEncoder follows form encoding and writes a space as "+", which is turned into %20
            // here. A literal plus has already become %2B and is not touched.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static class Builder {
        private final Map<String, String> params = new LinkedHashMap<>();

        public Builder addParameter(String key, String value) {
            return addParameter(key, value, true);
        }

        /**
         * The parameter is added only when add is true.
         */
        public Builder addParameter(String key, String value, boolean add) {
            if (add) {
                // A repeated key replaces the earlier value but keeps the position where it was
                // first added.
                params.put(key, value);
            }
            return this;
        }

        public ParameterHelper build() {
            return new ParameterHelper(params);
        }
    }
}
