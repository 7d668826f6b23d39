package com.lorrenia.LorreniaFactoryTest;

import android.os.Bundle;
import android.os.SystemProperties;

/**
 * Third back (main3) camera: the main camera test on the third back camera of the kernel's
 * camera list.
 */
public class LorreniaTestMain3Camera extends LorreniaTestMainCamera {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Index 2 is the third camera in the list; it is set before super.onCreate so the
        // inherited setup already uses it.
        mCameraIndex = 2;
        super.onCreate(savedInstanceState);
        int strId = R.string.dual_camera_main_bayer3;
        // the same relabelling as the item list uses
        if (SystemProperties.getBoolean("ro.main3_convert_main2", false)) {
            strId = R.string.dual_camera_main_bb2;
        }
        setTitle(getString(strId));
    }
}
