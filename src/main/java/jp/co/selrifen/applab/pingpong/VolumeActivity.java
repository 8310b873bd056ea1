/*
 * Lets the user set the media stream volume with a seek bar and hear a test sound. onCreate seeds
 * the bar and label from the current STREAM_MUSIC volume. Each progress change writes that value
 * straight to the stream, and releasing the thumb plays a sample through a SoundPool. The pool is
 * created in onResume and released in onPause, so the sample exists only while the screen is in
 * the foreground.
 */
package jp.co.selrifen.applab.pingpong;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

/**
 *  ボリューム調整画面
 *
 */
public class VolumeActivity extends Activity {

    private static final String  TAG = "myTag.okdjpn";    ///<タグ
    private TextView musicVolText;  ///<音楽再生用TEXT
    private SeekBar musicVolBar;    ///<音楽再生用ボリュームシークバー
    private AudioManager am;        ///<オーディオマネージャ
    private Button backBtn;         ///<戻るボタン

    /**
     * One slot, filled in onResume with the ID returned by load.
     */
    int soundId[]=new int[1];       ///<サウンドID配列
    private SoundPool sp;           ///<サウンドプール
    int musicVol;           ///<音量
	
    /** 
     * 画面生成
     */
    @Override
    public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.volume);
		am=(AudioManager)getSystemService(AUDIO_SERVICE);
		musicVol=am.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		musicVolText = (TextView)findViewById(R.id.musicVolText);
		musicVolBar = (SeekBar)findViewById(R.id.musicVolSeekBar);
		backBtn = (Button)findViewById(R.id.backBtn);

		Log.d(TAG, "musicVolMax:"+am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            
		// Progress is used directly as the stream volume index, so a current volume of 5 puts the
		// thumb at 5.
		musicVolBar.setProgress(musicVol);
		musicVolText.setText("Sound Volume:"+musicVol);
		
		musicVolBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Plays at full left and right pool volume, priority 0, no loop, normal rate,
					// so loudness comes from the stream volume just set.
					sp.play(soundId[0], 1f, 1f, 0, 0, 1f);
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					musicVolText.setText("Sound Volume:"+progress);
					// Flag 0 changes the volume without showing the system volume UI or playing a
					// sound.
					am.setStreamVolume(AudioManager.STREAM_MUSIC,progress, 0);
				}
			});
			
		backBtn.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					finish();
				}
			});
    }
	    
    //再開	
    @Override
    public void onResume(){
		super.onResume();     
		sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundId[0] = sp.load(this, R.raw.pingpong0, 1);
		
    }

    //一時停止
    @Override
    public void onPause(){
		super.onPause();
		sp.release();
    }
	

}
