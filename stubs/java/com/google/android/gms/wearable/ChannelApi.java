// Stand-in for Google Play services Wearable: ChannelApi, keeps the listeners that are told of channels the phone opens.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class ChannelApi {

    public interface ChannelListener {
        void onChannelOpened(Channel channel);
        void onChannelClosed(Channel channel, int closeReason, int appSpecificErrorCode);
        void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode);
        void onOutputClosed(Channel channel, int closeReason, int appSpecificErrorCode);
    }

    final Map<ChannelListener, GoogleApiClient> m_listeners = new LinkedHashMap<>();

    ChannelApi() {
    }

    public void addListener(GoogleApiClient client, ChannelListener listener) {
        m_listeners.put(listener, client);
    }
}
