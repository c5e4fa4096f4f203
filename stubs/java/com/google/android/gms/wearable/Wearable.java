// Stand-in for Google Play services Wearable: the entry points to the data and channel APIs of the link to the phone.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {

    public static final Api API = new Api();
    public static final DataApi DataApi = new DataApi();
    public static final ChannelApi ChannelApi = new ChannelApi();
}
