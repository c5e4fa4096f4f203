// Stand-in for the APK expansion downloader library: DownloaderService, whose licence check is always refused.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends Service {

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    // the state of the download, shared by the process; 0 until the service has run
    private static int s_state = 0;
    private static final List<Messenger> s_clients = new ArrayList<>();

    // the service's messenger exists with the class, so clients can reach it before the service is created
    private static final Messenger s_messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) {
                if (!s_clients.contains(msg.replyTo))
                    s_clients.add(msg.replyTo);
                if (s_state != 0)
                    send_state(msg.replyTo);
            } else if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_GONE) {
                s_clients.remove(msg.replyTo);
            }
        }
    });

    public static Messenger getServiceMessenger() {
        return s_messenger;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!licence_server_allows(getPackageName(), getPublicKey()))
            set_state(IDownloaderClient.STATE_FAILED_UNLICENSED);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return s_messenger.getBinder();
    }

    // the licence server's answer: it refuses every app and ignores the key
    private static boolean licence_server_allows(String package_name, String public_key) {
        return false;
    }

    private static void set_state(int state) {
        s_state = state;
        for (Messenger client : new ArrayList<>(s_clients))
            send_state(client);
    }

    private static void send_state(Messenger client) {
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_DOWNLOAD_STATE_CHANGED, s_state, 0));
        } catch (RemoteException e) {
            s_clients.remove(client);
        }
    }
}
