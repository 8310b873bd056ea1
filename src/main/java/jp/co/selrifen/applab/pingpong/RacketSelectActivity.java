/*
 * Lets the player pick a grip and a side, then starts the game screen. Each of the four buttons
 * fixes one pair of shakeHands and server values. nextActivity forwards both, together with the
 * SINGLE_PLAYER extra received from the menu, choosing MainActivity for one player and
 * MainTwoActivity for two. Bluetooth state is sampled in onCreate so that onDestroy turns the
 * adapter off only if it was off when the screen opened.
 */
package jp.co.selrifen.applab.pingpong;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

/**
 * 打球姿勢とコントロール選択画面
 *
 */
public class RacketSelectActivity extends Activity{

	private Button pencilRed;   ///<ペンローボタン(サーバー)
    private Button pencilBlue;  ///<ペンローボタン(クライアント)
    private Button shakeRed;    ///<シェイクハンドボタン(サーバー)
    private Button shakeBlue;   ///<シェイクハンドボタン(クライアント)

	/**
	 * Together with server, this holds the last button pressed; every click writes both flags, so
	 * an earlier choice never carries into the next launch.
	 */
	private boolean shakeHands;  ///<シェイクハンドフラグ
    private boolean server;      ///<サーバーフラグ
    private boolean bluetoothWasOn; ///<画面生成時にBluetoothが有効だったか

    
    /** 
     * 画面生成
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth, and it is counted as off.
        bluetoothWasOn = adapter != null && adapter.isEnabled();

        pencilRed = (Button) this.findViewById(R.id.pencil1p);		
        pencilBlue = (Button) this.findViewById(R.id.pencil2p);		
        shakeRed = (Button) this.findViewById(R.id.shake1p);		
        shakeBlue = (Button) this.findViewById(R.id.shake2p);		
		
        /**
         * server control pingpong
         */
        pencilRed.setOnClickListener(new OnClickListener(){
                public void onClick(View v) {
                    // Red pencil button: shakeHands false, server true; the guards only avoid
                    // redundant writes.
                    if(shakeHands) shakeHands=false;
                    if(!server) server=true;
                    nextActivity();
                }
            });
		
        /**
         * client control pingpong
         */
        pencilBlue.setOnClickListener(new OnClickListener(){
                // Blue pencil button: both flags false.
                public void onClick(View v) {
                    if(shakeHands) shakeHands=false;
                    if(server) server=false;
                    nextActivity();
                }
            });

        /**
         * server shake hands pingpong
         */
        shakeRed.setOnClickListener(new OnClickListener(){
                public void onClick(View v) {
                    // Red shake-hands button: both flags true.
                    if(!shakeHands) shakeHands=true;
                    if(!server) server=true;
                    nextActivity();
                }
            });
		
        /**
         * client shake hands pingpong
         */
        shakeBlue.setOnClickListener(new OnClickListener(){
                public void onClick(View v) {
                    // Blue shake-hands button: shakeHands true, server false.
                    if(!shakeHands) shakeHands=true;
                    if(server) server=false;
                    nextActivity();
                }
            });
        
    }
	
    /** 
     * メイン画面への遷移
     */
	private void nextActivity(){
		// getExtras returns null when the screen was started without extras, so this relies on
		// MenuActivity always putting SINGLE_PLAYER; a missing key reads as false and selects the
		// two-player screen.
		boolean singlePlayer=getIntent().getExtras().getBoolean("SINGLE_PLAYER");
		if(singlePlayer){
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			// Both branches put the same three extras; only the target activity differs.
			intent.putExtra("SHAKE_HAND", shakeHands);// shakehands or sicontroller
			intent.putExtra("SINGLE_PLAYER", singlePlayer);// 1P or 2P
			intent.putExtra("SERVER_FLAG", server);// server or client
			startActivity(intent);
		}else{
			Intent intent = new Intent(getApplicationContext(), MainTwoActivity.class);
			intent.putExtra("SHAKE_HAND", shakeHands);// shakehands or sicontroller
			intent.putExtra("SINGLE_PLAYER", singlePlayer);// 1P or 2P
			intent.putExtra("SERVER_FLAG", server);// server or client
			startActivity(intent);
		}

    }
	
    /** 
     * 一時停止
     */
    @Override
    protected void onPause() {
    	super.onPause();
        System.gc();
    }
	    
    /**
     * On destroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Get local Bluetooth adapter
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // Devices without Bluetooth have no adapter; Bluetooth that the user had on stays on
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && !bluetoothWasOn){
        	// Example: adapter off at onCreate but on now gives bluetoothWasOn false, so it is
        	// disabled; an adapter already on at onCreate is left on.
        	mBluetoothAdapter.disable();
        }
        
    }

}
