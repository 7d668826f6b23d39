/*
 * Shows whether internal storage and a removable SD card are mounted, with total and usable space
 * for each, and enables the pass button only when both are found. initVolumes builds a list of
 * MountVolume records from StorageManager; getSdcardInfo picks the internal and SD paths from that
 * list and fills the text views. Without smart support a media-mounted broadcast repeats the check
 * when a card is inserted; with it, onStart clicks pass or fail by the stored result after a delay
 * in auto-test mode.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class SDCardTestAct extends LorreniaFactoryTestItemActivity {

    private static final String TAG = "SDCardTestAct";

    private TextView tv_dictresult, tv_totalvol, tv_availablevol;
    private TextView tv_dictresult2, tv_totalvol2, tv_availablevol2;
    private SdcardReceive sdcardReceive;

    private int mSDCount = 0;
    /**
     * Starts true and is cleared whenever a check does not find both volumes; onStart reads it to
     * pick pass or fail.
     */
    private boolean mSuccess = true;

    private Context mContext;
    private Resources mRes;
    private TextView mButtonBottomHint;

    /**
     * One storage volume: its path, whether it is mounted, removable, and backed by an SD or USB
     * disk.
     */
    class MountVolume {
        public String mPath;
        public boolean isMounted;
        public boolean isExternal;
        public boolean isSdcard;
        public boolean isUsb;
    };

    private ArrayList<MountVolume> mAllVolumes = new ArrayList<MountVolume>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.t_flash));
        setContentView(R.layout.test_sdcard);

		// Watches for mount broadcasts only in the non-smart mode; onDestroy unregisters the
		// receiver only if it was created.
		if (!LorreniaFactoryTest.smartSupported) {
	        IntentFilter filter = new IntentFilter();
	        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	        // Media broadcasts carry a file URI, so without this scheme the filter would not match
	        // them.
	        filter.addDataScheme("file");
	        sdcardReceive = new SdcardReceive();
	        registerReceiver(sdcardReceive, filter);
		}

        mContext = this;
        mRes = mContext.getResources();
        tv_dictresult = (TextView)findViewById(R.id.tv_havesdcard);
        tv_totalvol = (TextView)findViewById(R.id.tv_sdcardtotalvol);
        tv_availablevol = (TextView)findViewById(R.id.tv_sdcardavailvol);
        tv_dictresult2 = (TextView)findViewById(R.id.tv_havesdcard2);
        tv_totalvol2 = (TextView) findViewById(R.id.tv_sdcardtotalvol2);
        tv_availablevol2 = (TextView) findViewById(R.id.tv_sdcardavailvol2);
        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);

        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setText(R.string.hint_insert_sd);
        mButtonBottomHint.setVisibility(View.VISIBLE);



        getSdcardInfo();
    }


    /**
     * Rebuilds the volume list on each call, so a card inserted later is picked up when the
     * receiver calls this again.
     */
    private void getSdcardInfo(){

        initVolumes();

        String mInternalPath = "";
        String mSdcardPath = "";
        for (MountVolume mMountVolume : mAllVolumes) {
            Log.i(TAG, "mMountVolume:" + mMountVolume.mPath);
            // When several volumes match, the last one in the list wins each path.
            if (mMountVolume.isMounted && !mMountVolume.isExternal) {
                mInternalPath = mMountVolume.mPath;
            } else if (mMountVolume.isMounted && mMountVolume.isSdcard && mMountVolume.isExternal) {
                mSdcardPath = mMountVolume.mPath;
            }
        }

        Log.i(TAG, "mInternalPath:" + mInternalPath + " mSdcardPath:" + mSdcardPath);

        // An empty path means no matching mounted volume was found.
        boolean isInternalInserted = "".equals(mInternalPath) ? false : true;
        boolean isSdcardInserted = "".equals(mSdcardPath) ? false : true;

        if (isInternalInserted) {
            File file = new File(mInternalPath);
            tv_dictresult.setText(mRes.getString(R.string.str_havefoundsdcard1));
            tv_totalvol.setText(formatFileSize(file.getTotalSpace()));
            tv_availablevol.setText(formatFileSize(file.getUsableSpace()));
        } else {
            tv_dictresult.setText(mRes.getString(R.string.str_havenotfoundsdcard1));
        }
        if (isSdcardInserted) {
            File file = new File(mSdcardPath);
            tv_dictresult2.setText(mRes.getString(R.string.str_havefoundsdcard2));
            tv_totalvol2.setText(formatFileSize(file.getTotalSpace()));
            tv_availablevol2.setText(formatFileSize(file.getUsableSpace()));
        } else {
            tv_dictresult2.setText(mRes.getString(R.string.str_havenotfoundsdcard2));
        }

        // Both volumes must be present; the check on mTestSuccess keeps a later call from redoing
        // work once passed.
        if (isInternalInserted && isSdcardInserted && !mTestSuccess.isEnabled()) {
            mButtonBottomHint.setVisibility(View.GONE);
            mTestSuccess.setEnabled(true);
        } else {
            mSuccess = false;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Without smart support the result comes from a manual click or the mount receiver
        // instead.
        if (!LorreniaFactoryTest.smartSupported) {
            return;
        }

        Handler handler = new Handler();
        Runnable run = new Runnable() {

            @Override
            public void run() {
                if (mSuccess) {
                    if (isAutoTest()) {
                        mTestSuccess.performClick();
                    }
                }else{
                    if (isAutoTest()) {
                        mTestFail.performClick();
                    }
                }
            }
        };
        // Waits 800 ms, so the texts set in onCreate are on screen before the automatic click.
        handler.postDelayed(run, 800);
    }

    private class SdcardReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "action:" + intent.getAction());
            if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                getSdcardInfo();
            }
        }
    }

    /**
     * Uses decimal units with one decimal place: 1,500,000,000 gives "1.5 GB", 2,500 gives "2.5
     * KB", and 999 gives "999 B".
     */
    private final String formatFileSize(long size) {
        long GB = 1 * 1000 * 1000 * 1000;
        long MB = 1 * 1000 * 1000;
        long KB = 1 * 1000;
        String resultStr = "";

        if (size >= GB) {
            resultStr = String.format("%.1f GB", (float) size / GB);
        } else if (size >= MB) {
            float result = (float) size / MB;
            resultStr = String.format("%.1f MB", result);
        } else if (size >= KB) {
            float result = (float) size / KB;
            resultStr = String.format("%.1f KB", result);
        } else {
            resultStr = String.format("%d B", size);
        }

        return resultStr;
    }

    /**
     * Lists every storage volume the StorageManager reports and records mount state, removability
     * and disk type for each.
     */
    private final void initVolumes() {
        mAllVolumes.clear();

        StorageManager mStorageManager = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
        StorageVolume[] storageVolumeList = mStorageManager.getVolumeList();


        if (storageVolumeList != null && storageVolumeList.length > 0) {
            for (StorageVolume sv : storageVolumeList) {
                MountVolume mMountVolume = new MountVolume();
                // A volume with an empty path is left out of the list.
                if (!"".equals(sv.getPath())) {
                    mMountVolume.mPath = sv.getPath();
                    mMountVolume.isMounted = Environment.MEDIA_MOUNTED.equals(mStorageManager.getVolumeState(sv.getPath()));
                    mMountVolume.isExternal = sv.isRemovable();

                // findVolumeById is called for every listed volume; a volume it does not find is
                // treated as one with no backing disk.
                VolumeInfo info = mStorageManager.findVolumeById(sv.getId());
                DiskInfo disk = info == null ? null : info.getDisk();

                    // A volume without disk info is still listed, but isSdcard stays false, so it
                    // can only match as the internal path.
                    if (disk == null) {
                        mAllVolumes.add(mMountVolume);
                        continue;
                    }

                    disk.isAdoptable();
                    // Only a mounted, removable volume whose disk reports as SD counts as the SD
                    // card in getSdcardInfo.
                    mMountVolume.isSdcard = disk.isSd();
                    mMountVolume.isUsb = disk.isUsb();
                    mAllVolumes.add(mMountVolume);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (sdcardReceive != null) {
            unregisterReceiver(sdcardReceive);
        }
    }
}
