/*
 * Runs a two-device ping-pong game over Bluetooth, where swings detected by the shake listener
 * play hit sounds and the ball's flight is timed with delayed Runnables. onCreate reads the
 * server/client role and racket style from the intent extras. onStart asks for Bluetooth and then
 * either makes this device discoverable (server) or opens a device list (client), and
 * onActivityResult connects to the chosen device. Once connected, each side sends "connect" plus
 * its clock, and receiveMessage compares the two times to decide who serves. Rally state lives in
 * shared flags (serveFlg, shotFlg, boundHome, boundAway) that the shake callback, the
 * Handler-posted Runnables, the Timer thread and received messages all read and write. Sound pools
 * are built in onResume and released in onStop.
 */
package jp.co.selrifen.applab.pingpong;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainTwoActivity extends Activity {
    public static final String LOG_TAG = MainTwoActivity.class.getSimpleName();
    // 接続時に送信した現在時刻
    long currentTime;
    // シェイクを感知してからのディレイ時間
    private long delayTimes;

    /**
     * Seconds since the hitting window opened, rounded to one decimal by timerTask and compared
     * with WAIT_LIMIT both there and in shotHome.
     */
    private float mTimerCount;

    // メッセージタイプ
    public static final int MSG_STATE_CHANGE = 1;
    /**
     * These have the same values as MESSAGE_STATE_CHANGE and MESSAGE_READ; mBtHandler switches on
     * this pair.
     */
    public static final int MSG_READ = 2;


    /**
     * Assigned only in init(), where the Application object is cast to Globals; mHandler sets its
     * connect field when a device name arrives.
     */
    Globals globals;
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    /**
     * REQUEST_CONNECT_DEVICE_INSECURE is the request code that scanInsecureConnection passes when
     * it opens DeviceListActivity.
     */
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    private static final int REQUEST_DISCOVERABLE = 4;
    // Message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    // Key names
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    // android本体からデバイスのbluetoothの権限をもらう
    private static final int RQ_ENABLE_BT = 2345;
    // 自分のデバイスを他の端末から発見できるモードにするか
    private static final int RQ_DISCOVERABLE_BT = 3456;
    // 2つの端末を繋がれば相手のデバイスの情報を取得する
    private static final int RQ_CONNECT_DEVICE = 1234;
    // tag
    public static final String TAG = "DEBUG";
    // サーバーフラグ
    private boolean mServerflag;
    /**
     * When true, enables the extra debug logging in onActivityResult and mHandler.
     */
    private static final boolean D = true;
    // レシーブ格納用
    private StringBuffer mOutStringBuffer;
    // Bluetooth通信
    private BluetoothBase mBt = null;
    // デバイスのBluetoothアダプタ取得
    private BluetoothAdapter mBluetoothAdapter = null;
    // 乱数生成
    private Random random;
    // ランダム値
    private int ran;
    // 打球サウンドプール
    private SoundPool shotSound;
    /**
     * Holds the four rally bounce sounds at rally[0..3] and the losing bounce at rally[4]; rebuilt
     * on each onResume.
     */
    private SoundPool rallySound;

    /**
     * Gives a short buzz when play opens or a connection is made, and a long buzz on a lost point.
     */
    private Vibrator vib;
    /**
     * Only invalidate() reads this view.
     */
    private View mView;
    /**
     * Set to this activity in onCreate and used as the ProgressDialog context.
     */
    private Context mContext;
    /**
     * Spinner shown while waiting for a connection; it is set back to null when dismissed, so the
     * null checks tell whether one is showing.
     */
    protected ProgressDialog mProgressDialog = null;

    // シングルプレイ
    private boolean standAlone = false;
    // バッティング音
    private int[] shot = new int[5];
    // ラリー音
    private int[] rally = new int[5];
    // サーブ権
    boolean serveFlg = false;
    // バウンドフラグ（自分）
    boolean boundHome = false;
    // バウンドフラグ（相手）
    boolean boundAway = false;
    // フリックフラグ
    boolean shotFlg = false;
    // スマッシュフラグ
    boolean smashFlg = false;
    // ラリーフラグ
    boolean rallyFlg = false;
    /**
     * Registered in onResume and unregistered in onStop, so swings are only detected while the
     * activity is in the foreground.
     */
    private ShakeListener mShakeListener;
    private SensorManager mSensorManager;

    // 打球を待つタイマー
    private Timer mTimer;
    private static final int DURATION = 120;
    /**
     * Advanced by 0.1 on each Timer tick and reset to 0 each time timerTask starts a new window.
     */
    private float mLapTime;

    // スマッシュ笛音ディレイ
    private long whistleDrlayTimes = 300;
    // 悲しみバウンドディレイ
    private long sadBoundsDelayTimes = 200;
    // サーブ準備ディレイ
    private long shotPrepareDylayTimes = 4000;
    // 短い振動
    private long shortVib = 100;
    // 長い振動
    private long longVib = 500;

    // 音量制御用
    private int musicVol;
    // 待ち時間許容範囲
    private float WAIT_LIMIT = 0.85f;

    /**
     * 接続されたBluetoothデバイス名を格納
     */
    private String mConnectedDeviceName = null;

    /**
     * The last swing kind reported by the shake listener, either "shot" or "cut". If a shake
     * carries any other message, the previous value is kept. shotHome reads it to pick the flight
     * delay and sends it to the peer.
     */
    private String shotType;

    /**
     * Called for each detected shake. It records the swing type first and only hits when shotFlg
     * is open, so a swing made outside the hitting window changes nothing but shotType.
     */
    private ShakeListener.OnShakeListener mOnShakeListener = new ShakeListener.OnShakeListener() {

        // シェイクを検知したらフリックフラグを立てる
        @Override
        public void onShaked(final int force, final int strong, final String message) {
            Log.d(TAG, "OnShaked");
            Log.d(TAG, "Message:" + message);
            // ショットとカットの場合打ち分け
            if (message.equals("shot")) {
                shotType = message;
            } else if (message.equals("cut")) {
                shotType = message;
            }
            // shotFlg is opened by serve preparation, by a home bounce in rallyBounds, or by the
            // serve handshake. shotHome closes it at once, so one swing produces exactly one hit.
            if (shotFlg)
                shotHome(strong);
        }
    };

    /**
     * Plays the opponent's return. rallyBounds posts it after the ball bounces on the far side.
     */
    private final Runnable shotAwayDelay = new Runnable() {

        @Override
        public void run() {
            shotAway();
        }
    };

    /**
     * Runs one bounce of the ball. The bounce sound plays first, then boundHome and boundAway
     * decide the next step. Standalone example after a "shot" swing: delayTimes is 600, so the
     * away bounce comes 600 ms later. That bounce cuts delayTimes to 500, and shotAway runs 500 ms
     * after it. shotAway then sets 800, and the home bounce after that opens the hitting window.
     */
    private final Runnable rallyBounds = new Runnable() {

        @Override
        public void run() {
            // バウンドＳＥを鳴らす
            bounds();
            // A home bounce during a serve means the ball has crossed the net. The flags flip to
            // the far side and serveFlg is cleared, so later home bounces take the rally branch.
            if (boundHome) {
                if (serveFlg) {
                    boundHome = false;
                    boundAway = true;
                    serveFlg = false;
                    // Standalone play simulates the far bounce locally. A networked game instead
                    // tells the peer, which plays that bounce on its own side.
                    if (standAlone) {
                        new Handler().postDelayed(rallyBounds, delayTimes - 100);
                        Log.d(TAG, "相手側バウンド音");
                    } else {
                        String message = "serveBoundAway";
                        sendBtMessage(message);
                    }
                } else {
                    // A home bounce in a rally opens the hitting window and starts the Timer that
                    // limits how long a swing is accepted.
                    shotFlg = true;
                    Log.d(TAG, "shotFlg:" + shotFlg);
                    timerTask();
                }
            } else if (boundAway) {
                Log.d(TAG, "BoundAway");
                // Each far bounce shortens the remaining flight by 100 ms before the opponent's
                // return is scheduled.
                delayTimes = delayTimes - 100;
                new Handler().postDelayed(shotAwayDelay, delayTimes);
            }
        }
    };

    // サーブの準備完了時に呼び出されるディレイ
    private final Runnable shotPrepareDylay = new Runnable() {

        @Override
        public void run() {
            // With both flags open, the next swing goes through the serve branch of shotHome; the
            // short vibration tells the player they may serve.
            shotFlg = true;
            serveFlg = true;
            vib.vibrate(shortVib);
        }
    };

    // 笛音ディレイ
    private final Runnable whistleDelay = new Runnable() {

        @Override
        public void run() {
            // Plays the whistle from shot[3].
            whistle();
        }
    };

    // 悲しみバウンドディレイ
    private final Runnable sadBoundsDelay = new Runnable() {

        @Override
        public void run() {
            // Plays the losing bounce; smash posts this so it sounds 200 ms after a winning smash.
            sadBounds();
        }
    };

    // 負け
    private final Runnable lose = new Runnable() {

        @Override
        public void run() {
            // 負けのバウンド音を鳴らす
            ran = random.nextInt(4);
            // Ends the rally on this side with a long vibration and the losing bounce. Clearing
            // shotFlg makes later swings do nothing until a serve is prepared again.
            vib.vibrate(longVib);
            rallySound.play(rally[4], musicVol, musicVol, 0, 0, 1);
            shotFlg = false;
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Kept as a field so the ProgressDialog constructors in onActivityResult and
        // ensureDiscoverable can use it.
        mContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main);
        // Keeps the screen on, since the player is swinging the phone and not touching it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); /* 画面を消灯させない */

        // バイブレーション
        vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // デバイスのBluetoothアダプタ取得
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // ShakeListenerで、シェイクを検知させる
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Only created here; it is registered with the SensorManager in onResume.
        mShakeListener = new ShakeListener();

        // ランダム値
        random = new Random();

        // 配置するラケットのイメージ
        ImageView racketImg = (ImageView) findViewById(R.id.racketImage);

        // 音量制御サービスを取得
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // 現在の音量を取得
        musicVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // 握手か鉛筆をHomeActivityから受け取る
        Bundle extra = getIntent().getExtras();
        // 握手フラグ
        boolean shakeHands = extra.getBoolean("SHAKE_HAND");
        // サーバーフラグ
        mServerflag = extra.getBoolean("SERVER_FLAG");
        // From this point mServerflag decides both the racket colour below and, in onStart,
        // whether this side becomes discoverable or picks a device.
        Log.w(TAG, "フラグサーバー：" + mServerflag);

        // ラケットを振るタイミング(秒数)
        WAIT_LIMIT = 1.2f;

        // 相手の乗ってないときはどのアプリと通信してるかわかんないのでその為にラケットの色を変える
        // サーバー側は赤
        if (mServerflag) {
            if (shakeHands == false) {
                racketImg.setImageResource(R.drawable.racket_pencil_red);
            } else {
                racketImg.setImageResource(R.drawable.racket_shakehands_red);
            }
            // クライアント側は青
        } else {
            if (shakeHands == false) {
                racketImg.setImageResource(R.drawable.racket_pencil_blue);
            } else {
                racketImg.setImageResource(R.drawable.racket_shakehands_blue);
            }
        }
        Log.e(TAG, "--- ON CREATE ---");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bluetoothが有効か確認
        if (!mBluetoothAdapter.isEnabled()) {
            // Enabling is asynchronous: mBt is created later, in onActivityResult, once
            // RQ_ENABLE_BT comes back with RESULT_OK.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, RQ_ENABLE_BT);
            // 有効ならばセットアップへ 成功コールバックはBluetoothBaseクラスで実装しているハンドラから
            // Bluetooth セットアップ
        } else {
            // The null check keeps one BluetoothBase, because onStart runs again each time a
            // launched activity returns.
            if (mBt == null)
                mBt = new BluetoothBase(this, mBtHandler);
        }
        // ダイアログの表示
        // サーバーの場合
        if (mServerflag) {
            // The server only needs to be discoverable. The client opens DeviceListActivity, whose
            // result carries the address to connect to.
            ensureDiscoverable();
            // クライアントの場合
        } else {
            Log.e(TAG, "リストの取得開始");
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, RQ_CONNECT_DEVICE);
        }
        Log.e(TAG, "--- ON START ---");
    }

    @Override
    public void onResume() {
        super.onResume();
        // mBt can still be null here if Bluetooth was just being enabled. The service is started
        // only from STATE_NONE, so returning from a dialog does not restart a listening or
        // connected service.
        if (mBt != null) {
            // 未接続状態(0)の場合のみ Bluetooth サービスを開始する
            if (mBt.getState() == BluetoothBase.STATE_NONE) {
                // Start the Bluetooth  services
                mBt.start();
            }
        }
        // Registered on every resume to match the unregister in onStop.
        mShakeListener.registerListener(mSensorManager, mOnShakeListener, true);

        // シェイクＳＥロード (ダイアログから戻った時は前のサウンドプールを解放する)
        if (shotSound != null) shotSound.release();
        if (rallySound != null) rallySound.release();
        // The pools are rebuilt because onStop releases them. Indices in shot[]: 0 is this side's
        // hit, 1 the opponent's hit, 2 a smash and 3 the whistle.
        shotSound = new SoundPool(5, AudioManager.STREAM_MUSIC, 0/*
                                                                  * SoundPool の第三引数（サンプリングレート:
																  * srcQuality） は， 0 を指定します．
																  * SoundPool オブジェクトを生成するときに， 0
																  * 以外の値をセットしても反映されない仕様
																  */);
        shot[0] = shotSound.load(this, R.raw.shotlight, 1/*
                                                          * SoundPool の第三引数（優先度: priority） は
														  * 1 でも 0 でもかまいません．
														  * 複数のサウンドデータを同時に再生しないアプリケーションの場合は，
														  * いずれでも問題なく動作します．
														  */);
        shot[1] = shotSound.load(this, R.raw.shotheavy, 1);
        shot[2] = shotSound.load(this, R.raw.smash, 1);
        shot[3] = shotSound.load(this, R.raw.whistle_l02, 1);
        shot[4] = shotSound.load(this, R.raw.kansei, 1);

        // bounds() picks rally[0..3] at random; rally[4] is the losing bounce used by sadBounds
        // and lose.
        rallySound = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        rally[0] = rallySound.load(this, R.raw.bound1, 1);
        rally[1] = rallySound.load(this, R.raw.bound2, 1);
        rally[2] = rallySound.load(this, R.raw.bound3, 1);
        rally[3] = rallySound.load(this, R.raw.bound4, 1);
        rally[4] = rallySound.load(this, R.raw.bounds, 1);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        // Stops shake detection before the sound pools it would play through are released.
        mShakeListener.unregisterListener(mSensorManager);
        shotSound.release();
        rallySound.release();
        // Closing both flags means a swing arriving during teardown cannot trigger shotHome.
        shotFlg = false;
        serveFlg = false;

        // mTimer is null until the first home bounce, hence the check; cancelling stops the daemon
        // thread's counting.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mBluetoothAdapter.isDiscovering();
        // Finishing on stop means onDestroy follows, which stops the Bluetooth service.
        finish();
        Log.e(TAG, "--- ON STOP ---");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mBt stays null if Bluetooth was never enabled.
        if (mBt != null) {
            mBt.stop();
        }
        Log.e(TAG, "--- ON DESTROY ---");
    }

    // 起動したアクティビティからの戻り
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (D)
            Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
            // The client comes back from the device list with an address. The spinner stays up
            // until mBtHandler sees STATE_CONNECTED and dismisses it.
            case RQ_CONNECT_DEVICE:
                // 端末リスト画面からの戻りの場合
                if (resultCode == Activity.RESULT_OK) {
                    String address = data.getExtras().getString(
                            DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    Log.e(TAG, "リストから選んだ address=" + address);
                    // 相手先デバイスの接続処理へデバイスアドレスを渡す
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    // mBt must already exist here, created in onStart or after RQ_ENABLE_BT.
                    mBt.connect(device);
                    //プログレスダイアログ生成(サーバー側)
                    mProgressDialog = new ProgressDialog(mContext);
                    mProgressDialog.setTitle("接続中（サーバー側）");
                    mProgressDialog.setMessage("しばらくお待ちください");
                    // スタイル・円スタイル(スピナー)に設定
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // プログレスダイアログ表示
                    mProgressDialog.show();
                }
                break;
            case RQ_DISCOVERABLE_BT:

                Log.d(TAG, "requestCode == REQUEST_DISCOVERABLE_BT");

                // For a discoverable request Android returns the granted duration as the result
                // code, so 300 matches the duration set in ensureDiscoverable. Any other code
                // means the request was refused, and the waiting spinner is removed.
                if (resultCode == 300) {
                    Log.d(TAG, "YES:" + resultCode);
                } else {
                    Log.d(TAG, "NO:" + resultCode);
                    Toast.makeText(this, "REQUEST_DISCOVERABLE_BT:NO", Toast.LENGTH_LONG).show();
                    if (mProgressDialog != null) {
                        Log.v(TAG, "Dialog消す！D");
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }
                break;
            case RQ_ENABLE_BT:
                // Bluetooth 機能の有効化の戻り
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth セットアップ
                    mBt = new BluetoothBase(this, mBtHandler);
                } else {
                    // cancel
                    Toast.makeText(this, "Bluetoothが有効ではありません", Toast.LENGTH_SHORT).show();
                }
                // Other request codes fall out of the switch without any action.
                break;

        }
    }

    // サーバーでダイアログ出してデバイスを送信可能or不可能にする
    private void ensureDiscoverable() {
        // Nothing is shown when the device is already connectable and discoverable, so no spinner
        // appears in that case.
        if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // 自分の端末はしばらく接続大丈夫モードにするボタン
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            // The spinner is shown alongside the system prompt. It is dismissed either on
            // connection or when the request is refused.
            startActivityForResult(discoverableIntent, RQ_DISCOVERABLE_BT);

            //プログレスダイアログ生成(クライアント側)
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle("通信中(クライアント側)");
            mProgressDialog.setMessage("しばらくお待ちください");
            // スタイル・円スタイル(スピナー)に設定
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // プログレスダイアログ表示
            mProgressDialog.show();
        }
    }

    /**
     * Bluetooth関連のメッセージを処理するハンドラ
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Handles the MESSAGE_* codes; onStart and onActivityResult construct BluetoothBase
            // with mBtHandler, not this handler.
            switch (msg.what) {
                case MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    String writeMessage = new String(writeBuf);
                    break;
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // 受信した文字列の取得
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    Log.d(TAG, "readMessage:" + readMessage);
                    // 受信メッセージの処理
                    receiveMessage(readMessage);
                    break;
                case MESSAGE_DEVICE_NAME:
                    // 接続したら接続フラグをtrue
                    globals.connect = true;
                    // After this the device name is saved and the timestamp is sent, which starts
                    // the serve handshake.
                    Log.d(TAG, "ConnectFlag:" + globals.connect);
                    // 接続したのでデバイス検索を停止する
                    mBluetoothAdapter.cancelDiscovery();
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    Toast.makeText(getApplicationContext(),
                            "Connected to aaa " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    // Vibrate for 100 milliseconds
                    vib.vibrate(shortVib);
                    //送信する時間を定義
                    currentTimeSend();
                    // This is the same handshake step that mBtHandler performs on STATE_CONNECTED.
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_STATE_CHANGE:
                    if (D)
                        Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    // Only connecting and not-connected states produce a toast here.
                    switch (msg.arg1) {
                        case BluetoothBase.STATE_CONNECTING:
                            Toast.makeText(MainTwoActivity.this, R.string.title_connecting,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case BluetoothBase.STATE_LISTEN:
                        case BluetoothBase.STATE_NONE:
                            Toast.makeText(MainTwoActivity.this, R.string.title_not_connected,
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
            }
        }
    };

    private final Runnable flgDelay = new Runnable() {

        @Override
        public void run() {
            // Opens a serve like shotPrepareDylay, but without the vibration cue.
            shotFlg = true;
            serveFlg = true;
        }
    };

    private final Handler mBtHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // BluetoothBase reports here: MSG_STATE_CHANGE carries the new state in arg1, and
            // MSG_READ carries the bytes in obj and their count in arg1.
            switch (msg.what) {
                case MSG_STATE_CHANGE:
                    switch (msg.arg1) {
                        case BluetoothBase.STATE_NONE:
                        case BluetoothBase.STATE_LISTEN:
                            Log.e(TAG, "未接続");
                            break;
                        case BluetoothBase.STATE_CONNECTING:
                            Log.e(TAG, "接続中");
                            break;
                        // Both server and client reach this branch. Each removes its spinner and
                        // sends "connect" with its own clock, and receiveMessage compares those
                        // times to pick the server.
                        case BluetoothBase.STATE_CONNECTED:
                            Log.e(TAG, "接続完了");
                            //プログレスダイアログ消す(サーバー)
                            if (mProgressDialog != null) {
                                Log.v(TAG, "Dialog消す！B");
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                            // x秒後に消えるトースト表示
                            Toast.makeText(getApplicationContext(), "接続しました", Toast.LENGTH_SHORT).show();
                            // Vibrate for 100 milliseconds
                            vib.vibrate(shortVib);
                            //送信する時間を定義
                            currentTimeSend();
                            // Connecting and unconnected states are only logged here.
                            break;
                    }
                    break;
                case MSG_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // Only the first arg1 bytes are valid; the text is passed straight to the
                    // rally logic.
                    String mes = new String(readBuf, 0, msg.arg1);
                    Log.i(TAG, "受信メッセージ！" + mes);
                    receiveMessage(mes);
                    break;
            }
        }
    };

    // 接続フラグを初期化して自身を見えるようにする
    private void init() {
        Log.d(TAG, "init()");
        // The only place globals is assigned.
        globals = (Globals) MainTwoActivity.this.getApplication();
        globals.connect = false;
        mOutStringBuffer = new StringBuffer("");
        // 自身を見えるようにするかのダイアログ
        ensureDiscoverable();
        Log.e(TAG, "--- INIT ---");
    }

    private void shotHome(int strong) {
        // The window is closed first, so further shakes are ignored until a bounce or serve
        // preparation reopens it.
        shotFlg = false;
        // Flight time depends on the swing: a "shot" is 600 ms and a "cut" 950 ms. The peer
        // mirrors the difference with its own 350 and 550 ms bounce delays.
        if (shotType.equals("shot")) {
            delayTimes = 600;
        } else if (shotType.equals("cut")) {
            delayTimes = 950;
        }

        // A serve bounces on this side first, after delayTimes minus 100: 500 ms for a shot, 850
        // for a cut. rallyBounds then sees boundHome with serveFlg set.
        if (serveFlg) {
            // スタート時、サーブ時
            shot();
            Log.d(TAG, "自分側打音");
            // バウンドを有効にする
            boundHome = true;
            // バウンド音後に打球フラグを立てる
            new Handler().postDelayed(rallyBounds, (delayTimes - 100));
            Log.d(TAG, "自分側バウンド音");
        } else if (standAlone) {
            // ゲートオーバーしていないとき
            if (mTimerCount <= WAIT_LIMIT) {
                // Only swings within WAIT_LIMIT seconds count. A later swing does nothing here,
                // and the timer ends the rally on its own.
                if (mTimer != null) {
                    mTimer.cancel();
                }
                // 強く振ってない場合、打球音を鳴らす
                if (strong <= 2) {
                    // Force values of 2 or less count as a normal hit; anything above is a smash.
                    shot();
                    Log.d(TAG, "自分側打音");
                    // 相手側バウンドフラグを有効
                    boundAway = true;
                    boundHome = false;
                    // 相手側バウンド音後に敵中フラグを立てる
                    new Handler().postDelayed(rallyBounds, delayTimes);
                } else {
                    // 強く振ったらスマッシュ
                    smashFlg = true;
                    smash();
                }
            }
        } else {
            // No limit check is needed here: once the timer passes WAIT_LIMIT it clears shotFlg,
            // so the listener stops calling this method.
            if (mTimer != null) {
                mTimer.cancel();
            }
            // 強く振ってない場合、打球音を鳴らす
            if (strong <= 2) {
                // Sending the swing type lets the receiver time its bounce, 350 ms for "shot" and
                // 550 ms for "cut".
                shot();
                Log.d(TAG, "自分側打音");
                // 相手にメッセージを送信
                sendBtMessage(shotType);
            } else {
                // 強く振ったらスマッシュ
                smash();
            }
        }
    }

    // 自分側のラケットを叩く
    private void shot() {
        // Plays the light hit from shot[0] at the stream volume read in onCreate.
        shotSound.play(shot[0], musicVol, musicVol, 0, 0, 1);
    }

    // 相手側のラケットを叩く
    private void shotAway() {
        // Plays the heavy hit from shot[1] for the opponent's return.
        shotSound.play(shot[1], musicVol, musicVol, 0, 0, 1);
        Log.d(TAG, "相手側打音");
        // ディレイをずらす
        ran = random.nextInt(10);
        if (ran > 8) {
            delayTimes = 800;
        } else {
            delayTimes = 800;
        }

        // バウンドを有効にする
        boundHome = true;
        // Setting boundAway false makes the next rallyBounds run take the home-bounce branch.
        boundAway = false;
        // The home bounce comes 800 ms after the return, and that is what opens this side's
        // hitting window.
        new Handler().postDelayed(rallyBounds, delayTimes);
        Log.d(TAG, "自分側バウンド音");
    }

    private void timerTask() {
        // 100ミリ秒ごとにスレッドが回る
        mTimer = new Timer(true);
        // Each window counts from zero, so a slow previous rally does not count against this one.
        mLapTime = 0F;
        // The first tick comes after 100 ms and then one every 100 ms, on the Timer's daemon
        // thread.
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // mTimerCountを制御する
                mLapTime += 0.1;

                // Adding 0.1 to a float drifts, so the sum is rounded to one decimal. For example,
                // 12 ticks give about 1.2, which rounds to 1.2 and is not over the 1.2 s limit.
                // The 13th tick gives 1.3, which ends the window.
                float outputValue = new BigDecimal(mLapTime).setScale(1,
                        BigDecimal.ROUND_HALF_UP).floatValue();
                Log.d(TAG, "秒数:" + outputValue);

                mTimerCount = outputValue;

                // 待ち時間がゲートオーバーしたら
                if (mTimerCount > WAIT_LIMIT) {
                    // Cancelling from inside the task stops later ticks, so the losing step runs
                    // once.
                    mTimer.cancel();
                    sadBounds();
                    if (standAlone) {
                        // new Handler() needs a thread with a Looper, which the Timer thread
                        // lacks, so the serve preparation is posted from the UI thread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                new Handler().postDelayed(shotPrepareDylay, shotPrepareDylayTimes);
                            }
                        });

                    } else {
                        // 相手が合わせてラケットを振ってないとき
                        String message = "lose";
                        // Telling the peer "lose" makes it whistle and prepare its own serve.
                        sendBtMessage(message);
                        shotFlg = false;
                    }
                }
            }
        }, 100, 100);

    }

    // ラリー音バウンド
    private void bounds() {
        // nextInt(4) gives 0 to 3, so rally[4], the losing bounce, is never chosen for a normal
        // bounce.
        ran = random.nextInt(4);
        rallySound.play(rally[ran], musicVol, musicVol, 0, 0, 1);
    }

    // 悲しみバウンド音
    private void sadBounds() {
        // Plays the losing bounce from rally[4].
        rallySound.play(rally[4], musicVol, musicVol, 0, 0, 1);
    }

    // スマッシュ
    private void smash() {
        // スマッシュＳＥを鳴らす
        shotSound.play(shot[2], musicVol, musicVol, 0, 0, 1);
        // ran runs from 0 to 9, so values 7, 8 and 9 mean the smash wins: 3 chances in 10.
        // Otherwise play goes on as a normal return.
        ran = random.nextInt(10);
        // スマッシュが決まったらサーブ準備に移る
        if (ran >= 7) {
            // After a winning smash the losing bounce sounds 200 ms later and this side's serve
            // opens 4000 ms later.
            new Handler().postDelayed(sadBoundsDelay, sadBoundsDelayTimes);
            new Handler().postDelayed(shotPrepareDylay, shotPrepareDylayTimes);
            // スタンドアローンじゃない場合、笛を吹く
            if (!standAlone) {
                // 笛音
                new Handler().postDelayed(whistleDelay, whistleDrlayTimes);
                // スマッシュしたことを相手に通知する
                String message = "smash";
                // The peer receiving "smash" runs lose after 400 ms.
                sendBtMessage(message);
            }
            // スマッシュが返されたら普通のラリーに戻る
        } else {
            if (standAlone) {
                // 相手側バウンドフラグを有効
                boundHome = false;
                boundAway = true;
                // バウンド音後に敵中フラグを立てる
                new Handler().postDelayed(rallyBounds, delayTimes);
            } else {
                // 通常のショットとして相手に通知する
                String message = "shot";
                // A returned smash is always sent as "shot", whatever shotType holds, so the peer
                // uses the 350 ms bounce delay.
                sendBtMessage(message);
            }
        }
    }

    // ホイッスル
    private void whistle() {
        // Plays the whistle from shot[3].
        shotSound.play(shot[3], musicVol, musicVol, 0, 0, 1);
    }

    // Bluetoothがらみのメッセージを送信
    public void sendBtMessage(String message) {
        try {
            // An empty message is not written but is still logged. Any exception from the write is
            // logged and swallowed, so callers carry on as if the message was sent.
            if (message.length() > 0) {
                // メッセージを送信
                mBt.write(message.getBytes());
            }
            Log.e(TAG, "送信メッセージ：" + message);
        } catch (Exception e) {
            Log.e(TAG, "通信失敗しました。e=" + e);

        }
    }

    // 送信時間の定義
    private void currentTimeSend() {
        // 現在の日時取得
        currentTime = System.currentTimeMillis();
        // メッセージの文字列の作成
        String message = "connect" + String.valueOf(currentTime);
        // Bluetooth送信
        sendBtMessage(message);
    }

    // 受信メッセージの処理
    // メッセージ種類によってUIと同期を取る
    public void receiveMessage(String message) {
        // Exact matches are tested before the contains check for "connect", so the rally keywords
        // are handled first.
        Log.d(TAG, "receiveMessage:" + message);

        if (message.equals("serveBoundAway")) {
            // サーバー側が受信した場合
            runOnUiThread(new Runnable() {

                // Runs on the UI thread so the Handler created below gets that thread's Looper.
                @Override
                public void run() {
                    // 打音を鳴らさず
                    // バウンドフラグを有効にする
                    boundHome = true;
                    // No hit sound here: the serve's bounce on this side plays 200 ms later, and
                    // rallyBounds then opens the hitting window if serveFlg is clear.
                    boundAway = false;
                    new Handler().postDelayed(rallyBounds, 200);
                }
            });
        } else if (message.equals("shot")) {
            // レシーブ側が受信した場合
            // ディレイをずらす
            runOnUiThread(new Runnable() {

                // The peer's hit has already sounded on its side, so only the bounce on this side
                // is played.
                @Override
                public void run() {
                    // 相手が打ったので、移動時間中にバウンド音を入れる

                    // バウンドフラグを有効にする
                    boundHome = true;
                    // A "shot" lands 350 ms after the message arrives.
                    boundAway = false;
                    new Handler().postDelayed(rallyBounds, 350);
                }
            });

        } else if (message.equals("cut")) {
            // レシーブ側が受信した場合
            // ディレイをずらす
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // 相手が打ったので、移動時間中にバウンド音を入れる

                    // バウンドフラグを有効にする
                    boundHome = true;
                    // A "cut" lands later, 550 ms after the message, to match the slower 950 ms
                    // flight on the hitting side.
                    boundAway = false;
                    new Handler().postDelayed(rallyBounds, 550);
                }
            });
        } else if (message.equals("smash")) {
            // 相手にスマッシュを決められた場合
            runOnUiThread(new Runnable() {

                // The point is lost 400 ms after the peer's smash is announced.
                @Override
                public void run() {
                    // 0.4秒後にlose処理
                    new Handler().postDelayed(lose, 400);
                }
            });
        } else if (message.contains("connect")) {
            // 1.サーバーとクライアントの判定
            // クライアントがサーバーから受け取ったメッセージにより判断する
            // メッセージから時刻の数字部分を取り出す
            String replace = message.replaceAll(".*connect(\\d*).*", "$1");
            // The regex keeps only the digits after "connect"; for example, "connect12345" becomes
            // "12345".
            Log.d(TAG, "replace:" + replace);
            // 文字列を数値に変換する
            long distinationTime = Long.valueOf(replace);
            // 自分の時間が相手の時間より早ければ先攻(サーブ)
            if (currentTime < distinationTime) {
                // The side whose sent time is earlier serves. If both times are equal, neither
                // side takes the serve.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(MainTwoActivity.this, "サーブ側です", Toast.LENGTH_SHORT).show();
                    }
                });
                // サーブをうつ権利を与えるフラグ
                serveFlg = true;
                // Both flags are set, so this side's first swing follows the serve branch of
                // shotHome.
                shotFlg = true;
            } else {
                // それ以外は後攻(レシーブ)
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The receiving side keeps both flags closed until a serve bounce or a
                        // shot message arrives.
                        Toast.makeText(MainTwoActivity.this, "レシーブ側です", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else if (message.equals("lose")) {
            // 相手の待ち時間が長くラケットを振ってないとき

            new Handler().postDelayed(whistleDelay, whistleDrlayTimes);
            // サーブ準備に移行
            new Handler().postDelayed(shotPrepareDylay, shotPrepareDylayTimes);

        }
    }

    public void invalidate() {
        // Posted through mHandler so mView is invalidated on the thread that created mHandler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mView.invalidate();
            }
        });
    }

    private void scanInsecureConnection() {
        // Opens the device list under REQUEST_CONNECT_DEVICE_INSECURE.
        Intent serverIntent = new Intent(getApplicationContext(), DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.option_menu, menu);
        // Returning true makes the menu show.
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // シングルプレイ中はメニューキーを無効にする
        if (event.getAction() == KeyEvent.ACTION_DOWN && standAlone) {
            // Returning true consumes a menu key press, but only while standAlone is set; all
            // other keys go on to the default handling.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MENU:
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for every item, so no menu choice is handled here.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Adds nothing to the default key handling.
        return super.onKeyDown(keyCode, event);
    }
}
