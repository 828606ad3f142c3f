package com.selvolix.gamejs;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Passes the accelerometer, gyroscope and magnetic sensor readings to the engine while the script
 * listens to them.
 */
public class NgMotion {

    private static Activity sActivity;

    private static final SensorEventListener sListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            float[] v = event.values;
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    NgJNI.accel(v[0], v[1], v[2]);
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    NgJNI.gyro(v[0], v[1], v[2]);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    NgJNI.magnetic(v[0], v[1], v[2]);
                    break;
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public static void setActivity(Activity activity) {
        sActivity = activity;
    }

    private static SensorManager sensorManager() {
        return (SensorManager) sActivity.getSystemService(Context.SENSOR_SERVICE);
    }

    private static void start(int type) {
        Sensor sensor = sensorManager().getDefaultSensor(type);
        if (sensor == null) {
            Log.w("NgMotion", "No sensor of type " + type);
            return;
        }
        sensorManager().registerListener(sListener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    private static void stop(int type) {
        Sensor sensor = sensorManager().getDefaultSensor(type);
        if (sensor != null) {
            sensorManager().unregisterListener(sListener, sensor);
        }
    }

    public static void startAccelerometer() {
        start(Sensor.TYPE_ACCELEROMETER);
    }

    public static void stopAccelerometer() {
        stop(Sensor.TYPE_ACCELEROMETER);
    }

    public static void startGyroscope() {
        start(Sensor.TYPE_GYROSCOPE);
    }

    public static void stopGyroscope() {
        stop(Sensor.TYPE_GYROSCOPE);
    }

    public static void startMagnetic() {
        start(Sensor.TYPE_MAGNETIC_FIELD);
    }

    public static void stopMagnetic() {
        stop(Sensor.TYPE_MAGNETIC_FIELD);
    }
}
