/*
 * Runs a table-tennis game played by shaking the phone, either alone against a simulated opponent
 * or against a second phone over Bluetooth. Shake events from ShakeListener arm or play a stroke
 * in shotHome. Delayed Runnables on main-thread Handlers then chain the bounce and return sounds,
 * passing state through the shared flags serveFlg, shotFlg, boundHome and boundAway and the delay
 * delayTimes. When the ball reaches the player, timerTask counts the reply window and ends the
 * point once WAIT_LIMIT is passed. In two-player play each stroke is sent as a short text message
 * through BluetoothService, and the peer's messages arrive through mHandler into receiveMessage,
 * which replays the ball on this side.
 */
package jp.co.selrifen.applab.pingpong;

import android.app.Activity;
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
import android.view.MenuInflater;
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

/**
 * シェイクで球を打つピンポンゲーム(ひとりでプレイ or BTで対戦プレイ)
 */
public class MainActivity extends Activity {

	/**
	 * Discoverable time in seconds passed with the discoverable request; when the user accepts,
	 * the request's result code equals this value, which onActivityResult checks.
	 */
	private static final int DURATION = 60*2;

	private ShakeListener mShakeListener;
	private SensorManager mSensorManager;
	private Timer mTimer;

	private SoundPool shotSound;
	private SoundPool rallySound;

	//サウンドIDをセットする配列
	private int[] shot = new int[5];
	/**
	 * shot holds the own stroke (0), opponent stroke (1), smash (2) and whistle (3); rally holds
	 * four bounce sounds picked at random (0–3) and, at 4, the dead-ball sound.
	 */
	private int[] rally = new int[5];

	private View mView;
	private Vibrator vib;

	/**
	 * Music stream volume read once in onCreate and passed as both channel volumes to every
	 * SoundPool play call.
	 */
	private int musicVol;
	private float mLapTime;
	private String shotType;
	/**
	 * Seconds elapsed in the current reply window, rounded to one decimal by timerTask and
	 * compared with WAIT_LIMIT in shotHome.
	 */
	private float mTimerCount;

	private int ran;

	/**
	 * Shared flight time in ms: set by shotHome (600 for a shot, 950 for a cut) and by shotAway
	 * (800), and shortened by 100 in rallyBounds before the simulated return.
	 */
	private long delayTimes;
	long currentTime;

	private Random random;
	Globals globals;

	/**
	 * serveFlg marks that the next stroke is a serve, shotFlg that a shake may hit now, and
	 * boundHome and boundAway tell rallyBounds on which side the ball has just bounced.
	 */
	boolean serveFlg = false;
	boolean boundHome = false;
	boolean boundAway = false;
	boolean shotFlg = false;
	boolean smashFlg = false;
	boolean rallyFlg = false;
	/**
	 * True in single-player; onPause then finishes the activity and dispatchKeyEvent swallows the
	 * menu key.
	 */
	private boolean standAlone = true;
	private boolean singlePlayerFlag;
	private boolean server;


	//ミリ秒設定
	private long whistleDrlayTimes = 300;
	private long sadBoundsDelayTimes = 200;
	/**
	 * Wait in ms before a serve is armed, both at game start in single-player and after a point
	 * ends.
	 */
	private long shotPrepareDylayTimes = 4000;

	//バイブ設定
	private long shortVib = 100;
	private long longVib = 500;

	//時間設定
	private float WAIT_LIMIT = 0.85f;

	//デバッグタグ
	public static final String LOG_TAG = MainActivity.class.getSimpleName();

	//Activityからのrequest定数
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	private static final int REQUEST_ENABLE_BT = 3;
	private static final int REQUEST_DISCOVERABLE = 4;
	public static final String TAG = "myTag.okdjpn";
	private static final boolean D = true;



