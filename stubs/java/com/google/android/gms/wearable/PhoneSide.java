// Stand-in for Google Play services Wearable: the phone's end of the link, played by a run.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PhoneSide {

    // paths of the data items the watch has put (Wearable.DataApi.putDataItem), oldest first
    public static final List<String> sentPaths = new ArrayList<>();

    // the phone changes the data item at the path: a TYPE_CHANGED event goes to the live data listeners
    public static void sendDataItem(String path) {
        DataEvent event = new DataEvent(DataEvent.TYPE_CHANGED, new DataItem(path));
        for (DataApi.DataListener l : live(Wearable.DataApi.m_listeners))
            l.onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
    }

    // the phone opens a channel that streams the bytes: it goes to the live channel listeners
    public static void openChannel(byte[] bytes) {
        for (ChannelApi.ChannelListener l : live(Wearable.ChannelApi.m_listeners))
            l.onChannelOpened(new Channel(new ByteArrayInputStream(bytes)));
    }

    // the listeners whose client is connected with the Wearable API
    private static <L> List<L> live(Map<L, GoogleApiClient> listeners) {
        List<L> r = new ArrayList<>();
        for (Map.Entry<L, GoogleApiClient> e : listeners.entrySet())
            if (e.getValue().isConnected() && e.getValue().hasApi(Wearable.API))
                r.add(e.getKey());
        return r;
    }
}
