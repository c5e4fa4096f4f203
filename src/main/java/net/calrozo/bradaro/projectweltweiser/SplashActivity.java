/*
 * Opens MainActivityPhoneApp as soon as it is created, then finishes itself so pressing back does
 * not return here.
 */
package net.calrozo.bradaro.projectweltweiser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent mainIntent = new Intent(this, MainActivityPhoneApp.class);
        startActivity(mainIntent);

        finish();
    }
}
