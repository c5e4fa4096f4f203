// Stand-in for the Wear support library: WatchFaceStyle and its Builder (the stand-in host draws no system UI, so the style is not kept).
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {

    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    public static class Builder {
        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int mode) { return this; }

        public Builder setBackgroundVisibility(int visibility) { return this; }

        public Builder setStatusBarGravity(int gravity) { return this; }

        public Builder setShowSystemUiTime(boolean show) { return this; }

        public Builder setAcceptsTapEvents(boolean accepts) { return this; }

        public WatchFaceStyle build() {
            return new WatchFaceStyle();
        }
    }
}
