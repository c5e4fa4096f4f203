// Stand-in for the APK expansion downloader library: DownloadProgressInfo, the progress of a download.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {

    public long mOverallProgress;
    public long mTimeRemaining;

    public DownloadProgressInfo(long overall_progress, long time_remaining) {
        mOverallProgress = overall_progress;
        mTimeRemaining = time_remaining;
    }
}
