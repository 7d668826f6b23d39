package com.lorrenia.LorreniaFactoryTest;

import android.os.Bundle;

/**
 * Second back (main2) camera: the main camera test on the second back camera of the kernel's
 * camera list.
 */
public class LorreniaTestMain2Camera extends LorreniaTestMainCamera {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so anything the main camera test does there already uses index
        // 1, the second camera in the list.
        mCameraIndex = 1;
        super.onCreate(savedInstanceState);
        int strId = R.string.dual_camera_main2;
        // Under the "BB" back dual-camera plan this camera gets its own title.
        if (LorreniaFactoryTestItem.isDualCameraSupported
                && "BB".equalsIgnoreCase(LorreniaFactoryTestItem.mBackDualCamPlan)) {
            strId = R.string.dual_camera_main_bb2;
        }
        setTitle(getString(strId));
    }
}
