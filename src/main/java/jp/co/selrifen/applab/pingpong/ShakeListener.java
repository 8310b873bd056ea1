package jp.co.selrifen.applab.pingpong;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * 加速度センサーで端末のスイング(ラケットの素振り)を検知するクラス
 *
 * A swing starts when the acceleration less gravity passes THRESHOLD and ends when it falls back
 * under it; onShaked is called once at its end, and the events of the following SWING_MS belong
 * to the same swing (the stop of the follow-through) and are ignored.
 *
 * Its direction decides the stroke: the phone is held like a racket, its screen as the racket's
 * face, so a swing that pushes mostly along the z axis (through the screen) is a flat "shot",
 * and one that moves mostly in the screen's plane (edge first, brushing the ball) is a "cut".
 */
public class ShakeListener implements SensorEventListener {

    // スイングと判定する加速度(重力を除く, m/s^2)
    static final float THRESHOLD = 12f;
    // 強さが1段上がる加速度の幅
    static final float LEVEL_STEP = 10f;
    // スイング終了後、同じスイングとみなす時間(ミリ秒)
    static final long SWING_MS = 300;
    // 重力を求めるローパスフィルタの係数
    private static final float ALPHA = 0.8f;

    /**
     * スイングを受け取るリスナー
     */
    public interface OnShakeListener {
        /**
         * @param force スイングの最大加速度(重力を除く, m/s^2)
         * @param level スイングの強さ(1から、3以上は強打)
         * @param message "shot" または "cut"
         */
        void onShaked(int force, int level, String message);
    }

    private OnShakeListener mListener;
    private float[] mGravity;
    private float[] mPeak;
    private float mPeakForce;
    private long mQuietUntil;

    /**
     * 加速度センサーの監視を開始する
     * @param fast true: センサーを最速で読む(スイングの立ち上がりを逃さない), false: ゲーム用の間隔
     */
    public void registerListener(SensorManager sensorManager, OnShakeListener listener, boolean fast) {
        mListener = listener;
        // Reset so the next event seeds gravity again, and a peak left from an earlier
        // registration is not reported.
        mGravity = null;
        mPeak = null;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor,
                    fast ? SensorManager.SENSOR_DELAY_FASTEST : SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * 加速度センサーの監視を終了する
     */
    public void unregisterListener(SensorManager sensorManager) {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        if (mGravity == null) {
            // The first sample is taken as gravity, assuming the phone is at rest. No swing is
            // detected on it.
            mGravity = values.clone();
            return;
        }
        float[] linear = new float[3];
        for (int i = 0; i < 3; i++) {
            linear[i] = values[i] - mGravity[i];
        }
        // Magnitude of the acceleration less gravity. (0, 0, 27.8) over gravity (0, 0, 9.8) gives
        // 18.
        float force = (float) Math.sqrt(linear[0] * linear[0] + linear[1] * linear[1] + linear[2] * linear[2]);
        long now = SystemClock.uptimeMillis();
        if (force > THRESHOLD) {
            // スイング中は最大の加速度とその向きを覚える
            if (now >= mQuietUntil && (mPeak == null || force > mPeakForce)) {
                mPeak = linear;
                mPeakForce = force;
            }
            return;
        }
        // Gravity is updated only below the threshold, so the swing itself never leaks into the
        // gravity estimate.
        for (int i = 0; i < 3; i++) {
            mGravity[i] = ALPHA * mGravity[i] + (1 - ALPHA) * values[i];
        }
        if (mPeak != null) {
            // スイング終了
            int level = 1 + (int) ((mPeakForce - THRESHOLD) / LEVEL_STEP);
            // (3, -20, 5) has a hypot of about 20.2, which is more than 5, so it is a cut. Ties
            // count as shot.
            boolean flat = Math.abs(mPeak[2]) >= Math.hypot(mPeak[0], mPeak[1]);
            mPeak = null;
            // The quiet window starts at the end of the swing, not at its peak.
            mQuietUntil = now + SWING_MS;
            mListener.onShaked(Math.round(mPeakForce), level, flat ? "shot" : "cut");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
