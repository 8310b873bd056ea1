/*
 * Feeds raw accelerometer samples to a ShakeListener registered on a shadow SensorManager and
 * records each callback as "level message". The first sample after registering only seeds gravity,
 * so each test begins with rest samples. SystemClock.setCurrentTimeMillis moves the clock to land
 * inside or past the SWING_MS quiet time.
 */
package jp.co.selrifen.applab.pingpong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The rules of swing detection: one call per swing, the strength levels, shot against cut. */
@RunWith(RobolectricTestRunner.class)
public class ShakeListenerTest {

    private final List<String> calls = new ArrayList<>();
    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void register() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        sensors = shadowOf(manager);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Adding the sensor lets getDefaultSensor return it, so registerListener actually
        // registers.
        sensors.addSensor(accelerometer);
        new ShakeListener().registerListener(manager,
                (force, level, message) -> calls.add(level + " " + message), true);
    }

    private void send(float x, float y, float z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
    }

    @Test
    public void oneCallPerSwingAndNoneForTheFollowThrough() {
        // held upright: gravity along y is no swing
        send(0, 9.8f, 0);
        // The first sample set gravity to (0, 9.8, 0); this one gives zero force and no swing.
        send(0, 9.8f, 0);
        assertEquals(0, calls.size());
        // one swing over three samples, reported when it ends
        send(0, 9.8f, 15);
        send(0, 9.8f, 18);
        send(0, 9.8f, 16);
        assertEquals(0, calls.size());
        // The peak was 18 over gravity, so level = 1 + (int)((18 - 12) / 10) = 1, and z dominates,
        // giving "shot"; the call only comes on this sample back under 12.
        send(0, 9.8f, 0);
        assertEquals(1, calls.size());
        // the stop of the follow-through belongs to the same swing
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 100);
        // Force 20 passes THRESHOLD, but only 100 of the 300 quiet milliseconds have passed, so no
        // peak is kept and the rest sample after it reports nothing.
        send(0, 9.8f, -20);
        send(0, 9.8f, 0);
        assertEquals(1, calls.size());
        // a later swing is a new one
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + ShakeListener.SWING_MS);
        // Now 400 ms after the first swing ended, past the quiet time, so this counts as a new
        // swing.
        send(0, 9.8f, 18);
        send(0, 9.8f, 0);
        assertEquals(2, calls.size());
    }

    @Test
    public void strengthLevelsAndDirection() {
        // With THRESHOLD 12 and LEVEL_STEP 10: z 20 gives 1 + (int)(8/10) = 1, z 27 gives 2, z 40
        // gives 1 + (int)(28/10) = 3; (3, -20, 5) has force about 20.8, level 1, and its in-screen
        // part (about 20.2) beats z 5, so "cut".
        float[][] swings = {{0, 0, 20}, {0, 0, 27}, {0, 0, 40}, {3, -20, 5}};
        for (float[] s : swings) {
            // Equal to the gravity estimate, so the low-pass filter leaves it at exactly (0, 0,
            // 9.8).
            send(0, 0, 9.8f);
            send(s[0], s[1], 9.8f + s[2]);
            send(0, 0, 9.8f);
            // Moving by exactly SWING_MS reaches the quiet limit, which ShakeListener's >= test
            // already accepts.
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + ShakeListener.SWING_MS);
        }
        assertEquals(List.of("1 shot", "2 shot", "3 shot", "1 cut"), calls);
    }
}
