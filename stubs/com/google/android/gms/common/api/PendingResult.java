// Stand-in for Google Play services' PendingResult (play-services-basement): the result of a Play
// services call. The stand-ins answer every call at once, so the result is already there and a
// callback set on it runs at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    protected final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
