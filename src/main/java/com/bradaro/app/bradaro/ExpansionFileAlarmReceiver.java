/*
 * Handles alarm broadcasts by asking the expansion downloader library to start
 * ExpansionFileDownloaderService, passing on the received intent. The class is linked to that
 * service because the service reports this receiver's class name as its alarm receiver.
 */
package com.bradaro.app.bradaro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class ExpansionFileAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            System.out.println("Alarm received");
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ExpansionFileDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // A package-lookup failure is only printed, so the broadcast ends without starting
            // anything.
            e.printStackTrace();
        }
    }
}
