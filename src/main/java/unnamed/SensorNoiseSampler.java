/*
 * Takes one sample of about half a second of accelerometer and gyroscope readings on a background
 * handler thread and reduces them to a JSON summary of variance per sensor plus a static-device
 * flag. start registers a SensorSampleListener whose lists are shared with computeNoise, each
 * under its own lock. A delayed task unregisters the listener, computes the summary and stops the
 * thread. Any failure stores a not-ready result with a reason instead, and result stays null until
 * one of these two writes.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class SensorNoiseSampler {
  /**
   * Created lazily with double-checked locking; volatile makes the fully built instance visible to
   * other threads.
   */
  public static volatile SensorNoiseSampler instance;
  public final AtomicBoolean started = new AtomicBoolean(false);
  /**
   * Volatile so that threads reading it see the summary written by the sampling thread.
   */
  public volatile JSONObject result;

  public static SensorNoiseSampler getInstance() {
    if (instance == null) {
      synchronized (SensorNoiseSampler.class) {
        if (instance == null) instance = new SensorNoiseSampler();
      }
    }
    return instance;
  }

  // Samples accelerometer and gyroscope for 500 ms, then stores the noise summary.
  public final void start(Context context) {
    // Lets start run once per instance; any later call returns at once, even after a failure.
    if (!started.compareAndSet(false, true)) return;
    try {
      Context app = context.getApplicationContext();
      final SensorManager sensorManager =
          (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
      if (sensorManager == null) {
        recordFailure("no SensorManager");
        return;
      }
      final Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      final Sensor gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
      // Sampling goes ahead if either sensor exists; the missing sensor's list stays empty, so its
      // variance is NaN and is reported as -1.
      if (accel == null && gyro == null) {
        recordFailure("no accel/gyro");
        return;
      }

      // Sensor events and the delayed task share this thread's looper, so events queued before the
      // task are handled before sampling stops.
      HandlerThread ht = new HandlerThread("sensor-noise");
      ht.start();
      final Handler handler = new Handler(ht.getLooper());
      final ArrayList<float[]> accelSamples = new ArrayList<>();
      final ArrayList<float[]> gyroSamples = new ArrayList<>();
      final SensorEventListener listener = new SensorSampleListener(accelSamples, gyroSamples);
      if (accel != null) {
        sensorManager.registerListener(listener, accel, SensorManager.SENSOR_DELAY_GAME, handler);
      }
      if (gyro != null) {
        sensorManager.registerListener(listener, gyro, SensorManager.SENSOR_DELAY_GAME, handler);
      }

      // Each step is guarded on its own, so a failed unregister still lets the summary be computed
      // and the thread be stopped.
      handler.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              try {
                sensorManager.unregisterListener(listener);
              } catch (Throwable ignored) {}
              try {
                computeNoise(SensorNoiseSampler.this, accelSamples, gyroSamples);
              } catch (Throwable t) {
                recordFailure("compute: " + t.getMessage());
              }
              try {
                // quitSafely lets messages that are already due finish before the looper ends.
                ht.quitSafely();
              } catch (Throwable ignored) {}
            }
          },
          500L);
    } catch (Throwable t) {
      recordFailure("start: " + t.getMessage());
    }
  }

  /**
   * Each list is read while holding the same lock the listener takes when it appends.
   */
  public static void computeNoise(SensorNoiseSampler sampler, List<float[]> accelSamples, List<float[]> gyroSamples)
      throws JSONException {
    double accelVar;
    int accelN;
    synchronized (accelSamples) {
      accelVar = variance(accelSamples);
      accelN = accelSamples.size();
    }
    double gyroVar;
    int gyroN;
    synchronized (gyroSamples) {
      gyroVar = variance(gyroSamples);
      gyroN = gyroSamples.size();
    }
    JSONObject r = new JSONObject();
    r.put("ready", true);
    r.put("accelSamples", accelN);
    r.put("gyroSamples", gyroN);
    r.put("accelVar", roundValue(accelVar));
    r.put("gyroVar", roundValue(gyroVar));
    // Needs at least 12 accelerometer samples and summed variance below 1e-6; NaN fails the
    // comparison, so too few samples give false.
    boolean staticDevice = accelN >= 12 && accelVar < 1e-6;
    r.put("static", staticDevice);
    sampler.result = r;
    Log.i(
        "SensorNoiseSampler",
        "noise sampled: accelVar="
            + roundValue(accelVar)
            + " (n="
            + accelN
            + ") gyroVar="
            + roundValue(gyroVar)
            + " (n="
            + gyroN
            + ") static="
            + staticDevice);
  }

  // Sum of the population variances of the three axes; NaN for fewer than two samples.
  public static double variance(List<float[]> samples) {
    int n = samples.size();
    if (n < 2) return Double.NaN;
    double total = 0.0;
    for (int axis = 0; axis < 3; axis++) {
      double sum = 0.0;
      // Example: x values 1 and 3 give mean 2 and squared deviations 1 and 1, so that axis
      // contributes 2/2 = 1, which is added to the other two axes.
      for (float[] v : samples) sum += v[axis];
      double mean = sum / n;
      double sq = 0.0;
      for (float[] v : samples) {
        double d = v[axis] - mean;
        sq += d * d;
      }
      total += sq / n;
    }
    return total;
  }

  public static double roundValue(double v) {
    // NaN becomes -1 because JSONObject.put rejects NaN; other values round to 9 decimals, e.g.
    // 1.23456789012 gives 1.23456789.
    if (Double.isNaN(v)) return -1.0;
    return Math.round(v * 1e9) / 1e9;
  }

  /**
   * Replaces any earlier result; a JSON error is ignored so the warning is still logged.
   */
  public final void recordFailure(String reason) {
    try {
      JSONObject r = new JSONObject();
      r.put("ready", false);
      r.put("reason", reason);
      result = r;
    } catch (Throwable ignored) {}
    Log.w("SensorNoiseSampler", "noise sample unavailable: " + reason);
  }

}
