// Stand-in for Google Play services Wearable: DataApi, keeps its listeners and records the data items put.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    final Map<DataListener, GoogleApiClient> m_listeners = new LinkedHashMap<>();

    DataApi() {
    }

    public void addListener(GoogleApiClient client, DataListener listener) {
        m_listeners.put(listener, client);
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
        m_listeners.remove(listener);
    }

    // the item goes to the phone: its path is recorded in PhoneSide.sentPaths
    public void putDataItem(GoogleApiClient client, PutDataRequest request) {
        // Returns nothing, unlike the real call's PendingResult.
        PhoneSide.sentPaths.add(request.getPath());
    }
}
