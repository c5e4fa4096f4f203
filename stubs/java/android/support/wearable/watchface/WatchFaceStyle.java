// Stand-in for the Wear support library: WatchFaceStyle and its Builder, a plain record of the chosen style.
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {

    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    public int cardPeekMode;
    public int backgroundVisibility;
    public int statusBarGravity;
    public boolean showSystemUiTime;
    public boolean acceptsTapEvents;

    public static class Builder {
        private final WatchFaceStyle m_style = new WatchFaceStyle();

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int mode) { m_style.cardPeekMode = mode; return this; }

        public Builder setBackgroundVisibility(int visibility) { m_style.backgroundVisibility = visibility; return this; }

        public Builder setStatusBarGravity(int gravity) { m_style.statusBarGravity = gravity; return this; }

        public Builder setShowSystemUiTime(boolean show) { m_style.showSystemUiTime = show; return this; }

        public Builder setAcceptsTapEvents(boolean accepts) { m_style.acceptsTapEvents = accepts; return this; }

        public WatchFaceStyle build() {
            return m_style;
        }
    }
}
