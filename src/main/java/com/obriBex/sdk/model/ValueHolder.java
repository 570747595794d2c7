/*
 * Holds one string, set in the constructor and read through getValue.
 */
package com.obriBex.sdk.model;

public class ValueHolder {
    private String value;

    public ValueHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
