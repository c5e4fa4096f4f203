// Stand-in for Google Play services: PendingResult, here always already holding its result.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R m_result;

    public PendingResult(R result) {
        m_result = result;
    }

    /**
     * Returns at once; the real await blocks and throws on the main thread.
     */
    public R await() {
        return m_result;
    }
}
