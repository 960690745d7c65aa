/*
 * Pairs a key with its display text in public, changeable fields that the getters also return.
 */
package org.welratia.util;

/**
 * A key and its display text, e.g. a kebele code and its name.
 */
public class Option {
    public String key;
    public String value;

    public Option(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
