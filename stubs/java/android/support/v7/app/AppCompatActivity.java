// Stand-in for the Android support library: AppCompatActivity is a plain framework Activity here.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
