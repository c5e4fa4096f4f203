// Stand-in for the APK expansion downloader library: DownloaderServiceMarshaller, the messages to the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {

    // to the service, replyTo = the client's messenger
    public static final int MSG_CLIENT_UPDATED = 1;
    public static final int MSG_CLIENT_GONE = 2;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                send(service, MSG_CLIENT_UPDATED, clientMessenger);
            }
        };
    }

    static void send(Messenger service, int what, Messenger client) {
        Message msg = Message.obtain(null, what);
        msg.replyTo = client;
        try {
            service.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
