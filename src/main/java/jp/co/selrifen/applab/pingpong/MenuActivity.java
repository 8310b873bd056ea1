/*
 * Shows the title menu and routes the player onward. The 1P and 2P buttons set singlePlayerFlag,
 * then open RacketSelectActivity with that flag as the SINGLE_PLAYER extra. The login button opens
 * BenefitLoginActivity. onPause drops the button references and requests garbage collection.
 */
package jp.co.selrifen.applab.pingpong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

/**
 * メニュー画面
 *
 */
public class MenuActivity extends Activity{

    Button onePlayBtn;  ///<1人で遊ぶボタン
    Button twoPlayBtn;  ///<2人で遊ぶボタン
    /**
     * Starts true, and each player-count click overwrites it before nextActivity reads it, so it
     * reflects the button pressed last.
     */
    private boolean singlePlayerFlag=true;  ///<シングルプレイフラグ
	
    /** 
     * 画面生成
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must run before setContentView, because window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.menu);

        onePlayBtn = (Button) this.findViewById(R.id.onePlayBtn);
        twoPlayBtn = (Button) this.findViewById(R.id.twoPlayBtn);
        Button btn = (Button) this.findViewById(R.id.top_btn_login);
        
        // ログインボタン
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick (View v) {
                loginActivity();
            }
        });
        
        //1P
        onePlayBtn.setOnClickListener(new OnClickListener(){
        	public void onClick(View v) {
        		// The guard only skips a redundant write; the flag ends up true either way, and
        		// likewise false in the 2P handler.
        		if(!singlePlayerFlag){
        			singlePlayerFlag=true;
        		}
        		nextActivity();
        	}
        });
        
        //2P
        twoPlayBtn.setOnClickListener(new OnClickListener(){
        	public void onClick(View v) {
        		if(singlePlayerFlag){
        			singlePlayerFlag=false;
        		}
        		nextActivity();
        	}
        });
    }
    

    /** 
     * 打球姿勢選択画面への遷移
     */
    private void nextActivity(){
		Intent intent = new Intent(getApplicationContext(), RacketSelectActivity.class);
		// RacketSelectActivity reads this key back with getBoolean, so the key string must match
		// there.
		intent.putExtra("SINGLE_PLAYER", singlePlayerFlag);// 1P or 2P
		startActivity(intent);
	}
    
    /** 
     * ログイン画面への遷移
     */
    private void loginActivity(){
        Intent intent = new Intent(getApplication(), BenefitLoginActivity.class);
        startActivity(intent);
    }
    
    /** 
     * 一時停止
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	        
        onePlayBtn=null;
        twoPlayBtn=null;
        
        //ガベージコレクション強制実行
        System.gc();
    }

}
