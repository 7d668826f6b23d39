/*
 * Plays a looping audio clip through the loudspeaker at maximum music volume and checks that the
 * operator can hear it. In the normal mode, a random choice of 0 or 1 picks the girl or boy clip,
 * and the operator must pick the matching entry from a three-item list. Success is enabled only
 * for a correct pick while the player is playing. In the PCBA or "kw" mode, a plain speaker clip
 * plays, the list is hidden, and onResume enables success once playback runs. A delayed handler
 * message unlocks success after two seconds when the G61 config flag is set.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

public class AudioTest extends LorreniaFactoryTestItemActivity {
	private MediaPlayer mPlayer;
	private Button mReTest;
    /**
     * Defaults to true when the system property is unset, which selects the speaker-clip mode.
     */
    private static final boolean from_kw = SystemProperties.getBoolean("ro.gui.audio.test.kw",true);
    private TextView mButtonBottomHint;
	
	private ListView mVoiceList = null;
	private TextView mTv = null;
	private ArrayAdapter adapter = null;
	private ArrayList<String> mStringArray = new ArrayList<String>();
    /**
     * Either 0 or 1; it selects the clip and is the list position the operator must pick.
     */
    private int randomPosition;
    private String mTestItemAction;

     /**
      * Any message enables success; it is only posted with a 2000 ms delay under the G61 config.
      */
     private Handler mhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            mTestSuccess.setEnabled(true);
        }
    };
	
	private void initMediaPlayer() {
           /**
        * Play the speaker clip instead if started from pcba test
        */
        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), randomPosition==0?R.raw.voice_girl_english:R.raw.voice_boy_english);
        // The player created above is released and replaced in this mode.
        if("new.test.from.pcba".equals(mTestItemAction) || from_kw) {
            // MediaPlayer.create returns null on failure, so the first player is released only if
            // it was created.
            if (mp != null) {
                mp.release();
            }
            mp  = MediaPlayer.create(getApplicationContext(), R.raw.speaker);
        }
        mPlayer= mp;
		// Looping keeps the clip audible for as long as the operator needs to answer; onDestroy
		// stops it.
		mPlayer.setLooping(true);
		mPlayer.start();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mTestItemAction = getIntent().getAction();
        Log.i("taoqiong_new", "AudioTest action:" + getIntent().getAction());
		setTitle(getString(R.string.loudspeaker));
		setContentView(R.layout.test_audio);
		mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
		// The later setEnabled(false) does not cancel the posted message, so under this flag
		// success still unlocks after two seconds.
		if(LorreniaFactoryTestItem.mG61Config){
		mTestSuccess.setEnabled(false);
		mhandler.sendEmptyMessageDelayed(100, 2000);
		}
		mTestFail = (Button) findViewById(R.id.buttom_button_2);
		mTestSuccess.setEnabled(false);

		mTv = (TextView)findViewById(R.id.tv_id);
		mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
		mButtonBottomHint.setText(R.string.select_voice_mode);
		mButtonBottomHint.setVisibility(View.INVISIBLE);
		mReTest = (Button) findViewById(R.id.buttom_button_3);
		mReTest.setVisibility(View.VISIBLE);
		mReTest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retest clears the verdict hint and makes the list selectable again after a
				// previous pick locked it.
				mButtonBottomHint.setVisibility(View.INVISIBLE);
				mVoiceList.setClickable(true);
				mVoiceList.setEnabled(true);
			}
			
		});

        Random random = new Random();
		randomPosition = random.nextInt(2);
		mVoiceList = (ListView)findViewById(R.id.voice_lv);
		mStringArray.clear();
		mStringArray.add(getString(R.string.girl_voice));
		mStringArray.add(getString(R.string.boy_voice));
		// The third entry, at position 2, can never equal randomPosition (0 or 1), so picking it
		// always shows the failure text.
		mStringArray.add(getString(R.string.no_voice));
		adapter = new ArrayAdapter(this,R.layout.array_adapter,mStringArray);
		mVoiceList.setAdapter(adapter);
		mVoiceList.setClickable(true);
		mVoiceList.setEnabled(true);
		mVoiceList.setOnItemClickListener(new AdapterView.OnItemClickListener (){

		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		            Log.i("taoqiong_abcdef","position:"+ position + ",randomPosition:"+randomPosition);
		            mButtonBottomHint.setVisibility(View.VISIBLE);
		            // Example: randomPosition 1 plays the boy clip. Tapping position 1 shows green
		            // success text and enables success if the player is playing. Tapping 0 or 2
		            // shows red failure text.
		            if (position == randomPosition) {
		            	if(mPlayer.isPlaying()) {
		                                mTestSuccess.setEnabled (true);
		                        }
		            	mButtonBottomHint.setText(getString(R.string.loudspeaker)+getString(R.string.button_item_succeed));
				mButtonBottomHint.setTextColor(Color.GREEN);
		            } else {
		            	mButtonBottomHint.setText(getString(R.string.loudspeaker )+ getString(R.string.button_item_failure) );
				mButtonBottomHint.setTextColor(Color.RED);
		            }
				// Only one pick counts; the list stays locked until Retest is pressed.
				mVoiceList.setClickable(false);
				mVoiceList.setEnabled(false);
		        }
		        
		    });

  
		
		
		// In this mode the clip is the speaker file chosen in initMediaPlayer, so the voice list
		// and Retest have no role and are hidden.
		if("new.test.from.pcba".equals(mTestItemAction) || from_kw) {
			mButtonBottomHint.setText(R.string.hint_hear_the_loudspeaker_sound);
			mButtonBottomHint.setVisibility(View.VISIBLE);
			mVoiceList.setVisibility(View.GONE);
			mReTest.setVisibility(View.INVISIBLE);
			mTv.setVisibility(View.GONE);
		}

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Normal ringer mode and maximum music volume are set so that the clip plays at full
		// loudness.
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,
				AudioManager.FLAG_SHOW_UI);
		initMediaPlayer();
	}

	@Override
    protected void onResume() {
        super.onResume();
       // Not applied under the G61 config, where the two-second delayed message alone unlocks
       // success.
       if(("new.test.from.pcba".equals(mTestItemAction) || from_kw)
               && mPlayer.isPlaying() && !mTestSuccess.isEnabled() && !LorreniaFactoryTestItem.mG61Config) {
               mTestSuccess.setEnabled(true);
       }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPlayer.stop();
	}
}
