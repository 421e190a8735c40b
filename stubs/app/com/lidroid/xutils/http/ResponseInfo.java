package com.lidroid.xutils.http;

/**
 * Stand-in for xUtils' ResponseInfo (not served by any registry): the answer's body.
 */
public class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
