package com.tapsdk.tapad.internal.runtime.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

/**
 * Watches the accelerometer on the main thread and reports one shake to the guest when an enabled
 * axis moves faster than its speed threshold or tilts further than its degree threshold from where
 * it was when watching started. Speed per axis is the change of acceleration (m/s²) per sample,
 * scaled to 10000/ms as usual for accelerometer shake detection; degrees are the tilt of gravity
 * around the axis. After a report nothing more is reported until reset() or applyConfig().
 * The report is event {@link #EVENT_SHAKE}: {reportFlags, kind (1 speed, 2 degree), axis (0 x,
 * 1 y, 2 z), measured value}.
 */
public final class ShakeManager implements SensorEventListener {
    public static final int EVENT_SHAKE = 20;
    public static final int KIND_SPEED = 1;
    public static final int KIND_DEGREE = 2;
    private static final long MIN_SAMPLE_INTERVAL_NS = 100_000_000L;

    private final SensorManager sensorManager;

    public boolean active;
    public boolean speedEnabled;
    public boolean degreeEnabled;
    public boolean xSpeedEnabled;
    public boolean ySpeedEnabled;
    public boolean zSpeedEnabled;
    public float xSpeed;
    public float ySpeed;
    public float zSpeed;
    public boolean xDegreeEnabled;
    public boolean yDegreeEnabled;
    public boolean zDegreeEnabled;
    public int xDegree;
    public int yDegree;
    public int zDegree;
    public int reportFlags;

    private boolean triggered;
    private long lastTimestampNs;
    private float[] last;
    private float[] baseAngles;

    public ShakeManager(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public boolean start() {
        if (active) {
            return true;
        }
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null || !sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)) {
            return false;
        }
        active = true;
        reset();
        return true;
    }

    public void stop() {
        if (active) {
            active = false;
            sensorManager.unregisterListener(this);
        }
    }

    public void reset() {
        triggered = false;
        last = null;
        baseAngles = null;
        lastTimestampNs = 0L;
    }

    public void applyConfig() {
        reset();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!active || triggered || event.values.length < 3) {
            return;
        }
        float[] values = {event.values[0], event.values[1], event.values[2]};
        float[] angles = {
                angle(values[1], values[2]),
                angle(values[0], values[2]),
                angle(values[0], values[1])
        };
        if (last == null) {
            last = values;
            baseAngles = angles;
            lastTimestampNs = event.timestamp;
            return;
        }
        long elapsedNs = event.timestamp - lastTimestampNs;
        if (elapsedNs < MIN_SAMPLE_INTERVAL_NS) {
            return;
        }
        if (speedEnabled) {
            boolean[] enabled = {xSpeedEnabled, ySpeedEnabled, zSpeedEnabled};
            float[] limits = {xSpeed, ySpeed, zSpeed};
            for (int axis = 0; axis < 3; axis++) {
                float speed = Math.abs(values[axis] - last[axis]) / (elapsedNs / 1_000_000f) * 10000f;
                if (enabled[axis] && speed >= limits[axis]) {
                    report(KIND_SPEED, axis, speed);
                    return;
                }
            }
        }
        if (degreeEnabled) {
            boolean[] enabled = {xDegreeEnabled, yDegreeEnabled, zDegreeEnabled};
            int[] limits = {xDegree, yDegree, zDegree};
            for (int axis = 0; axis < 3; axis++) {
                float turned = Math.abs(angles[axis] - baseAngles[axis]);
                if (turned > 180f) {
                    turned = 360f - turned;
                }
                if (enabled[axis] && turned >= limits[axis]) {
                    report(KIND_DEGREE, axis, turned);
                    return;
                }
            }
        }
        last = values;
        lastTimestampNs = event.timestamp;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private static float angle(float a, float b) {
        return (float) Math.toDegrees(Math.atan2(a, b));
    }

    private void report(int kind, int axis, float value) {
        triggered = true;
        DirichletRuntime.getInstance().dispatchEvent(EVENT_SHAKE,
                new int[]{reportFlags, kind, axis, Math.round(value)}, null);
    }
}
