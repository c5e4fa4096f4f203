// Stand-in for the Wear support library: DismissOverlayView (the project only declares a field of this type).
package android.support.wearable.view;

public class DismissOverlayView {
}
