// Stand-in for Google Play services Wearable: Channel, a stream of bytes opened by the phone.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.InputStream;

/**
 * getInputStream ignores its client and at once hands back the stream given here, whereas the
 * library's channel reads bytes sent by the connected phone.
 */
public class Channel {

    public static class GetInputStreamResult {
        private final InputStream m_stream;

        GetInputStreamResult(InputStream stream) {
            m_stream = stream;
        }

        public InputStream getInputStream() {
            return m_stream;
        }
    }

    private final InputStream m_stream;

    Channel(InputStream stream) {
        m_stream = stream;
    }

    public PendingResult<GetInputStreamResult> getInputStream(GoogleApiClient client) {
        return new PendingResult<>(new GetInputStreamResult(m_stream));
    }
}
