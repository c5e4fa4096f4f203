// Stand-in for Google Play services Wearable: PutDataRequest, a data item to put at a path.
package com.google.android.gms.wearable;

public class PutDataRequest {

    private final String m_path;

    private PutDataRequest(String path) {
        m_path = path;
    }

    /**
     * The real create rejects a path not starting with a single /; this accepts any.
     */
    public static PutDataRequest create(String path) {
        return new PutDataRequest(path);
    }

    public String getPath() {
        return m_path;
    }
}
