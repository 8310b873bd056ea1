/*
 * Robolectric tests that play single mode on MainActivity by sending accelerometer samples through
 * a shadow SensorManager, then check which sounds its SoundPools played and how long the phone
 * vibrated. Time moves by idling the main looper, but the miss check also waits in real time for a
 * background timer. By ShakeListener's rules a swing of z 20 is a level-1 "shot" and z 45 is level
 * 4.
 */
package jp.co.selrifen.applab.pingpong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** Single play: serve, return and miss, driven by accelerometer events. */
@RunWith(RobolectricTestRunner.class)
public class SinglePlayTest {

    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void addAccelerometer() {
        Context context = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
    }

    /** The phone at rest, then a swing through the screen of the given acceleration, then at rest. */
    static void swing(ShadowSensorManager sensors, Sensor sensor, float x, float y, float z) {
        // The rest samples around the swing give a gravity to subtract and the drop under
        // THRESHOLD that ends the swing.
        for (float[] values : new float[][] {{0, 0, 9.8f}, {x, y, 9.8f + z}, {0, 0, 9.8f}}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
        }
        // 400 ms is more than SWING_MS, so a following swing is past the quiet time and counts as
        // new.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static ShadowSoundPool pool(MainActivity activity, String name) {
        // Fetches the activity's SoundPool field by name through reflection.
        return shadowOf((SoundPool) ReflectionHelpers.getField(activity, name));
    }

    /**
     * Sums the recorded plays of several resources, for checks where any of the bounce sounds will
     * do.
     */
    private static int plays(ShadowSoundPool pool, int... resIds) {
        int n = 0;
        for (int resId : resIds) n += pool.getResourcePlaybacks(resId).size();
        return n;
    }

    @Test
    public void serveReturnAndMiss() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("SINGLE_PLAYER", true).putExtra("SHAKE_HAND", false).putExtra("SERVER_FLAG", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowSoundPool shots = pool(activity, "shotSound");
        ShadowSoundPool rally = pool(activity, "rallySound");
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        // a swing before the serve arms does nothing
        swing(sensors, accelerometer, 0, 0, 20);
        assertEquals(0, plays(shots, R.raw.shotlight));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The 4 s of idle time arms the serve, and a 100 ms vibration must mark it.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());

        // the serve: the own bounce, the far bounce, then the phone's return and its bounce
        swing(sensors, accelerometer, 0, 0, 20);
        assertEquals(1, plays(shots, R.raw.shotlight));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, plays(shots, R.raw.shotheavy));
        assertEquals(3, plays(rally, R.raw.bound1, R.raw.bound2, R.raw.bound3, R.raw.bound4));

        // returned in time; the rally goes on to the phone's next return
        swing(sensors, accelerometer, 0, 0, 20);
        assertEquals(2, plays(shots, R.raw.shotlight));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, plays(shots, R.raw.shotheavy));

        // no swing within WAIT_LIMIT: the miss sound, and the serve arms again 4 s later
        long until = System.currentTimeMillis() + 5000;
        // (the timer thread plays the miss, then hands the re-arming to the main looper)
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < until) Thread.sleep(50);
        // The loop above ends once the timer's message reaches the main looper, or after 5 s of
        // real time; by then the miss sound must have played once.
        assertEquals(1, plays(rally, R.raw.bounds));
        swing(sensors, accelerometer, 0, 0, 20);
        // Right after the miss the serve is not armed yet, so this swing leaves shotlight at 2.
        assertEquals(2, plays(shots, R.raw.shotlight));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        swing(sensors, accelerometer, 0, 0, 20);
        // After 4 more seconds the serve is armed again and the swing plays a third shotlight.
        assertEquals(3, plays(shots, R.raw.shotlight));
    }

    @Test
    public void hardSwingSmashes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("SINGLE_PLAYER", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        swing(sensors, accelerometer, 0, 0, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // z 45 gives level 1 + (int)((45 - 12) / 10) = 4, above the strong-hit level 3, and must
        // play the smash sound once.
        swing(sensors, accelerometer, 0, 0, 45);
        assertEquals(1, plays(pool(activity, "shotSound"), R.raw.smash));
    }
}
