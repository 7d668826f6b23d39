/*
 * Plays a looping tone from a raw resource, either through the loudspeaker on the music stream or
 * through the earpiece on the voice-call stream in in-call mode. Each button passes its route
 * number to playOneKSource. That method stops the current player, sets up the audio route, starts
 * a new looping player and records the route in mCurrentMode. mCurrentMode makes a repeat press of
 * the button that is already playing do nothing. onPause stops playback, puts the audio mode back
 * to normal and resets mCurrentMode to 0.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class LorreniaOneKAudioSourceTest extends Activity {
    private MediaPlayer mPlayer;
    private AudioManager mAudioManager;
    /**
     * 0 means nothing is playing, 1 the loudspeaker route and 2 the earpiece route; it is set only
     * after a player has started without throwing.
     */
    private int mCurrentMode  = 0 ;
    private Button loudspeaker;
    private Button earphone;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.aging_test_1k_resource);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setContentView(R.layout.one_k_audio_test);
        loudspeaker = (Button) findViewById(R.id.onek_loudspeaker_test);
        loudspeaker.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Route 1 plays the tone on the music stream at full volume.
                playOneKSource(1);
            }
        });
        earphone = (Button) findViewById(R.id.onek_earphone_test);
        earphone.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Route 2 plays the tone on the voice-call stream through the earpiece.
                playOneKSource(2);
            }
        });
    }

    /**
     * Any exception from setup is only logged and leaves mCurrentMode unchanged, so pressing the
     * same button again retries the whole setup.
     */
    protected void playOneKSource(int mode){
        try{
        // onPause clears the mode, so pressing the same button after a return restarts the tone.
        if(mCurrentMode == mode)return;
        // Stopping first keeps the old route's tone from overlapping the new one, since mPlayer is
        // reassigned below.
        if(mPlayer!=null && mPlayer.isPlaying()){
            mPlayer.stop();
        }
        if(mode == 1) {
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            int maxSystemVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Raises the music stream to its maximum; FLAG_PLAY_SOUND also plays the volume-change
            // feedback sound.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxSystemVolume, AudioManager.FLAG_PLAY_SOUND);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            // MediaPlayer.create returns an already prepared player, so no prepare call is needed
            // here, unlike route 2; a null return makes setLooping throw, which the catch logs.
            mPlayer = MediaPlayer.create(getApplicationContext(), R.raw.one_k);
            mPlayer.setLooping(true);
            if (!mPlayer.isPlaying()) {
                mPlayer.start();
            }
        }else if(mode == 2) {
            // Turning speakerphone off together with MODE_IN_CALL sends the voice-call stream to
            // the earpiece.
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);// touch the up and down key by user ,STREAM_VOICE_CALL volume will change
            int maxSystemVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            // Flags 0 change the volume without showing UI or playing a sound.
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxSystemVolume, 0);
            // The descriptor's start offset and length mark where the tone sits inside the package
            // file, so setDataSource reads only those bytes.
            AssetFileDescriptor file = this.getResources().openRawResourceFd(R.raw.one_k);
            MediaPlayer player = new MediaPlayer();
            // The stream type must be set before prepare, which is why this player is built by
            // hand instead of with create, which prepares at once.
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            mPlayer = player;
            mPlayer.setLooping(true);
            // prepare is synchronous and must come after setDataSource and before start.
            mPlayer.prepare();
            if (!mPlayer.isPlaying()) {
                mPlayer.start();
            }
        }
            mCurrentMode = mode;
        }catch(Exception e){
            Log.i("LorreniaOneKAudioSourceTest", "has exception e:" + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mPlayer!=null){
            // Restores MODE_NORMAL so that the in-call mode set by route 2 does not outlast the
            // activity's time in the foreground.
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mPlayer.stop();
            mCurrentMode = 0;
        }  
    }
}
