// Stand-in for Twitter Kit: Result, the data of a successful answer.
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
