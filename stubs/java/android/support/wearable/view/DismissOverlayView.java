// Stand-in for the Wear support library: DismissOverlayView (the project only declares a field of this type).
package android.support.wearable.view;

import android.content.Context;
import android.widget.FrameLayout;

public class DismissOverlayView extends FrameLayout {

    public DismissOverlayView(Context context) {
        super(context);
    }
}
