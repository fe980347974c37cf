package com.lorvezo.vpn.entity;

/**
 * An int code paired with an optional payload, the int sibling of StringResult.
 */
public class IntegerResult<T> {

    /**
     * Fields are public and mutable; the code can be changed after construction.
     */
    public int code;
    /**
     * Stays null when only a code is given.
     */
    public T result;

    public IntegerResult(int code) {
        this.code = code;
    }

    public IntegerResult(int code, T result) {
        this.code = code;
        this.result = result;
    }
}
