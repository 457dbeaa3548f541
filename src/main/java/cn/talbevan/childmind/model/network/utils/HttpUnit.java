/*
 * Collects request parameters as strings in insertion order and encodes them as a URL query or
 * form body; ContentHttpHelper copies a unit and adds age_id before sending.
 */
package cn.talbevan.childmind.model.network.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of one request, in the order they were put. A value is sent as its string form;
 * null values are left out.
 */
public class HttpUnit {

    private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

    public HttpUnit() {
    }

    /**
     * Returns this for chaining. A null value removes an earlier value of the key, a null key is
     * ignored, and put("size", 20) stores "20".
     */
    public HttpUnit put(String key, Object value) {
        if (key != null) {
            if (value == null) {
                params.remove(key);
            } else {
                params.put(key, String.valueOf(value));
            }
        }
        return this;
    }

    public String get(String key) {
        return params.get(key);
    }

    public boolean has(String key) {
        return params.containsKey(key);
    }

    /**
     * Returns the live map, so changes made through it affect this unit.
     */
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * "a=1&b=x%20y", URL-encoded as UTF-8; "" when empty.
     */
    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Both the key and the value are encoded; URLEncoder turns a space into "+".
            sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not expected; if it happens the raw text is
            // used.
            return s;
        }
    }

    @Override
    public String toString() {
        return toQueryString();
    }
}
