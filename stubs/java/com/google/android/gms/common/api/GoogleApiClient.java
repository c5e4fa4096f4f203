// Stand-in for Google Play services: GoogleApiClient, a link to the phone that connects at once.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * connect() sets the client connected and calls each registered onConnected before returning,
 * unlike Play services, where connect() is asynchronous, can fail and answers later.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<Api> m_apis = new ArrayList<>();
    private final List<ConnectionCallbacks> m_callbacks = new ArrayList<>();
    private boolean m_connected = false;

    public void connect() {
        m_connected = true;
        for (ConnectionCallbacks c : new ArrayList<>(m_callbacks))
            c.onConnected(null);
    }

    public void disconnect() {
        m_connected = false;
    }

    public boolean isConnected() {
        return m_connected;
    }

    public boolean hasApi(Api api) {
        return m_apis.contains(api);
    }

    public static class Builder {
        private final GoogleApiClient m_client = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) { m_client.m_apis.add(api); return this; }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) { m_client.m_callbacks.add(callbacks); return this; }

        // the connection never fails, so the listener is never called
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }

        public GoogleApiClient build() {
            return m_client;
        }
    }
}
