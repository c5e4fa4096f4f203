// Stand-in for Google Play services Wearable: DataApi, keeps its listeners and records the data items put.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public static class DataItemResult {
        private final DataItem m_item;

        DataItemResult(DataItem item) {
            m_item = item;
        }

        public DataItem getDataItem() {
            return m_item;
        }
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
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        PhoneSide.sentPaths.add(request.getPath());
        return new PendingResult<>(new DataItemResult(new DataItem(request.getPath())));
    }
}
