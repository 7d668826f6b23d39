/*
 * Runs a factory check of the FM radio through a remote service reached over a binder. Once the
 * service is bound and a headset is plugged in, it powers the tuner up, steps through three preset
 * frequencies two seconds apart, then offers a full seek that lists every station found. Headset
 * broadcasts go through HeadSetHandler, which opens or closes the radio and switches the views.
 * mTuneHandler runs all tuning and list updates on the UI thread, and the background seek thread
 * only posts messages to it. Power state, the preset index and the channel list are shared by
 * these paths, and closeFM runs before the service is unbound so the power-down call still has a
 * binder.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.fmradio.IAgoldFmService;

import java.io.IOException;
import java.util.ArrayList;

public class FMTest extends LorreniaFactoryTestItemActivity {
    private static final String TAG = "fmdebug1";

    private static final int STATE_HEADSET_UNPLUG = 0;
    private static final int STATE_HEADSET_PLUG = 1;

    /**
     * Last headset state seen; onServiceConnected reads it to open the radio when the plug event
     * arrived before the binder did.
     */
    private boolean mHeadSetPlug = false;
    private HeadSetBroadcastReceiver mReceiver = new HeadSetBroadcastReceiver();
    private HeadSetHandler mHandler = new HeadSetHandler();

    private LinearLayout mFMContent;
    private TextView mRssi;
    private TextView mFreq;
    private TextView mHint;
    private TextView mButtonBottomHint;
    private View mTwoButtonBottom;
    private LinearLayout mSearchLayout;
    private Button mBtSearch;
    private ListView mChannelList;
    private ChannelListAdapter mChannelListAdapter;
    private TextView mSearchHint;

    private Class mFMRadioNative;
    private Context mMediatekFMContext;

    private float mCurrentFreq = 87.5f;
    private boolean mIsRepeat = false;//是否是轮巡的时候热插拔

    private boolean mIsOpenDevice = false;
    /**
     * Set only from the result of agPowerUp and cleared in closeFM after power-down; it gates the
     * success button, the search button and the restart of playback after a media server death.
     */
    private boolean mIsPowerUp = false;
    /**
     * Presets tuned in order by message 0; the first one is also the frequency passed to
     * agPowerUp.
     */
    private float[] mChannels = new float[] {
        87.8f,97.1f,106.2f
    };
    /**
     * Index of the next preset to tune; openFM resets it to 0 and it advances only after a
     * successful tune.
     */
    private int mCurrentChannelIndex = 0;
    /**
     * Search results shown by the list. The adapter holds this same list object, and it is changed
     * only on the UI thread (messages 2 and 3, unplug), so the seek thread never touches it.
     */
    private ArrayList<Float> mChannelArray = new ArrayList<Float>();
    /**
     * Stop flag for the seek thread: closeFM sets it and message 1 clears it before a new thread
     * starts; the loop checks it only between seeks.
     */
    private boolean mIsStop = false;
    private IAgoldFmService executeService;
    private Thread mSearchChannelThread;
    /**
     * Seeks upward, each seek starting at the previous result, and stops when a frequency comes
     * back a second time, meaning the seek has wrapped round. Example: seeks returning 88.0, 95.3,
     * 101.1, 88.0 yield [88.0, 95.3, 101.1]. If the service is missing, seekStation returns its
     * input, so the second pass repeats 87.5 and the result is just [87.5].
     */
    private Runnable mSearchChannelRunnable = new Runnable() {
        @Override
        public void run() {
            float lastStation = 87.5f;
            // Built locally and handed over whole in message 3, instead of filling mChannelArray
            // from this thread.
            ArrayList<Float> found = new ArrayList<Float>();
            // Message 2 makes the UI thread empty the list and redraw it.
            mTuneHandler.sendEmptyMessage(2);
            while (!mIsStop) {
                float currentChannel = seekStation(lastStation, true);
                Log.d(TAG, "mSearchChannelRunnable station = " + currentChannel);
                if (found.contains(currentChannel)) {
                    // Message 3 hands the stations found to the UI thread, tunes the first one and
                    // marks the search as finished.
                    mTuneHandler.obtainMessage(3, found).sendToTarget();
                    break;
                } else {
                    found.add(currentChannel);
                    lastStation = currentChannel;
                }
            }
        }
    };

    /**
     * setRDS and setMute do nothing, so only the turnStation call has any effect here.
     */
    private void beginTurnStation(float station) {
        setRDS(false);
        turnStation(station);
        setRDS(true);
        setMute(false);
    }

    /**
     * Returns true only when the service exists and neither the tune nor the RSSI read throws;
     * message 0 uses this to decide whether to advance. It updates views, so callers must be on
     * the UI thread.
     */
    private boolean turnStation(float station) {
        boolean result = false;
        try {
            if (null != executeService) {
                executeService.agTuneStationAsync(station);
                int rssi = executeService.agGetRssi();
                Log.i(TAG, "turnStation rssi = " + rssi);
                mRssi.setText(String.format(getResources().getString(R.string.fm_rssi), rssi));
                // The adapter marks the playing row by comparing its own fm_freq text with this
                // one, so both must keep the same format.
                mFreq.setText(String.format(getResources().getString(R.string.fm_freq), station));
                if (mFMContent.getVisibility() != LinearLayout.VISIBLE) {
                    mFMContent.setVisibility(LinearLayout.VISIBLE);
                }
                result = true;
            } else {
                Log.d(TAG, "turnStation executeService is null");
            }
        } catch (Exception e) {
            Log.i(TAG, "turnStation e = " + e.toString());
        }

        return result;
    }

    /**
     * Returns the frequency found, or the input unchanged when the service is missing or the call
     * throws, which ends the seek loop on that pass or, at the very start, on the next one.
     */
    private float seekStation(float station, boolean isUp) {
        try {
            if (null != executeService) {
                return executeService.agSeekStation(station, isUp);
            } else {
                Log.d(TAG, "seekStation executeService is null");
            }
        } catch (Exception e) {
            Log.i(TAG, "seekStation e = " + e.toString());
        }
        return station;
    }

    private int setRDS(boolean on) {
        return -1;
    }

    private int setMute(boolean mute) {
        return -1;
    }

    // 0: tune next preset channel, 1: start search, 2: refresh list, 3: search finished
    private Handler mTuneHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Once every preset is tuned, the search panel appears and mIsRepeat is set so a
                // later plug shows it at once; the search button is enabled only if the tuner
                // powered up. With three presets, messages at 0, 2 and 4 seconds tune 87.8, 97.1
                // and 106.2, and the one at 6 seconds finds index 3 and ends the cycle.
                if (mCurrentChannelIndex >= mChannels.length) {
                    mIsRepeat = true;
                    if (mSearchLayout.getVisibility() != LinearLayout.VISIBLE) {
                        mSearchLayout.setVisibility(LinearLayout.VISIBLE);
                    }
                    if (mIsPowerUp) {
                        mBtSearch.setEnabled(true);
                    } else {
                        mBtSearch.setEnabled(false);
                    }
                }
                Log.i(TAG, "mTuneHandler mCurrentChannelIndex = " + mCurrentChannelIndex);
                if (mCurrentChannelIndex >= mChannels.length) {
                    // Drops any other queued message 0 so the finished cycle cannot restart; this
                    // is the only place in this class that enables the success button, and only
                    // when powered up.
                    if (mTuneHandler.hasMessages(0)) {
                        mTuneHandler.removeMessages(0);
                    }
                    if (mIsPowerUp) {
                        mTestSuccess.setEnabled(true);
                    }
                    Log.i("fmdebug_abc", "1111111111");
                    return;
                }
                // A failed tune leaves the index as it is and schedules nothing, so the cycle
                // stops until openFM restarts it.
                if (turnStation(mChannels[mCurrentChannelIndex])) {
                    mCurrentChannelIndex++;
                    mTuneHandler.sendEmptyMessageDelayed(0, 2000);
                }
            } else if (msg.what == 1) {
                // Clears the stop flag left by closeFM; a fresh Thread is needed each time because
                // a finished Java thread cannot be started again.
                mIsStop = false;
                mSearchChannelThread = new Thread(mSearchChannelRunnable);
                mSearchChannelThread.start();
            } else if (msg.what == 2) {
                mChannelArray.clear();
                mChannelListAdapter.notifyDataSetChanged();
            } else if (msg.what == 3) {
                // The list sent is never empty, since the first seek result is always added, so
                // the branch below tunes the first station found and re-enables search.
                mChannelArray.addAll((ArrayList<Float>) msg.obj);
                if (mChannelArray != null && mChannelArray.size() > 0) {
                    beginTurnStation(mChannelArray.get(0));
                    mChannelListAdapter.notifyDataSetChanged();
                    mBtSearch.setEnabled(true);
                    mSearchHint.setText(R.string.fm_search_finished);
                }
            }
        }
    };

    private MediaPlayer mFMPlayer = null;
    /**
     * On a media server death it discards the player and builds a new one on the FM data source,
     * starting playback only when the tuner is powered up; a setup failure returns false, every
     * other case returns true.
     */
    private final MediaPlayer.OnErrorListener mPlayerErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what) {
                Log.d(TAG, "onError: MEDIA_SERVER_DIED");
                if (null != mFMPlayer) {
                    mFMPlayer.release();
                    mFMPlayer = null;
                }
                mFMPlayer = new MediaPlayer();
                mFMPlayer.setWakeMode(FMTest.this, PowerManager.PARTIAL_WAKE_LOCK);
                mFMPlayer.setOnErrorListener(mPlayerErrorListener);
                try {
                    mFMPlayer.setDataSource("THIRDPARTY://MEDIAPLAYER_PLAYERTYPE_FM");
                    mFMPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    if (mIsPowerUp) {
                        mFMPlayer.prepare();
                        mFMPlayer.start();
                    }
                } catch (IOException ex) {
                    Log.e(TAG, "setDataSource: " + ex);
                    return false;
                } catch (IllegalArgumentException ex) {
                    Log.e(TAG, "setDataSource: " + ex);
                    return false;
                } catch (IllegalStateException ex) {
                    Log.e(TAG,"setDataSource: " + ex);
                    return false;
                }
            }
            return true;
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // service error/kill
            Log.d(TAG, "onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            executeService = IAgoldFmService.Stub.asInterface(service);
            if (null != executeService) {
                Log.d(TAG, "IAgoldFmService is not null");
                // A plug event that came before the binder found openFM returning early, so the
                // radio is opened here instead.
                if (mHeadSetPlug && !mIsPowerUp) {
                    openFM();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.radio);
        setContentView(R.layout.test_fm);
        mFMContent = (LinearLayout) findViewById(R.id.fm_content);
        // Hidden until the first successful tune shows it.
        mFMContent.setVisibility(LinearLayout.GONE);
        mRssi = (TextView) findViewById(R.id.rssi);
        mFreq = (TextView) findViewById(R.id.freq);
        mHint = (TextView) findViewById(R.id.hint);
        mTwoButtonBottom = findViewById(R.id.two_button_bottom);

        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        // Enabled only after a full preset cycle with the tuner powered up, and disabled again on
        // unplug.
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);

        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setText(R.string.hint_hear_the_sound);
        mButtonBottomHint.setVisibility(LinearLayout.GONE);

        mSearchLayout = (LinearLayout) findViewById(R.id.search_layout);
        mSearchLayout.setVisibility(LinearLayout.GONE);

        mBtSearch = (Button) findViewById(R.id.bt_search);
        mBtSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until message 3 re-enables it; removing queued message 0 stops a
                // preset cycle still running, so its tunes do not mix with the search.
                mBtSearch.setEnabled(false);
                mSearchHint.setText(R.string.fm_searching);
                if (mTuneHandler.hasMessages(0)) {
                    mTuneHandler.removeMessages(0);
                }
                mTuneHandler.sendEmptyMessage(1);
            }
        });

        mChannelList = (ListView) findViewById(R.id.channel_list);
        mChannelListAdapter = new ChannelListAdapter(FMTest.this, mChannelArray);
        mChannelList.setAdapter(mChannelListAdapter);
        mChannelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row tunes it; the refresh moves the play icon, which getView sets from
                // the frequency text.
                beginTurnStation(mChannelArray.get(position));
                mChannelListAdapter.notifyDataSetChanged();
            }
        });

        mSearchHint = (TextView) findViewById(R.id.search_hint);

        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current headset
        // state at once and a headset already in place starts the test.
        IntentFilter headSetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headSetFilter.setPriority(999);
        FMTest.this.registerReceiver(mReceiver, headSetFilter);
        // Binding is asynchronous; until onServiceConnected runs, executeService is null and
        // openFM returns at once.
        initFMPlayer();
    }

    /**
     * Binds by explicit package and action; BIND_AUTO_CREATE starts the service if it is not
     * already running.
     */
    private void initFMPlayer() {
        Intent it = new Intent();
        it.setPackage("com.android.fmradio");
        it.setAction("com.android.fmradio.IFmRadioService");
        it.putExtra("IS_REMOTE", true);
        bindService(it, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * A failure is only logged; the trailing log lines are written whether or not the call was
     * made.
     */
    private void enableFMAudio(boolean on) {
        Log.d(TAG, ">>> FMRadioService.enableFMAudio: " + on);

        if (null != executeService) {
            try {
                executeService.agEnableFmAudio(on);
            } catch (RemoteException e){
                Log.d(TAG, "executeService.agEnableFmAudio RemoteException e = " + e.toString());
            }
        } else {
            Log.d(TAG, "enableFMAudio executeService is null");
        }

        Log.d(TAG, "Start FM audio.");
        Log.d(TAG, "<<< FMRadioService.enableFMAudio");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    class HeadSetHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i(TAG, "HeadSetHandler msg.what = " + msg.what);
            switch (msg.what) {
                // Unplug powers down, drops the search results and returns to the plug hint; the
                // success button is disabled so a pass needs a headset in place.
                case STATE_HEADSET_UNPLUG:
                    mHeadSetPlug = false;
                    closeFM();
                    mSearchHint.setText("");
                    mChannelArray.clear();
                    mChannelListAdapter.notifyDataSetChanged();
                    mFMContent.setVisibility(LinearLayout.GONE);
                    mHint.setVisibility(LinearLayout.VISIBLE);
                    mButtonBottomHint.setVisibility(LinearLayout.GONE);
                    mTestSuccess.setEnabled(false);
                    if (mSearchLayout.getVisibility() != LinearLayout.GONE) {
                        mSearchLayout.setVisibility(LinearLayout.GONE);
                    }
                    break;

                // openFM does nothing yet if the service is not bound; the search panel comes back
                // at once only if a preset cycle has finished before.
                case STATE_HEADSET_PLUG:
                    mHeadSetPlug = true;
                    openFM();
                    mHint.setVisibility(LinearLayout.GONE);
                    mTwoButtonBottom.setVisibility(View.VISIBLE);
                    mButtonBottomHint.setVisibility(LinearLayout.VISIBLE);
                    if (mIsRepeat) {
                        if (mSearchLayout.getVisibility() != LinearLayout.VISIBLE) {
                            mSearchLayout.setVisibility(LinearLayout.VISIBLE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    class HeadSetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            Log.i(TAG, "HeadSetBroadcastReceiver onReceive str = " + str + "---state = " + intent.getIntExtra("state", 0));
            if (Intent.ACTION_HEADSET_PLUG.equals(str)) {
                // Any state other than 1, including a missing extra, counts as unplug; the work is
                // posted to mHandler rather than done here.
                if (intent.getIntExtra("state", 0) != STATE_HEADSET_PLUG) {
                    mHandler.sendEmptyMessage(STATE_HEADSET_UNPLUG);
                } else {
                    mHandler.sendEmptyMessage(STATE_HEADSET_PLUG);
                }
            }
        }
    }

    /**
     * Powers up once per open and close: a second plug while powered skips agPowerUp but still
     * enables audio and restarts the preset cycle from index 0. Audio is enabled even when
     * power-up fails, but then no tuning is scheduled.
     */
    private void openFM() {
        if (null == executeService) {
            Log.i(TAG, "this.executeService is null");
            return;
        }

        try {
            if (null != executeService) {
                if (!mIsPowerUp) {
                    mIsPowerUp = executeService.agPowerUp(mChannels[0]);
                }
                Log.d(TAG, "openFM this.mIsPowerUp = " + mIsPowerUp);
                enableFMAudio(true);
                if (mIsPowerUp) {
                    mCurrentChannelIndex = 0;
                    mTuneHandler.sendEmptyMessage(0);
                }
            } else {
                Log.d(TAG, "openFM executeService is null");
            }
        } catch (Exception e) {
            Log.i(TAG, "openFM e = " + e.toString());
        }
    }

    /**
     * The stop flag is set before the join so the seek loop can exit, and pending tune messages
     * are dropped so none retune after power-down. The join blocks the UI thread until the current
     * seek returns, and power-down runs only if power-up succeeded.
     */
    private void closeFM() {
        mIsStop = true;
        enableFMAudio(false);
        if (mTuneHandler.hasMessages(0)) {
            mTuneHandler.removeMessages(0);
        }
        if (mTuneHandler.hasMessages(1)) {
            mTuneHandler.removeMessages(1);
        }
        if (mTuneHandler.hasMessages(2)) {
            mTuneHandler.removeMessages(2);
        }
        if (mTuneHandler.hasMessages(3)) {
            mTuneHandler.removeMessages(3);
        }
        if (mSearchChannelThread != null) {
            if (mSearchChannelThread.isAlive()) {
                try {
                    mSearchChannelThread.join();
                } catch (Exception e) {
                    Log.i(TAG, "closeFM mSearchChannelThread join e = " + e.toString());
                }
            }
            // A search that ended after the removal above has posted message 3 by now.
            mTuneHandler.removeMessages(3);
            mSearchChannelThread = null;
        }
        try {
            if (mIsPowerUp && null != executeService) {
                executeService.agPowerDownAsync();
                mIsPowerUp = false;
                Log.i(TAG, "closeFM agPowerDownAsync");
            } else {
                Log.i(TAG, "closeFM this.mIsPowerUp = " + mIsPowerUp);
            }
        } catch (Exception e) {
            Log.i(TAG, "closeFM e = " + e.toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver goes first so no later headset broadcast queues an open during teardown;
        // closeFM still needs the binder, so unbinding comes last.
        FMTest.this.unregisterReceiver(mReceiver);
        closeFM();
        unbindService(mServiceConnection);
    }

    /**
     * Returns the frequency text last written by turnStation; the adapter compares each row's text
     * with it.
     */
    public String getCurrFreq() {
        return mFreq.getText().toString();
    }

    /**
     * Keeps the same list object it is given, so callers change mChannelArray and then call
     * notifyDataSetChanged.
     */
    private class ChannelListAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        private ArrayList<Float> mList;

        public ChannelListAdapter(Context context, ArrayList<Float> list) {
            mLayoutInflater = LayoutInflater.from(context);
            mList = list;
        }

        @Override
        public int getCount() {
            // A null list gives zero rows.
            int count = 0;
            if (mList != null) {
                count = mList.size();
            }
            Log.i(TAG, "ChannelListAdapter getCount = " + count);
            return count;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChannelItem holder = null;

            // Rows are reused through a ChannelItem holder kept as the view's tag, so findViewById
            // runs only when a row is first inflated.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.fm_channel_list, null);
                holder = new ChannelItem();
                holder.mChannelName = (TextView) convertView.findViewById(R.id.channel_name);
                holder.mChannelPlay = (ImageView) convertView.findViewById(R.id.channel_play);
                convertView.setTag(holder);
            } else {
                holder = (ChannelItem) convertView.getTag();
            }

            String freqName = String.format(getResources().getString(R.string.fm_freq), mList.get(position));

            holder.mChannelName.setText(freqName);
            // The play icon shows on the row whose formatted text matches the displayed frequency.
            if (freqName.equals(getCurrFreq())) {
                holder.mChannelPlay.setVisibility(ImageView.VISIBLE);
            } else {
                holder.mChannelPlay.setVisibility(ImageView.GONE);
            }

            Log.i(TAG, "ChannelListAdapter getView position = " + position);
            return convertView;
        }
    }

    private class ChannelItem {
        public TextView mChannelName;
        public ImageView mChannelPlay;
    }
}
