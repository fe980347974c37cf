package com.lorvezo.vpn.entity;

/**
 * A string paired with an optional payload.
 */
public class StringResult<T> {

    public String value;
    public T result;

    public StringResult(String value) {
        this.value = value;
    }

    public StringResult(String value, T result) {
        this.value = value;
        this.result = result;
    }
}
