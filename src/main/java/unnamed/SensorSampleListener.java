/*
 * Sensor listener that appends the first three values of each accelerometer or gyroscope event to
 * the matching list, synchronizing on that list as computeNoise does when it reads.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;
import java.util.List;

public final class SensorSampleListener implements SensorEventListener {
  public final List accelSamples;
  public final List gyroSamples;

  public SensorSampleListener(ArrayList accelSamples, ArrayList gyroSamples) {
    this.accelSamples = accelSamples;
    this.gyroSamples = gyroSamples;
  }

  @Override
  public final void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      synchronized (accelSamples) {
        // The values are copied because the framework may reuse the event and its array.
        accelSamples.add(
            new float[] {event.values[0], event.values[1], event.values[2]});
      }
    } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
      synchronized (gyroSamples) {
        gyroSamples.add(
            new float[] {event.values[0], event.values[1], event.values[2]});
      }
    }
  }

  /**
   * Accuracy changes are ignored; every sample is kept whatever its accuracy.
   */
  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
