/*
 * Collects the device's position from GPS and its orientation from the rotation-vector sensor, and
 * hands both out on request. The position returned follows a precedence: a forced location first,
 * else the latest fix, else the configured initial one. While postponing is on, a fix is held back
 * and applied later on request. Location updates start only once fine-location permission is
 * granted, and stop removes both listeners.
 */
package com.bradaro.app.bradaro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class SensorData implements LocationListener, SensorEventListener {
    static final long LOCATION_MAX_AGE_MS = 2 * 60 * 1000;

    public boolean do_postpone_location_updates = false;

    private Context m_context;
    private SensorManager m_sensor_manager;
    private LocationManager m_location_manager;
    private boolean m_location_updates_started = false;

    /**
     * Fallback position until the first fix arrives.
     */
    private float[] m_init_latlng = new float[] {(float) Config.init_cur_lat_lng[0], (float) Config.init_cur_lat_lng[1]};
    private float[] m_location = null;
    private float[] m_postponed_location = null;
    private float[] m_forced_location = null;
    private long m_location_time = 0;

    private float[] m_rotation_matrix = new float[9];
    private float[] m_orientation = new float[3];
    private float m_angle_to_east = 0.0f;
    private float m_horizontal_angle = 0.0f;

    public SensorData(Context context, SensorManager sensor_manager) {
        m_context = context;
        m_sensor_manager = sensor_manager;
        m_location_manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Sensor rotation_sensor = sensor_manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotation_sensor != null)
            sensor_manager.registerListener(this, rotation_sensor, SensorManager.SENSOR_DELAY_UI);

        start_location_updates();
    }

    // location updates begin once the permission is granted
    public void start_location_updates() {
        if (m_location_updates_started)
            return;
        if (m_context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        m_location_updates_started = true;
        // Updates come no more often than every 1000 ms, and only after at least 1 m of movement.
        m_location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1.0f, this);
        Location last_known = m_location_manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Feeds the last known fix at once, so a position exists before the first new fix; its old
        // time can make is_location_old true straight away.
        if (last_known != null)
            onLocationChanged(last_known);
    }

    public void stop() {
        m_sensor_manager.unregisterListener(this);
        if (m_location_updates_started)
            m_location_manager.removeUpdates(this);
        // Cleared so a later start_location_updates registers again.
        m_location_updates_started = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        float[] latlng = new float[] {(float) location.getLatitude(), (float) location.getLongitude()};
        m_location_time = location.getTime(); // the time of the fix, which a last known one may be hours before now
        // While postponing, each fix replaces the held one, so only the latest is applied.
        if (do_postpone_location_updates)
            m_postponed_location = latlng;
        else
            m_location = latlng;
    }

    public void apply_any_postponed_location_updates() {
        if (m_postponed_location == null)
            return;
        m_location = m_postponed_location;
        m_postponed_location = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(m_rotation_matrix, event.values);
        SensorManager.getOrientation(m_rotation_matrix, m_orientation);
        // getOrientation gives the azimuth in [-pi, pi]; wrapping maps, for example, -pi/2 (west)
        // to 3pi/2.
        m_angle_to_east = Misc.wrap_mod_float(m_orientation[0], 0.0f, (float) (2.0 * Math.PI));
        m_horizontal_angle = m_orientation[1];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public float[] get_cur_latlng() {
        // Returns the stored array itself, so a caller that writes into it changes this object's
        // location.
        return m_forced_location != null ? m_forced_location : get_cur_latlng_not_forced();
    }

    public float[] get_cur_latlng_not_forced() {
        return m_location != null ? m_location : m_init_latlng;
    }

    public void set_forced_location(float[] latlng) {
        m_forced_location = latlng;
    }

    public boolean is_location_forced() {
        return m_forced_location != null;
    }

    public boolean is_location_old() {
        // True when there is no fix yet or the fix is older than two minutes; a fix taken three
        // minutes ago counts as old.
        return m_location_time == 0 || System.currentTimeMillis() - m_location_time > LOCATION_MAX_AGE_MS;
    }

    // device azimuth, radians clockwise from north
    public float get_angle_to_east() {
        return m_angle_to_east;
    }

    // pitch, radians
    public float get_horizontal_angle() {
        return m_horizontal_angle;
    }
}
