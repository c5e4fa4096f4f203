/*
 * Shows a permission screen and asks the system for fine location access when
 * onClickEnablePermission runs. The result callback closes the screen only when that single
 * permission comes back granted, so a denial leaves it open for another try.
 */
package net.calrozo.bradaro.projectweltweiser;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;

public class BradaRoPhonePermissionActivity extends Activity
{
    private static final String TAG = "PermissionActivity";
    /**
     * Request code sent with the request and checked in onRequestPermissionsResult to match the
     * reply to this request.
     */
    private static final int PERMISSION_REQUEST_LOCATION_FINE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_watch_face_permission);
    }

    public void onClickEnablePermission(final View view)
    {
        // If access is already granted, nothing happens and the screen stays open.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.ACCESS_FINE_LOCATION},PERMISSION_REQUEST_LOCATION_FINE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == PERMISSION_REQUEST_LOCATION_FINE)
        {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                finish();
            }
        }
    }
}
