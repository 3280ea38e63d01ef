// Stand-in for Google Play services' OptionalPendingResult (play-services-basement): a PendingResult
// whose result may be read at once when it is done.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> extends PendingResult<R> {

    public OptionalPendingResult(R result) {
        super(result);
    }

    public boolean isDone() {
        return result != null;
    }

    public R get() {
        return result;
    }
}
