// Stand-in for Google Play services Wearable: DataEventBuffer, the data events handed to the listeners at once.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

/**
 * No release() here; the real buffer must be released after use.
 */
public class DataEventBuffer implements Iterable<DataEvent> {

    private final List<DataEvent> m_events;

    DataEventBuffer(List<DataEvent> events) {
        m_events = events;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return m_events.iterator();
    }
}
