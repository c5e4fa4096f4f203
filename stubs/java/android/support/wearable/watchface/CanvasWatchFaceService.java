// Stand-in for the Wear support library: CanvasWatchFaceService, whose Engine draws into a bitmap of the screen's size.
package android.support.wearable.watchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;

public abstract class CanvasWatchFaceService extends WallpaperService {

    public static final int TAP_TYPE_TOUCH = 0;
    public static final int TAP_TYPE_TOUCH_CANCEL = 1;
    public static final int TAP_TYPE_TAP = 2;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends WallpaperService.Engine {

        private Bitmap m_bitmap;

        public void setWatchFaceStyle(WatchFaceStyle style) {
        }

        // draws a frame at once into the screen bitmap
        public void invalidate() {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            if (m_bitmap == null || m_bitmap.getWidth() != dm.widthPixels || m_bitmap.getHeight() != dm.heightPixels)
                m_bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
            onDraw(new Canvas(m_bitmap), new Rect(0, 0, dm.widthPixels, dm.heightPixels));
        }

        // the last frame drawn by invalidate(), null before the first one
        public Bitmap getBitmap() {
            return m_bitmap;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
        }

        public void onTimeTick() {
        }

        public void onTapCommand(int tapType, int x, int y, long eventTime) {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
