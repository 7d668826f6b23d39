/*
 * Runs a microphone-to-speaker loopback on its own thread. The constructor stores the test item
 * and arms mLooping, and run() picks the input source and routing parameters from that item. It
 * then copies recorded PCM into an AudioTrack until AudioTestStop clears the flag. Afterwards both
 * audio objects are stopped and released and the loopback parameter is reset, so each instance
 * runs once.
 */
package com.dortebex.command;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioSystem;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class CommandThread extends Thread {
    /**
     * Static, so every new thread overwrites the item that any other instance reads.
     */
    private static int  mItem = 0;
    private String mType = "null";
    private final static int frequency = 44100;
    private final static int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private final static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private AudioRecord mAudioRecord = null;
    private AudioTrack mAudioTrack = null;
    private AudioManager mAudioManager = null;
    /**
     * Volatile so that a clear made from the stopping thread is seen by the copy loop.
     */
    private volatile boolean mLooping = false;

    public CommandThread(String type, int item, Context context) {
        mItem = item;
        mLooping = true;
        mType = type;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void run() {
        if (mType.equals("audio")) {
            RecordAndPlayTest();
        }
    }

    private void RecordAndPlayTest() {
        int recBufSize, plyBufSize;
        int stream_type = AudioManager.STREAM_MUSIC;
        int ainput_source = MediaRecorder.AudioSource.MIC;
        // Both buffers are twice the platform minimum for 44100 Hz mono 16-bit PCM.
        recBufSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding) * 2;
        plyBufSize = AudioTrack.getMinBufferSize(frequency, channelConfiguration, audioEncoding) * 2;

        // Items 1, 2 and 5 set a loopback type and keep the MIC source; items 3 and 4 record from
        // CAMCORDER. Any other item sets no parameter and uses the defaults.
        if (mItem == 1) {
            AudioSystem.setParameters("SET_LOOPBACK_TYPE="+ 2+","+3);
        } else if (mItem == 2) {
            AudioSystem.setParameters("SET_LOOPBACK_TYPE="+2+","+1);
        } else if (mItem == 3) {
            ainput_source = MediaRecorder.AudioSource.CAMCORDER;
            stream_type = AudioManager.STREAM_MUSIC;
        } else if (mItem == 4) {
            AudioSystem.setParameters("SET_MIC_CHOOSE="+2);
            ainput_source = MediaRecorder.AudioSource.CAMCORDER;
            stream_type = AudioManager.STREAM_MUSIC;
        } else if (mItem == 5) {
            AudioSystem.setParameters("SET_LOOPBACK_TYPE="+ 2+","+2);
        }
        mAudioRecord = new AudioRecord(ainput_source, frequency, channelConfiguration, audioEncoding, recBufSize);
        mAudioTrack = new AudioTrack(stream_type, frequency, channelConfiguration, audioEncoding, plyBufSize, AudioTrack.MODE_STREAM);
        byte[] buffer = new byte[recBufSize];
        mAudioRecord.startRecording();//开始录制
        mAudioTrack.play();//播放录制的声音
        int readSize = 0;
        // Each pass blocks in read, so the loop ends only after the current read returns.
        while (mLooping) {
            readSize = mAudioRecord.read(buffer, 0, buffer.length);
            mAudioTrack.write(buffer, 0, readSize);
        }
        mAudioTrack.stop();
        mAudioRecord.stop();

        mAudioTrack.release();
        mAudioRecord.release();
        AudioSystem.setParameters("SET_LOOPBACK_TYPE=0");
    }

    public void AudioTestStop() {
        mLooping = false;
    }
}
