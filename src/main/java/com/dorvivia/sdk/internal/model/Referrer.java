package com.dorvivia.sdk.internal.model;

import com.dorvivia.sdk.internal.InternalLogger;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Parsed install referrer; equality and hash use only the raw string as received, not the click id.
 */
public class Referrer implements Serializable {

    public static final Referrer EMPTY = new Referrer(null, null);
    private static final String DORVIVIA_CLICK_ID_PARAM_NAME = "dorviviaClickId";

    private final String raw;
    private final String clickId;

    /**
     * Null or empty input, or a decoding failure, returns the shared EMPTY instance. The whole
     * string is URL-decoded once before splitting, so "dorviviaClickId%3Dabc" gives click id "abc";
     * raw keeps the string as received, so a referrer read back from storage is decoded once too.
     */
    public static Referrer fromString(String s) {
        final Referrer referrer;
        if (s == null || s.length() == 0) {
            referrer = EMPTY;
        } else {
            try {
                String decoded = URLDecoder.decode(s, "UTF-8");
                HashMap<String, String> params = parseParams(decoded);
                String clickId = params.get(DORVIVIA_CLICK_ID_PARAM_NAME);
                referrer = new Referrer(s, clickId);
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                InternalLogger.e(e, "Error parsing referrer string");
                return EMPTY;
            }
        }
        return referrer;
    }

    /**
     * Pairs that do not split into exactly two parts are dropped: "a=b=c", "a=" and "a" add
     * nothing. A repeated key keeps its last value.
     */
    private static HashMap<String, String> parseParams(String s) {
        HashMap<String, String> params = new HashMap<String, String>();
        String[] elements = s.split("&");
        for (String element : elements) {
            String[] keyAndValue = element.split("=");
            if (keyAndValue.length == 2) {
                params.put(keyAndValue[0], keyAndValue[1]);
            }
        }

        return params;
    }

    private Referrer(String raw, String clickId) {
        this.raw = raw;
        this.clickId = clickId;
    }

    public String getRaw() {
        return raw;
    }

    public String getClickId() {
        return clickId;
    }

    /**
     * An empty click id counts as missing, the same as null.
     */
    public boolean hasClickId() {
        return clickId != null && clickId.length() > 0;
    }

    @Override
    public String toString() {
        return "Referrer{" + "clickId=" + getClickId() + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Referrer referrer = (Referrer) o;

        if (raw != null ? !raw.equals(referrer.raw) : referrer.raw != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return raw != null ? raw.hashCode() : 0;
    }
}
