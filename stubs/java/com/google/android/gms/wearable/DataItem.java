// Stand-in for Google Play services Wearable: DataItem, addressed by a wear:// URI with the item's path.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {

    private final Uri m_uri;

    DataItem(String path) {
        m_uri = new Uri.Builder().scheme("wear").authority("phone").path(path).build();
    }

    public Uri getUri() {
        return m_uri;
    }
}
