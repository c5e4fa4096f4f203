// Stand-in for the Wear support library: WearableActivity, an Activity that keeps its ambient state.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {

    private boolean m_ambient_enabled = false;
    private boolean m_ambient = false;

    public void setAmbientEnabled() {
        m_ambient_enabled = true;
    }

    public boolean isAmbient() {
        return m_ambient;
    }

    // an activity that has not enabled ambient support never goes ambient
    public void onEnterAmbient(Bundle ambientDetails) {
        m_ambient = m_ambient_enabled;
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
        m_ambient = false;
    }
}
