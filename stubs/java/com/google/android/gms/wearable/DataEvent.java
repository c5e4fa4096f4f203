// Stand-in for Google Play services Wearable: DataEvent, a change of a data item.
package com.google.android.gms.wearable;

public class DataEvent {

    public static final int TYPE_CHANGED = 1;

    private final int m_type;
    private final DataItem m_item;

    DataEvent(int type, DataItem item) {
        m_type = type;
        m_item = item;
    }

    public int getType() {
        return m_type;
    }

    public DataItem getDataItem() {
        return m_item;
    }
}
