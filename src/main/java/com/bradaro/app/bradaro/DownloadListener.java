/*
 * Paints a black download progress screen on each call: a heading (a symbol string on first
 * launch, otherwise a string resource), the loaded percentage, and, once any bytes have arrived,
 * an estimate in minutes. It reads the public byte count, start time and optional remaining time
 * at each draw.
 */
package com.bradaro.app.bradaro;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.rundbligg.switzerland.R;

public class DownloadListener {
    long last_ts = 0;
    public long main_bytes_loaded = 0;
    public long transfer_start_time = 0;
    public Long time_remaining = null;

    public void onDrawDatafilePending(Canvas c, Rect bounds, boolean request_pending, boolean first_launch) {
        {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            c.drawRect(bounds, paint);
        }

        // Text sizes are designed for a 320 px wide screen and scale linearly, so 48 becomes 72 at
        // 480 px.
        float scale = bounds.width() / 320.0f;

        long ts = System.currentTimeMillis() - transfer_start_time;
        // Projects the total duration from the rate so far: 30 s elapsed with a quarter of the
        // file loaded gives 120 s total and 90 s remaining.
        float max_running_time_est = ts * 1.0f * Config.OBB_MAIN_DATAFILE_FILESIZE / main_bytes_loaded;
        long remaining_time = (long) max_running_time_est - ts;
        // A non-null time_remaining replaces the rate-based estimate.
        if (time_remaining != null)
            remaining_time = time_remaining;

        // Whole minutes by long division, so 90 s shows 1 min.
        long show_minutes = remaining_time / (60 * 1000);

        // The loaded share in tenths of a percent, divided by 10 to give a percentage with one
        // decimal; 0.123 of the file shows 12.3 %.
        float percent_10 = 1000 * main_bytes_loaded / Config.OBB_MAIN_DATAFILE_FILESIZE / 10.0f;

        Paint text_paint = new Paint();
        text_paint.setColor(Color.WHITE);
        text_paint.setTextAlign(Paint.Align.CENTER);
        text_paint.setTextSize(48 * scale);
        c.drawText(first_launch?"\uD83D\uDCF1 ⇒ ⌚":Core.earlyHost.get_string_resource(R.string.download_screen_head), bounds.width() * 0.5f, bounds.height() * 0.3f, text_paint);
        text_paint.setTextSize(24 * scale);
        c.drawText(percent_10 + " %", bounds.width() * 0.5f, bounds.height() * 0.7f, text_paint);

        // The estimate appears only once some bytes have arrived, since the rate projection needs
        // loaded data.
        if (main_bytes_loaded > 0) {
            text_paint.setTextSize(24 * scale);
            c.drawText(Core.earlyHost.get_string_resource(R.string.download_screen_estimate) + show_minutes + " min", bounds.width() * 0.5f, bounds.height() * 0.5f, text_paint);
        }
    }
}
