/*
 * Embeds an FM radio screen from another installed package as a child activity: onCreate loads
 * that package's code, starts its activity through a LocalActivityManager and adds the child's
 * window view to this layout. The host's resume, pause and destroy calls are forwarded to the
 * manager, so the child follows the same lifecycle. If the package or class cannot be loaded, the
 * error is only logged and the container stays empty; this class never enables the success button.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

public class FMTestActivity extends LorreniaFactoryTestItemActivity {
    private static final String TAG = "FMTestActivity";
    private LocalActivityManager mLocalActivityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_layout);
        mLocalActivityManager = new LocalActivityManager(this, false);
        mLocalActivityManager.dispatchCreate(savedInstanceState);

        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);

        LinearLayout mtkFMView = (LinearLayout) findViewById(R.id.mtk_fm);
        try {
            // Load the MediaTek FM radio activity from its own package and embed its window
            Context fmContext = this.createPackageContext(
                    "com.mediatek.FMRadio", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            ClassLoader cl = fmContext.getClassLoader();
            Class cls = cl.loadClass("com.mediatek.FMRadio.FMRadioActivity");
            Intent intent = new Intent(fmContext, cls);

            // startActivity returns the child's Window, and its decor view is what gets added to
            // the container.
            mtkFMView.addView(mLocalActivityManager.startActivity("mtk_fm",
                    intent).getDecorView());
        } catch (Exception e) {
            Log.i(TAG, "onCreate e = " + e.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLocalActivityManager.dispatchResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing isFinishing tells the manager whether the child should be finished along with
        // the host.
        mLocalActivityManager.dispatchPause(isFinishing());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLocalActivityManager.dispatchDestroy(true);
    }
}
