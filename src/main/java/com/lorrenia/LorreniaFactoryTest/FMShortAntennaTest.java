/*
 * Runs a factory FM check with the headset removed. It binds an external FM service, powers the
 * tuner up and tunes three preset frequencies two seconds apart, showing signal strength and
 * frequency for each. Headset broadcasts go through HeadSetHandler: plugging in shuts FM down and
 * resets the screen, while unplugging enables the antenna test through AServiceManager and
 * restarts FM. After the presets, the search button starts a worker thread that seeks up the band
 * and passes the found list back to mTuneHandler, which shows it in a tappable list. FM can only
 * open once the service is bound, so openFM called earlier returns at once and onServiceConnected
 * starts it instead.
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

import com.lorrenia.server.AServiceManager;
import com.android.fmradio.IAgoldFmService;

import java.io.IOException;
import java.util.ArrayList;

public class FMShortAntennaTest extends LorreniaFactoryTestItemActivity {

    private static final String TAG = "muxinwu1";

    private LinearLayout mFMContent;
    private TextView mRssi;
    private TextView mFreq;
    private TextView mHint;
    private View mTwoButtonBottom;
    private TextView mButtonBottomHint;
    private Class mFMRadioNative;

    /**
     * These values match the "state" extra of the headset broadcast and are also the
     * HeadSetHandler message codes.
     */
    private static final int STATE_HEADSET_PLUG = 1;
    private static final int STATE_HEADSET_UNPLUG = 0;
    private boolean mHeadSetPlug = false;

    private HeadSetBroadcastReceiver mReceiver = new HeadSetBroadcastReceiver();
    private HeadSetHandler mHandler = new HeadSetHandler();

    private Context mMediatekFMContext;

    private float mCurrentFreq = 87.5f;
    /**
     * Set once the preset step runs past its last entry and never cleared, so a later headset
     * unplug shows the search panel again.
     */
    private boolean mIsRepeat = false;
    private boolean mIsOpenDevice = false;
    /**
     * Holds the result of agPowerUp. It stops a second power-up and gates the search button, the
     * success button and the power-down in closeFM.
     */
    private boolean mIsPowerUp = false;

    private Button mBtSearch;
    /**
     * Message 0 tunes these in order, and the first one is also the frequency passed to agPowerUp.
     */
    private float[] mChannels = { 87.8f, 97.1f, 106.2f };
    /**
     * openFM resets this to 0, and message 0 advances it only after a successful tune.
     */
    private int mCurrentChannelIndex = 0;

    private LinearLayout mSearchLayout;
    /**
     * The adapter reads this same list object, so clearing or filling it and then calling
     * notifyDataSetChanged updates the list view.
     */
    private ArrayList<Float> mChannelArray = new ArrayList<Float>();
    private ChannelListAdapter mChannelListAdapter;
    private ListView mChannelList;
    private TextView mSearchHint;
    /**
     * The search loop checks this before each seek. closeFM sets it to end the loop, and message 1
     * clears it before starting a new thread.
     */
    private boolean mIsStop = false;
    private Thread mSearchChannelThread;
    /**
     * Runs on a worker thread started by message 1. The first seek result is always added, so the
     * list sent with message 3 holds at least one entry. This makes get(0) in the message 3 branch
     * valid. Only the UI thread changes mChannelArray, which the adapter reads.
     */
    private Runnable mSearchChannelRunnable = new Runnable() {

        @Override
        public void run() {
            // Seeking starts at 87.5, and each result becomes the start point of the next seek.
            float station = 87.5f;
            ArrayList<Float> found = new ArrayList<Float>();
            // Message 2 clears the shown list on the UI thread before new results arrive.
            mTuneHandler.sendEmptyMessage(2);
            // Seek upwards until a station repeats, i.e. the band has wrapped around
            while (!mIsStop) {
                // When the service is unbound or throws, seekStation returns its input unchanged.
                // The first round then adds 87.5, the second returns 87.5 again, and the loop ends
                // with a one-entry list.
                station = seekStation(station, true);
                Log.d(TAG, "mSearchChannelRunnable station = " + station);
                // contains compares with Float.equals, so the wrap is found only when the service
                // returns exactly the same float. For example, seeks giving 87.8, 97.1, 106.2 and
                // then 87.8 again send a three-entry list.
                if (found.contains(station)) {
                    // The list is handed over without a copy, and the worker stops using it by
                    // breaking out right after. If mIsStop ends the loop first, message 3 is never
                    // sent.
                    mTuneHandler.obtainMessage(3, found).sendToTarget();
                    break;
                }
                found.add(station);
            }
        }
    };

    private MediaPlayer mFMPlayer = null;
    private final MediaPlayer.OnErrorListener mPlayerErrorListener = new MediaPlayer.OnErrorListener() {

        // When the media server dies, the player is rebuilt with the same FM data source and this
        // same listener. Returning false on a setup failure reports the error as not handled.
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (MediaPlayer.MEDIA_ERROR_SERVER_DIED == what) {
                Log.d(TAG, "onError: " + "MEDIA_SERVER_DIED");
                if (mFMPlayer != null) {
                    mFMPlayer.release();
                    mFMPlayer = null;
                }
                mFMPlayer = new MediaPlayer();
                mFMPlayer.setWakeMode(FMShortAntennaTest.this, PowerManager.PARTIAL_WAKE_LOCK);
                mFMPlayer.setOnErrorListener(mPlayerErrorListener);

                try {
                    mFMPlayer.setDataSource("THIRDPARTY://MEDIAPLAYER_PLAYERTYPE_FM");
                    mFMPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // The new player is prepared and started only while the tuner is powered up;
                    // otherwise it is left set up but idle.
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
                    Log.e(TAG, "setDataSource: " + ex);
                    return false;
                }
            }
            return true;
        }
    };

    // 0: tune next preset channel, 1: start search, 2: refresh list, 3: search finished
    private Handler mTuneHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Message 0 has run past the last preset: the search panel is shown, and the
                // search button is enabled only while the tuner is powered up.
                if (mCurrentChannelIndex >= mChannels.length) {
                    mIsRepeat = true;
                    if (mSearchLayout.getVisibility() != View.VISIBLE) {
                        mSearchLayout.setVisibility(View.VISIBLE);
                    }
                    if (mIsPowerUp) {
                        mBtSearch.setEnabled(true);
                    } else {
                        mBtSearch.setEnabled(false);
                    }
                }
                Log.i(TAG, "mTuneHandler mCurrentChannelIndex = " + mCurrentChannelIndex);
                // The same bound is checked again, this time to stop. With three presets, the step
                // after index 2 tunes runs with index 3, removes any queued step and ends here.
                // The success button is enabled only while powered up.
                if (mCurrentChannelIndex >= mChannels.length) {
                    if (mTuneHandler.hasMessages(0)) {
                        mTuneHandler.removeMessages(0);
                    }
                    if (mIsPowerUp) {
                        mTestSuccess.setEnabled(true);
                    }
                    return;
                }
                // A failed tune neither advances the index nor schedules another step, so the
                // sequence halts until openFM sends message 0 again.
                if (turnStation(mChannels[mCurrentChannelIndex])) {
                    mCurrentChannelIndex++;
                    mTuneHandler.sendEmptyMessageDelayed(0, 2000);
                }
            } else if (msg.what == 1) {
                // The flag is cleared here on the UI thread before the worker starts, because a
                // true value left by closeFM would end the new loop at once.
                mIsStop = false;
                mSearchChannelThread = new Thread(mSearchChannelRunnable);
                mSearchChannelThread.start();
            } else if (msg.what == 2) {
                mChannelArray.clear();
                mChannelListAdapter.notifyDataSetChanged();
            } else if (msg.what == 3) {
                // The payload is the worker's list from message 3. The list is refreshed after
                // tuning, so the play marker, which compares row labels with mFreq's text, lands
                // on the station just tuned.
                mChannelArray.addAll((ArrayList<Float>) msg.obj);
                beginTurnStation(mChannelArray.get(0));
                mChannelListAdapter.notifyDataSetChanged();
                mBtSearch.setEnabled(true);
                mSearchHint.setText(R.string.fm_search_finished);
            }
        }
    };

    /**
     * Tunes a station chosen from the search results. Unlike the preset step, it ignores the
     * result of turnStation.
     */
    private void beginTurnStation(float station) {
        setRDS(false);
        turnStation(station);
        setRDS(true);
        setMute(false);
    }

    /**
     * Asks for an asynchronous tune, then reads the RSSI at once and shows both values. The FM
     * panel appears on the first successful tune. Returns true only when the service is bound and
     * neither call throws; any exception is logged and swallowed.
     */
    private boolean turnStation(float station) {
        boolean result = false;
        try {
            if (this.executeService != null) {
                this.executeService.agTuneStationAsync(station);
                int rssi = this.executeService.agGetRssi();
                Log.i(TAG, "turnStation rssi = " + rssi);
                mRssi.setText(String.format(getResources().getString(R.string.fm_rssi), rssi));
                // The search list labels use the same fm_freq format, so a row label equals this
                // text exactly when that row's frequency was the last one tuned.
                mFreq.setText(String.format(getResources().getString(R.string.fm_freq), station));
                if (mFMContent.getVisibility() != View.VISIBLE) {
                    mFMContent.setVisibility(View.VISIBLE);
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
     * Returns the service's next station in the given direction, or curStation unchanged when the
     * service is unbound or fails. The search loop relies on that fallback to stop.
     */
    private float seekStation(float curStation, boolean isUp) {
        float result = curStation;
        try {
            if (this.executeService != null) {
                result = this.executeService.agSeekStation(curStation, isUp);
            } else {
                Log.d(TAG, "seekStation executeService is null");
            }
        } catch (Exception e) {
            Log.i(TAG, "seekStation e = " + e.toString());
        }
        return result;
    }

    private int setRDS(boolean on) {
        return -1;
    }

    private int setMute(boolean mute) {
        return -1;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(R.string.radio);
        this.setContentView(R.layout.test_fm);



        // The FM panel stays hidden until turnStation first succeeds.
        mFMContent = (LinearLayout) findViewById(R.id.fm_content);
        mFMContent.setVisibility(View.GONE);

        mRssi = (TextView) findViewById(R.id.rssi);
        mFreq = (TextView) findViewById(R.id.freq);
        mHint = (TextView) findViewById(R.id.hint);

        mTwoButtonBottom = findViewById(R.id.two_button_bottom);
        // mTestSuccess and mTestFail are inherited fields. The success button starts disabled, and
        // only the end of the preset step enables it.
        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);

        mTestFail = (Button) findViewById(R.id.buttom_button_2);

        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setText(R.string.hint_hear_the_sound);
        mButtonBottomHint.setVisibility(View.GONE);

        mSearchLayout = (LinearLayout) findViewById(R.id.search_layout);
        // The search panel appears only after the presets have run through.
        mSearchLayout.setVisibility(View.GONE);

        mBtSearch = (Button) findViewById(R.id.bt_search);
        mBtSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button stays disabled until message 3 enables it again. Any queued preset
                // step is cancelled so it cannot tune during the search.
                mBtSearch.setEnabled(false);
                mSearchHint.setText(R.string.fm_searching);
                if (mTuneHandler.hasMessages(0)) {
                    mTuneHandler.removeMessages(0);
                }
                mTuneHandler.sendEmptyMessage(1);
            }
        });

        mChannelList = (ListView) findViewById(R.id.channel_list);

        mChannelListAdapter = new ChannelListAdapter(this, mChannelArray);
        mChannelList.setAdapter(mChannelListAdapter);
        mChannelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row tunes that frequency, and the refresh moves the play marker to the
                // row whose label matches it.
                beginTurnStation(mChannelArray.get(position));
                mChannelListAdapter.notifyDataSetChanged();
            }
        });

        mSearchHint = (TextView) findViewById(R.id.search_hint);

        // HEADSET_PLUG is a sticky broadcast, so registering delivers the current headset state to
        // the receiver right away. That starts either the plug or the unplug handling.
        IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        filter.setPriority(999);
        FMShortAntennaTest.this.registerReceiver(mReceiver, filter);

        // initFMPlayer only starts the bind, so the openFM inside InitShortAntenna returns early,
        // and FM actually starts in onServiceConnected.
        initFMPlayer();
        InitShortAntenna();
    }

    /**
     * Binds the FM service by package and action; mServiceConnection stores the returned binder as
     * executeService.
     */
    private void initFMPlayer() {
        Intent intent = new Intent();
        intent.setPackage("com.android.fmradio");
        intent.setAction("com.android.fmradio.IFmRadioService");
        intent.putExtra("IS_REMOTE", true);

        // BIND_AUTO_CREATE creates the FM service if it is not running.
        FMShortAntennaTest.this.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Turns FM audio on or off through the service. A remote failure is only logged.
     */
    private void enableFMAudio(boolean open) {
        if (this.executeService != null) {
            try {
                this.executeService.agEnableFmAudio(open);
            } catch (RemoteException e) {
                Log.d(TAG, "executeService.agEnableFmAudio RemoteException e = " + e.toString());
            }
        } else {
            Log.d(TAG, "enableFMAudio executeService is null");
        }
    }

    /**
     * If the headset is still in, the plug-in reset from HeadSetHandler is repeated so the screen
     * comes back asking for removal. Otherwise only the hint is hidden.
     */
    protected void onResume() {
        super.onResume();
        if (this.mHeadSetPlug) {
            closeFM();
            mSearchHint.setText("");
            mChannelArray.clear();
            mChannelListAdapter.notifyDataSetChanged();
            mFMContent.setVisibility(View.GONE);
            mHint.setVisibility(View.VISIBLE);
            mButtonBottomHint.setVisibility(View.GONE);
            mTestSuccess.setEnabled(false);
            if (mSearchLayout.getVisibility() != View.GONE) {
                mSearchLayout.setVisibility(View.GONE);
            }
        } else {
            mHint.setVisibility(View.GONE);
        }
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Powers up once at the first preset, turns audio on and restarts the preset sequence from
     * index 0. If power-up fails, no step is sent, but audio has already been enabled.
     */
    private void openFM() {
        if (this.executeService == null) {
            Log.i(TAG, "this.executeService is null");
            return;
        }
        try {
            if (this.executeService != null) {
                if (!this.mIsPowerUp) {
                    // A repeat call while powered up skips agPowerUp but still restarts the
                    // presets from the beginning.
                    this.mIsPowerUp = this.executeService.agPowerUp(mChannels[0]);
                }
                Log.d(TAG, "openFM this.mIsPowerUp = " + this.mIsPowerUp);
                enableFMAudio(true);
                if (this.mIsPowerUp) {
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
     * The steps run in order: set the stop flag so the worker exits, remove queued messages so no
     * step or result runs after shutdown, wait for the worker, then power down. On a session that
     * was never opened, it only sends audio-off and logs.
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
                    // The worker checks mIsStop only between seeks, so this blocks the calling
                    // thread until the seek in progress returns.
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
            if (this.mIsPowerUp && this.executeService != null) {
                // mIsPowerUp is cleared only if agPowerDownAsync does not throw, so a failed
                // power-down leaves it set.
                this.executeService.agPowerDownAsync();
                this.mIsPowerUp = false;
                Log.i(TAG, "closeFM agPowerDownAsync");
            } else {
                Log.i(TAG, "closeFM this.mIsPowerUp = " + this.mIsPowerUp);
            }
        } catch (Exception e) {
            Log.i(TAG, "closeFM e = " + e.toString());
        }
    }

    /**
     * Returns the shown frequency label, which the adapter compares with each row's label to place
     * the play marker.
     */
    public String getCurrFreq() {
        return mFreq.getText().toString();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * The order matters: headset events stop first, FM shuts down while the binder is still
     * usable, then the service is unbound, and last the antenna test is switched off.
     */
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        closeFM();
        unbindService(mServiceConnection);

        ControlShortAntennaTest(false);
    }

    /**
     * Passes the headset state to mHandler as a message. Any state other than 1 counts as
     * unplugged, and a missing extra defaults to 0.
     */
    class HeadSetBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String str = intent.getAction();
            Log.i(TAG, "HeadSetBroadcastReceiver onReceive str = " + str + "---state = "
                    + intent.getIntExtra("state", 0));
            if ("android.intent.action.HEADSET_PLUG".equals(str)) {
                if (intent.getIntExtra("state", 0) == STATE_HEADSET_PLUG) {
                    mHandler.sendEmptyMessage(STATE_HEADSET_PLUG);
                } else {
                    mHandler.sendEmptyMessage(STATE_HEADSET_UNPLUG);
                }

            }

        }

    }

    /**
     * On plug-in, it shuts FM down, clears the search results, shows the hint and locks the
     * success button. On unplug, it enables the antenna test, which restarts FM and the presets,
     * and brings the search panel back if the presets already ran.
     */
    class HeadSetHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i(TAG, "HeadSetHandler msg.what = " + msg.what);
            switch (msg.what) {
                default:
                    return;

                case STATE_HEADSET_PLUG:
                    mHeadSetPlug = true;
                    closeFM();
                    mSearchHint.setText("");
                    mChannelArray.clear();
                    mChannelListAdapter.notifyDataSetChanged();
                    mFMContent.setVisibility(View.GONE);
                    mHint.setVisibility(View.VISIBLE);
                    mButtonBottomHint.setVisibility(View.GONE);
                    mTestSuccess.setEnabled(false);
                    if (mSearchLayout.getVisibility() != View.GONE) {
                        mSearchLayout.setVisibility(View.GONE);
                    }
                    return;

                case STATE_HEADSET_UNPLUG:
                    mHeadSetPlug = false;
                    // This restarts FM only if the service is already bound. Otherwise
                    // onServiceConnected does it, now that mHeadSetPlug is false.
                    ControlShortAntennaTest(true);
                    mHint.setVisibility(View.GONE);
                    mTwoButtonBottom.setVisibility(View.VISIBLE);
                    mButtonBottomHint.setVisibility(View.VISIBLE);
                    if (mIsRepeat) {
                        if (mSearchLayout.getVisibility() != View.VISIBLE) {
                            mSearchLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    return;
            }
        }

    }

    /**
     * Stays null until onServiceConnected runs, and each call site in this class checks for null
     * before using it.
     */
    private IAgoldFmService executeService;
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            executeService = IAgoldFmService.Stub.asInterface(service);
            if (executeService != null) {
                Log.d(TAG, "IAgoldFmService is not null");
                // Opening is skipped while a headset is in or the tuner is already up. The later
                // unplug path opens FM instead.
                if (!mHeadSetPlug && !mIsPowerUp) {
                    openFM();
                }
            }
        }
    };

    /**
     * A view holder kept in each row's tag, so recycled rows skip the findViewById calls.
     */
    private class ChannelItem {
        public TextView mChannelName;
        public ImageView mChannelPlay;
    }

    /**
     * Holds the list it was given, which is mChannelArray itself, so changes show after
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
            ChannelItem holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.fm_channel_list, null);
                holder = new ChannelItem();
                holder.mChannelName = (TextView) convertView.findViewById(R.id.channel_name);
                holder.mChannelPlay = (ImageView) convertView.findViewById(R.id.channel_play);
                convertView.setTag(holder);
            } else {
                holder = (ChannelItem) convertView.getTag();
            }
            // The label uses the fm_freq format from turnStation, so string equality marks the
            // playing row. If 97.1 was tuned last, only the row built from 97.1 shows the play
            // icon.
            String freqName = String.format(getResources().getString(R.string.fm_freq), mList.get(position));
            holder.mChannelName.setText(freqName);
            if (freqName.equals(getCurrFreq())) {
                holder.mChannelPlay.setVisibility(View.VISIBLE);
            } else {
                holder.mChannelPlay.setVisibility(View.GONE);
            }
            Log.i(TAG, "ChannelListAdapter getView position = " + position);
            return convertView;
        }

    }



    private AServiceManager mAServiceManager;
    private boolean mShortAntennaSupport = false;
    private boolean mTestFlag = false;


    /**
     * Sets the headset-removal hint, gets AServiceManager and enables the antenna test, whose
     * openFM waits for the bind as described in onCreate.
     */
    private void InitShortAntenna() {

        mHint.setText(R.string.headset_plugout);

        mAServiceManager = getSystemService(AServiceManager.class);
        ControlShortAntennaTest(true);
    }

    /**
     * On enable, FM is closed before the ioctl and reopened after it, so the tuner powers up again
     * and the presets rerun. The success button is disabled again and given the parent's click
     * listener. On disable, only the off ioctl is sent.
     */
    private void ControlShortAntennaTest(boolean enable) {
        if (enable) {
            closeFM();
            // Switch the short antenna path on through the native ioctl
            if (mAServiceManager != null) {
                mAServiceManager.SendMessageToIoctl(2, 1);
            }
            openFM();
            mButtonBottomHint.setText(R.string.hint_hear_the_sound);
            mTestSuccess.setText(R.string.success);
            mTestSuccess.setEnabled(false);
            // mParentClickListener is inherited, so the success click is handled by the parent
            // activity.
            mTestSuccess.setOnClickListener(mParentClickListener);
        } else { // 关闭测试
            if (mAServiceManager != null) {
                mAServiceManager.SendMessageToIoctl(2, 0);
            }
        }
    }

}
