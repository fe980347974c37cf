/*
 * Pairs a success flag with an optional result of type T; the flag defaults to false and the
 * result to null.
 */
package com.lorvezo.vpn.entity;

public class BooleanResult<T> {

    private boolean succeed = false;
    private T result;

    public BooleanResult() {
    }

    public BooleanResult(boolean succeed) {
        this.succeed = succeed;
    }

    public BooleanResult(boolean succeed, T result) {
        this.succeed = succeed;
        this.result = result;
    }

    public boolean isSucceed() {
        return succeed;
    }

    /**
     * Setters return this, so calls chain, e.g. new
     * BooleanResult<String>().setSucceed(true).setResult("x").
     */
    public BooleanResult<T> setSucceed(boolean succeed) {
        this.succeed = succeed;
        return this;
    }

    public T getResult() {
        return result;
    }

    public BooleanResult<T> setResult(T result) {
        this.result = result;
        return this;
    }
}
