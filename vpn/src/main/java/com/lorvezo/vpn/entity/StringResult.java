package com.lorvezo.vpn.entity;

/**
 * A string paired with an optional payload. The constructor argument named key is stored in value.
 */
public class StringResult<T> {

    public String value;
    public T result;

    public StringResult(String key) {
        this.value = key;
    }

    public StringResult(String key, T result) {
        this.value = key;
        this.result = result;
    }
}
