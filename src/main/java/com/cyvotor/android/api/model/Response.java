/*
 * Holds the outcome of an operation: an integer status, an optional throwable, and a typed result
 * that is set after construction through setResult.
 */
package com.cyvotor.android.api.model;

public final class Response<T> {
    private int status;

    private Throwable throwable;

    private T result;

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public Response(int status, Throwable throwable) {
        this.status = status;
        this.throwable = throwable;
    }

    /**
     * Leaves throwable null, so getThrowable returns null for responses built with this
     * constructor.
     */
    public Response(int status) {
        this.status = status;
    }

    // A status of 0 means success
    public boolean isSuccess() {
        return status == 0;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public int getStatus() {
        return status;
    }
}