	// メッセージタイプ定数
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// メッセージキー
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// デバイス名
	private String mConnectedDeviceName = null;
	// ローカルBluetoothアダプター
	private BluetoothAdapter mBluetoothAdapter = null;
	// コネクションのためのService
	private BluetoothService mBluetoothService = null;
	// 文字列バッファ
	private StringBuffer mOutStringBuffer;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.main);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
	   //ローカルBluetoothアダプタ取得処理
	    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    // With no adapter the activity ends before any sensor, sound or game state is set up.
	    if (mBluetoothAdapter == null) {
	    	Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
	    	finish();
	        return;
	    }else{
	    	mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	    	mShakeListener = new ShakeListener();
	    	random = new Random();
	    	ImageView racketImg = (ImageView)findViewById(R.id.racketImage);

	    	// Read only here, so later volume changes do not reach the sound calls.
	    	musicVol = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);

	    	// Launch extras choose the racket grip (SHAKE_HAND), the mode (SINGLE_PLAYER) and the
	    	// colour (SERVER_FLAG: red when true, blue otherwise).
	    	Bundle extra = getIntent().getExtras();
	    	boolean shakeHands =extra.getBoolean("SHAKE_HAND");
	    	singlePlayerFlag =extra.getBoolean("SINGLE_PLAYER");
	    	server =extra.getBoolean("SERVER_FLAG");
	    	if(!singlePlayerFlag){
	    		if(standAlone){
	    			standAlone = false;
	    		}
	    		// Two-player play allows 1.2 s to reply instead of 0.85 s; with timerTask's 0.1 s
	    		// ticks, the point is lost on the 1.3 s tick.
	    		WAIT_LIMIT = 1.2f;
	    		if(server){
	    			if(!shakeHands){
	    				racketImg.setImageResource(R.drawable.racket_pencil_red);
	    			}else{
	    				racketImg.setImageResource(R.drawable.racket_shakehands_red);
	    			}
	    		}else{
	    			if(!shakeHands){
	    				racketImg.setImageResource(R.drawable.racket_pencil_blue);
	    			}else{
	    				racketImg.setImageResource(R.drawable.racket_shakehands_blue);
	    			}
	    		}
	    	}else{
	    		if(!standAlone){
	    			standAlone = true;
	    		}
	    		// Single-player arms the first serve after 4 s, with a short vibration.
	    		new Handler().postDelayed(shotPrepareDylay, shotPrepareDylayTimes);
	    		if(server && shakeHands){
	    			racketImg.setImageResource(R.drawable.racket_shakehands_red);
	    		}else if(server && !shakeHands){
	    			racketImg.setImageResource(R.drawable.racket_pencil_red);
	    		}else if(!server && shakeHands){
	    			racketImg.setImageResource(R.drawable.racket_shakehands_blue);
	    		}else if(!server && !shakeHands){
	    			racketImg.setImageResource(R.drawable.racket_pencil_blue);
	    		}
	    	}




	    	Log.e(TAG, "--- ON CREATE ---");
	    }
	}

	@Override
	public void onStart() {
	    super.onStart();

	    // Bluetooth setup is skipped in single-player. In two-player, init runs here only when
	    // Bluetooth is already on and no service exists yet; otherwise it runs after the enable
	    // request returns OK.
	    if(!singlePlayerFlag){
	    	 //Bluetoothアダプタの有効化処理
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
				// 事項でセットアップ
			} else if (mBluetoothService == null) {
				init();
			}
	    }
	    Log.e(TAG, "--- ON START ---");
	}

	@Override
	public void onPause(){
		super.onPause();
		if(D)Log.d(TAG,"onPause");
		// Pausing ends a single-player game: sounds are released and the activity finishes. In
		// two-player play the activity stays, as its Bluetooth requests pause it and return results.
		mShakeListener.unregisterListener(mSensorManager);
		shotSound.release();
		rallySound.release();
		// Flags are cleared so a shake after resuming cannot hit before a new serve or bounce arms
		// it.
		shotFlg = false;
		serveFlg = false;
		if(mTimer != null) mTimer.cancel();
		mBluetoothAdapter.isDiscovering();
		if(standAlone) finish();
		Log.e(TAG, "--- ON PAUSE ---");
	}

	@Override
	  public void onDestroy() {
	    super.onDestroy();
	    // 紐づついたスレッドを停止する
	    if (mBluetoothService != null) mBluetoothService.stop();
	    Log.e(TAG, "--- ON DESTROY ---");
	  }

	/**
	 * Called only after Bluetooth is enabled; creates the service, resets the shared connect flag
	 * and asks for discoverability, whose result (or, if already discoverable, ensureDiscoverable)
	 * starts listening.
	 */
	private void init() {
	    if(D)Log.d(TAG, "init()");
	    // globals is assigned only here, so the MESSAGE_DEVICE_NAME handling relies on init having
	    // run.
	    globals = (Globals)this.getApplication();
	    globals.connect = false;
	    // The service reports back through mHandler; the null check in onStart keeps this to a
	    // single creation.
	    mBluetoothService = new BluetoothService(this, mHandler);
	    mOutStringBuffer = new StringBuffer("");
	    ensureDiscoverable();
	    Log.e(TAG, "--- INIT ---");
	}

	/**
	 * Records the stroke kind from the shake message and hits only while shotFlg is set; any other
	 * message leaves shotType as it was.
	 */
	private ShakeListener.OnShakeListener mOnShakeListener = new ShakeListener.OnShakeListener(){
		@Override
		public void onShaked(int force, int bodyLevel, String message) {
			Log.d(TAG,"OnShaked");
			Log.d(TAG,"Message:"+message);
			if(message.equals("shot")){
				shotType = message;
			}else if(message.equals("cut")){
				shotType = message;
			}
			if(shotFlg){
				shotHome(bodyLevel);
			}
		}

	};

	private void shotHome(int bodyLevel){
		// Cleared first so one swing hits only once; rallyBounds or shotPrepareDylay set it again.
		shotFlg = false;
		if(shotType.equals("shot")){
			delayTimes = 600;
		}else if(shotType.equals("cut")){
			delayTimes = 950;
		}
		// A serve bounces on this side first: rallyBounds runs after delayTimes-100, e.g. 500 ms
		// for a shot or 850 ms for a cut.
		if(serveFlg){
			shot();
			Log.d(TAG,"自分側打音");
			boundHome = true;
			new Handler().postDelayed(rallyBounds, delayTimes-100);
			Log.d(TAG,"自分側バウンド音");
		}else if(standAlone){
			// The single-player timer never clears shotFlg, so a late swing is refused here:
			// counts up to 0.8 pass, while 0.9 exceeds 0.85.
			if(mTimerCount <= WAIT_LIMIT){
				if(mTimer != null) mTimer.cancel();
				// A bodyLevel up to 2 is a normal stroke that bounces on the opponent's side after
				// delayTimes; higher values smash.
				if(bodyLevel <= 2){
					shot();
					Log.d(TAG,"自分側打音");
					boundAway = true;
					boundHome = false;
					new Handler().postDelayed(rallyBounds, delayTimes);
				}else{
					smashFlg = true;
					smash();
				}
			}

		}else{
			// In two-player the timer clears shotFlg on timeout, so any swing reaching here is in
			// time; the peer replays the bounce from the stroke name sent.
			if(mTimer != null) mTimer.cancel();
			if(bodyLevel <= 2){
				shot();

				Log.d(TAG,"自分側打音");
				sendMessage(shotType);

			}else{
				smash();
			}
		}


	}


	private void shot(){
		shotSound.play(shot[0], musicVol, musicVol, 0, 0, 1.0f);
	}

	private final Runnable shotAwayDelay = new Runnable(){
		@Override
		public void run() {
			shotAway();
		}
	};

	/**
	 * Simulated opponent's return: after its stroke sound, the ball bounces on this side 800 ms
	 * later, where rallyBounds opens the reply window.
	 */
	private void shotAway(){
		shotSound.play(shot[1], musicVol, musicVol, 0, 0, 1.0f);
		Log.d(TAG,"相手側打音");
		ran = random.nextInt(10);
		if(ran>8){
			delayTimes = 800;
		}else{
			delayTimes = 800;
		}
		boundHome = true;
		boundAway = false;
		new Handler().postDelayed(rallyBounds, delayTimes);
		Log.d(TAG,"自分側バウンド音");
	}

	/**
	 * Each run plays one bounce and picks the next step from boundHome, boundAway and serveFlg.
	 */
	private final Runnable rallyBounds = new Runnable(){
		@Override
		public void run() {
			bounds();
			if(boundHome){
				if(serveFlg){
					boundHome = false;
					boundAway = true;
					serveFlg = false;
					// In single-player the opponent-side bounce follows after another
					// delayTimes-100; in two-player the peer bounces the ball on its own side
					// after receiving serveBoundAway.
					if(standAlone){
						new Handler().postDelayed(rallyBounds, delayTimes -100);
						Log.d(TAG,"相手側バウンド音");
					}else{
						String message = "serveBoundAway";
						sendMessage(message);
					}
				}else{
					// The ball is on this side after a return, so swings are accepted and the
					// reply window starts.
					shotFlg = true;
					Log.d(TAG,"shotFlg:"+shotFlg);
					timerTask();
				}
			}else if(boundAway){
				Log.d(TAG,"BoundAway");
				// Shortens the wait before the simulated return, e.g. a shot's 600 ms becomes 500
				// ms; shotAway then resets delayTimes to 800.
				delayTimes -= 100;
				new Handler().postDelayed(shotAwayDelay, delayTimes);
			}
		}
	};

	private final Runnable flgDelay = new Runnable(){
		@Override
		public void run() {
			shotFlg = true;
			serveFlg =true;
		}
	};

	/**
	 * Counts up in 0.1 s steps on a daemon timer; past WAIT_LIMIT the point is lost. Runs off the
	 * UI thread, hence runOnUiThread for the Handler and for sendMessage's toast.
	 */
	private void timerTask(){
		// A new daemon Timer is created for each reply window; shotHome, onPause or its own
		// timeout cancels it.
		mTimer = new Timer(true);
		mLapTime = 0.0f;
		mTimerCount = 0.0f;
		mTimer.schedule(
				new TimerTask(){
					@Override
					public void run() {
						// Float sums of 0.1 are inexact, so the value is rounded to one decimal
						// before comparing; the ninth tick yields 0.9.
						mLapTime += 0.1;
						float outputValue
						 = new BigDecimal(mLapTime).setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();
						Log.d(TAG,"秒数:"+outputValue);
						mTimerCount = outputValue;
						if(mTimerCount > WAIT_LIMIT){
							mTimer.cancel();
							sadBounds();
							// In single-player this player serves next after 4 s; in two-player
							// the peer is told it won, and it serves after its whistle.
							if(standAlone){
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										new Handler().postDelayed(shotPrepareDylay, shotPrepareDylayTimes);
									}
								});
							}else{
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										String message = "lose";
										sendMessage(message);
									}
								});
								// Cleared so a late swing cannot reach shotHome's two-player
								// branch.
								shotFlg = false;
							}
						}
					}
				},
				100,
				100);
	}

	/**
	 * Picks one of the four bounce sounds (indices 0–3) at random.
	 */
	private void bounds(){
		ran = random.nextInt(4);
		rallySound.play(rally[ran], musicVol, musicVol, 0, 0, 1.0f);
	}

	private void sadBounds(){
		rallySound.play(rally[4], musicVol, musicVol, 0, 0, 1.0f);
	}

	/**
	 * Arms a serve: both flags are set so the next shake takes shotHome's serve branch, and the
	 * vibration cues the player.
	 */
	private final Runnable shotPrepareDylay = new Runnable(){
		@Override
		public void run() {
			shotFlg = true;
			serveFlg = true;
			vib.vibrate(shortVib);
		}
	};

	/**
	 * Random values 7–9 (3 in 10) make the smash a winner: the dead-ball sound plays after 200 ms
	 * and this player serves again after 4 s, and in two-player a whistle plays after 300 ms and
	 * the peer is told it lost. Any other value returns the ball as a normal stroke.
	 */
	private void smash(){
		shotSound.play(shot[2], musicVol, musicVol, 0, 0, 1.0f);
		ran = random.nextInt(10);
		if(ran >= 7){
			new Handler().postDelayed(sadBoundsDelay, sadBoundsDelayTimes);
			new Handler().postDelayed(shotPrepareDylay, shotPrepareDylayTimes);
			if(!standAlone){
				new Handler().postDelayed(whistleDelay, whistleDrlayTimes);
				String message = "smash";
				sendMessage(message);

			}
		}else if(standAlone){
			boundHome = false;
			boundAway =true;
			new Handler().postDelayed(rallyBounds, delayTimes);
		}else{
			String message = "shot";
			sendMessage(message);
		}
	}

	private final Runnable sadBoundsDelay = new Runnable(){
		@Override
		public void run() {
			sadBounds();

		}
	};

	private final Runnable whistleDelay = new Runnable(){
		@Override
		public void run() {
			whistle();

		}
	};

	private void whistle(){
		shotSound.play(shot[3], musicVol, musicVol, 0, 0, 1.0f);
	}


	/**
	 * メッセージをデバイスに送信
	 * @param message String
	 */
	private void sendMessage(String message){

		// 3: 接続済み状態
		if(mBluetoothService.getState() != BluetoothService.STATE_CONNECTED){
			Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
			return;
		}
		// Empty messages are not written; others are sent as bytes in the platform default
		// charset.
		if(message.length() > 0){
			byte[] send = message.getBytes();
			mBluetoothService.write(send);

			mOutStringBuffer.setLength(0);

		}
	}

	/**
	 * Sends this device's clock as connect<millis> and keeps the same value in currentTime, which
	 * receiveMessage compares with the peer's.
	 */
	private void currentTimeSend(){
		currentTime = System.currentTimeMillis();
		String  message= "connect"+String.valueOf(currentTime);
		sendMessage(message);
	}

	/**
	 * Matches the peer's messages exactly, except connect, which is matched as a substring. Each
	 * delay is the time until the ball bounces on this side: 200 ms after a serve bounce, 350 ms
	 * after a shot and 550 ms after a cut.
	 */
	public void receiveMessage(String message){
		Log.d(TAG,"receiveMessage:"+message);
		if(message.equals("serveBoundAway")){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					boundHome = true;
					boundAway = false;

					new Handler().postDelayed(rallyBounds, 200);
				}
			});

		}else if(message.equals("shot")){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					boundHome = true;
					boundAway = false;
					new Handler().postDelayed(rallyBounds, 350);
				}
			});

		}else if(message.equals("cut")){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					boundHome = true;
					boundAway = false;
					new Handler().postDelayed(rallyBounds, 550);
				}
			});

		}else if(message.equals("smash")){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// The peer's smash won the point, so this side's point-lost effects run after
					// 400 ms.
					new Handler().postDelayed(lose, 400);
				}
			});

		}else if(message.contains("connect")){
			// The peer sends "connect" followed by its clock in milliseconds; the device whose own
			// timestamp is smaller serves. Only the digits after "connect" are read, so a message
			// read in the same chunk does not make Long.valueOf throw.
			String sourceTime =	message.replaceAll(".*connect(\\d*).*", "$1");
			Log.d(TAG,"replace:"+sourceTime);
			long distinationTime = Long.valueOf(sourceTime);
			// Example: an own value of 1000 and a peer value of 1500 make this side the server;
			// equal values make both sides receivers.
			if(currentTime < distinationTime){
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(MainActivity.this, "サーブ側です", Toast.LENGTH_SHORT).show();
					}
				});
				serveFlg = true;
				shotFlg =true;
			}else{
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(MainActivity.this, "レシーブ側です", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}else if(message.equals("lose")){
			// The peer timed out, so this side won: a whistle plays after 300 ms, then this side
			// serves after 4 s.
			new Handler().postDelayed(whistleDelay, whistleDrlayTimes);
			new Handler().postDelayed(shotPrepareDylay, shotPrepareDylayTimes);
		}
	}

	/**
	 * Point-lost effects: a long vibration and the dead-ball sound, and shotFlg is cleared so
	 * swings are ignored until rallyBounds or shotPrepareDylay sets it again.
	 */
	private final Runnable lose = new Runnable(){
		@Override
		public void run() {
			ran = random.nextInt(4);
			vib.vibrate(longVib);
			rallySound.play(rally[4], musicVol, musicVol, 0, 0, 1.0f);
			shotFlg = false;

		}
	};

	  /**
	   * Created on the main thread, so BluetoothService's messages, and the receiveMessage calls
	   * they trigger, run on the UI thread.
	   */
	  private final Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	      switch (msg.what) {
	      case MESSAGE_STATE_CHANGE:
	        if (D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
	        // 0: 未接続, 1: 待ち受け中, 2: 接続中
	        switch (msg.arg1) {
	        case BluetoothService.STATE_CONNECTING:
	          Toast.makeText(MainActivity.this, R.string.title_connecting, Toast.LENGTH_SHORT).show();
	          break;
	        case BluetoothService.STATE_LISTEN:
	        case BluetoothService.STATE_NONE:
	          Toast.makeText(MainActivity.this, R.string.title_not_connected,Toast.LENGTH_SHORT).show();
	          break;
	        }
	        break;
	      case MESSAGE_WRITE:
	        byte[] writeBuf = (byte[]) msg.obj;
	        // 送信されたバイトから作られた文字列を構築する
	        String writeMessage = new String(writeBuf);
	        break;
	      case MESSAGE_READ:
	        byte[] readBuf = (byte[]) msg.obj;
	        // msg.arg1 = bytes バイトの有効な数のreadBufからバイト
	        String readMessage = new String(readBuf, 0, msg.arg1);
	        Log.d(TAG,"readMessage:"+readMessage);
	        receiveMessage(readMessage);
	        break;
	      case MESSAGE_DEVICE_NAME:

	    	  // 接続済みのデバイス名を保存
	        globals.connect =true;
	        Log.d(TAG,"ConnectFlag:"+globals.connect);
	        // Discovery stops once connected, and each side then sends its clock so the two sides
	        // can agree on the server.
	        mBluetoothAdapter.cancelDiscovery();
	        mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
	        Toast.makeText(getApplicationContext(), "Connected to aaa "
	          + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
	        vib.vibrate(shortVib);
			  currentTimeSend();

	        break;

	      case MESSAGE_TOAST:
	        Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
	          Toast.LENGTH_SHORT).show();
	        break;
	      }
	    }
	  };

	@Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (D) Log.d(TAG, "onActivityResult " + resultCode);
	    switch (requestCode) {
	    case REQUEST_CONNECT_DEVICE_SECURE:
	      // DeviceListActivityから戻った時
	      if (resultCode == Activity.RESULT_OK) { connectDevice(data, true); }
	      break;
	    case REQUEST_CONNECT_DEVICE_INSECURE:
	      // DeviceListActivityから戻った時
	      if (resultCode == Activity.RESULT_OK) connectDevice(data, false);
	      break;
	    case REQUEST_ENABLE_BT:
	      // 「bluetooth」を使う設定をした時
	      if (resultCode == Activity.RESULT_OK) {
	        // Bluetooth is now on, so the service is set up and discoverability requested.
	        init();
	      }else{
	        if(D)Log.d(TAG,"BT not enabled");
	        // Two-player play cannot run without Bluetooth, so the activity ends.
	        Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
	        finish();
	      }
	      break;
	    case REQUEST_DISCOVERABLE:
	    	if(D)Log.d(TAG,"REQUEST_DISCOVERABLE");
	        if(D)Log.d(TAG,"resultCode:"+resultCode);
	    	// An accepted discoverable request returns the duration (120) as its result code
	    	// rather than RESULT_OK; this device then listens and also opens the device list to
	    	// connect out.
	    	if(resultCode == DURATION){
	    		if(D)Log.d(TAG,"BT_DISCOVERABLE");
	    		mBluetoothService.start();
	    		scanInsecureConnection();
	    	}else{
	    		if(D)Log.d(TAG,"BT公開失敗");
	    		Toast.makeText(this, R.string.bt_not_discoverable, Toast.LENGTH_SHORT).show();
	    	}
	    	break;



	    }
	  }

	  /**
	   * ThreadのBluetoothService.javaへ接続処理を呼び出し
	   * @param data
	   * @param secure
	   */
	  private void connectDevice(Intent data, boolean secure) {
	    // デバイスのMACアドレスを取得する
	    String address = data.getExtras()
	        .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
	    // Bluetoothデバイスオブジェクトを取得する
	    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
	    // デバイスへの接続を試みる
	    mBluetoothService.connect(device, secure);
	  }

	  /**
	   * 再描画処理
	   */
	public void invalidate() {
		// Posting through mHandler runs the redraw on the UI thread, whichever thread calls this.
		this.mHandler.post(
			new Runnable() {
				@Override
				public void run() {
					//メインviewに対して再描画
					mView.invalidate();
				}
			}
		);
	}

	@Override
	public void onResume(){
		super.onResume();
		// The listener and both SoundPools are set up here and released in onPause, so they exist
		// only while the activity is resumed.
		mShakeListener.registerListener(mSensorManager,mOnShakeListener,true);

		// Up to five streams play at once; the IDs returned by load are kept in shot and rally at
		// fixed indices.
		shotSound=new SoundPool(5,AudioManager.STREAM_MUSIC,0);
		//サウンドを読み込む
		shot[0]=shotSound.load(this,R.raw.shotlight,1);
		shot[1]=shotSound.load(this,R.raw.shotheavy,1);
		shot[2]=shotSound.load(this,R.raw.smash,1);
		shot[3]=shotSound.load(this,R.raw.whistle_l02,1);
		shot[4]=shotSound.load(this,R.raw.kansei,1);

		rallySound=new SoundPool(5,AudioManager.STREAM_MUSIC,0);
		//サウンドを読み込む
		rally[0]=rallySound.load(this,R.raw.bound1,1);
		rally[1]=rallySound.load(this,R.raw.bound2,1);
		rally[2]=rallySound.load(this,R.raw.bound3,1);
		rally[3]=rallySound.load(this,R.raw.bound4,1);
		rally[4]=rallySound.load(this,R.raw.bounds,1);


	}

	/**
	 * Asks for discoverability for DURATION seconds, and listening starts in onActivityResult once
	 * it is granted.
	 */
	private void ensureDiscoverable() {
	    if(D) Log.d(TAG, "ensure discoverable");
	    if (mBluetoothAdapter.getScanMode() !=BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
	      Intent discoverableIntent = new Intent(
	          BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
	      discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DURATION);
	      startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE);
	    }else{
	      // 既に検出可能: 結果は来ないので、ここで待ち受けと接続先の選択を始める
	      mBluetoothService.start();
	      scanInsecureConnection();
	    }
	  }

	  private void scanInsecureConnection(){
		  // デバイスの選択
	      Intent serverIntent = new Intent(getApplicationContext(), DeviceListActivity.class);
	      startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
	  }

	/** オプションメニューアイテムの生成を行う */
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.option_menu, menu);
	    return true;
	  }

	  @Override
	  public boolean dispatchKeyEvent(KeyEvent event) {
	      int action = event.getAction();
	      int keyCode = event.getKeyCode();
	      // In single-player, the menu key press is consumed so the Bluetooth menu cannot open.
	      if(action == KeyEvent.ACTION_DOWN && standAlone){
	      switch (keyCode) {
	      case KeyEvent.KEYCODE_MENU:
	          return true;
	      }
	      }
	      return super.dispatchKeyEvent(event);
	  }

	  /** オプションメニューアイテムが選択された時の処理を行う */
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    boolean retValue = true;
	    Intent serverIntent = null;
	    switch (item.getItemId()) {
	    case R.id.insecure_connect_scan:

	      // デバイス選択アクティビティの開始
	      serverIntent = new Intent(this, DeviceListActivity.class);
	      // The chosen device comes back to onActivityResult as an insecure connect, and the
	      // accept thread is stopped so this side connects out instead of waiting.
	      startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
	      //リスナーて停止
	      mBluetoothService.stopAcceptThread();
	      break;

	    case R.id.discoverable:
	      // このデバイスを検出可能にする
	      ensureDiscoverable();

	      break;
	    default:
	        retValue = false;
	    }
	    return retValue;
	  }

	  @Override
		public boolean onKeyDown(int keyCode, KeyEvent event){
		  return super.onKeyDown(keyCode, event);
	  }

}
