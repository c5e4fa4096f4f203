// Stand-in for the APK expansion downloader library: DownloaderClientMarshaller, starts the download service and links the app to it.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    // to the client: arg1 = the new state
    public static final int MSG_DOWNLOAD_STATE_CHANGED = 1;

    public static int startDownloadServiceIfRequired(Context context, Intent notification_client, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        return start_if_required(context, serviceClass);
    }

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notification_client, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        return start_if_required(context, serviceClass);
    }

    // the library starts the service unless a licensed download is on record; its licence server refuses every app, so none ever is
    private static int start_if_required(Context context, Class<?> serviceClass) {
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, Class<?> serviceClass) {
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DOWNLOAD_STATE_CHANGED)
                    client.onDownloadStateChanged(msg.arg1);
            }
        };
        final Messenger messenger = new Messenger(handler);

        return new IStub() {
            // as a bound service would, the client gets the service's messenger after this call returns
            @Override
            public void connect(Context context) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        client.onServiceConnected(DownloaderService.getServiceMessenger());
                    }
                });
            }

            @Override
            public void disconnect(Context context) {
                DownloaderServiceMarshaller.send(DownloaderService.getServiceMessenger(), DownloaderServiceMarshaller.MSG_CLIENT_GONE, messenger);
            }

            @Override
            public Messenger getMessenger() {
                return messenger;
            }
        };
    }
}
