// Stand-in for the APK expansion downloader library: IDownloaderService, what the app asks of the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {

    // the service sends its current state to the client's messenger, and later states too
    void onClientUpdated(Messenger clientMessenger);
}
