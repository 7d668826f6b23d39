/*
 * Runs a factory check of an attached thermal camera, driven by device-SDK callbacks: the SDK is
 * initialised in onStart, this activity registers for connect/disconnect events in onResume, and a
 * connection starts a preview whose frames are converted to a grayscale 60x80 bitmap and shown.
 * After 20 received frames the success button is enabled. The capture button toggles between the
 * live image and a frozen snapshot, shared with the frame callback through mIsPreview and
 * mLatestPreviewBitmap. Preview is stopped on pause, on disconnect and on destroy, and the
 * callback is unregistered on destroy.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.DeviceIntegration;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.PreviewCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LeptonTestActivity extends LorreniaFactoryTestItemActivity implements DeviceCallback {
    private final static String TAG = "LeptonTestActivity";

	private Device mDevice = null;

    private TextView mDeviceState;
    private TextView mFrameCount;
    private int frameCount;
    private ImageView mPreviewImageView;
    private Button mCaptureBtn;
    private String mStrFrameCount;
    /**
     * True shows each new frame; false freezes the view on a snapshot held in
     * mLatestPreviewBitmap.
     */
    private boolean mIsPreview = true;

    private Bitmap mLatestPreviewBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.lepton_test));
        setContentView(R.layout.test_lepton);

        Log.i(TAG, "onCreate");

        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);

        mDeviceState = (TextView)findViewById(R.id.lepton_device_state);
        mFrameCount = (TextView)findViewById(R.id.lepton_frame_count);
        mPreviewImageView = (ImageView) findViewById(R.id.lepton_previewImage);
        mCaptureBtn = (Button) findViewById(R.id.lepton_capture_btn);

        mCaptureBtn.setEnabled(false);
        mCaptureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to capture recycles any earlier snapshot and nulls it, so the next
                // frame posted takes a fresh copy instead of showing the old one.
                if (mIsPreview){
                    if ((mLatestPreviewBitmap != null) && !(mLatestPreviewBitmap.isRecycled() )) {
                        mLatestPreviewBitmap.recycle ();
                        mLatestPreviewBitmap = null;
                    }
                    mIsPreview = false;
                    mCaptureBtn.setText (R.string.lepton_preview);
                }
                else {
                    mIsPreview = true;
                    mCaptureBtn.setText (R.string.lepton_capture);
                }
            }
        });

        mStrFrameCount = getResources().getString(R.string.lepton_frame_count);

        mDeviceState.setText(R.string.lepton_state_connecting);
    }

    @Override
    public void onResume() {
        super.onResume();
        DeviceIntegration.registerDeviceCallback(this);

        Log.i(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i(TAG, "onPause");

        if (mDevice != null) {
            mDevice.stopPreview();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
        // Initialisation happens here, before onResume registers this activity as the callback.
        DeviceIntegration.init(LeptonTestActivity.this, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestroy");

        if (mDevice != null) {
            mDevice.stopPreview();
        }

        DeviceIntegration.unregisterDeviceCallback(this);
    }

    @Override
    public void onDeviceConnected(Device device) {
        mDevice = device;
        // One bitmap per connection, reused for every frame; 60x80 ARGB_8888 needs 4800 pixels, or
        // 19200 bytes.
        final Bitmap previewBitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);

        mDevice.startPreview(new PreviewCallback() {

            // Shadows the activity's frameCount field; this counter drives the displayed count and
            // the 20-frame threshold, and restarts at zero with each new connection.
            long frameCount = 0;

            short[] thermalPixelData(byte[] thermalFrame)
            {
                short[] thermal_data = new short[(thermalFrame.length /2)];
                // Reads the frame as little-endian 16-bit samples, two bytes per value, so a
                // 9600-byte frame yields 4800 values; an odd trailing byte is dropped.
                ByteBuffer.wrap(thermalFrame).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(thermal_data);
                return thermal_data;
            }

            int[] thermalPixelValues(byte[] thermalFrame)
            {
                short[] values = thermalPixelData(thermalFrame);
                int[] pixelValues = new int[values.length];

                for(int i = (values.length - 1); i >= 0; i--)
                {
                    // Masking treats each sample as unsigned, so a raw 0xFFFF becomes 65535 rather
                    // than -1.
                    pixelValues[i] = values[i] & 0xffff;
                }
                return pixelValues;
            }

            // Scales the raw 16-bit values to 0..255 grayscale between the frame's min and max.
            private byte[] convertThermalToRgba(byte[] frameData, int width, int height) {
                int[] thermalPixelValues = thermalPixelValues(frameData);

                byte[] rgba = new byte[thermalPixelValues.length * 4];
                int min = 0xffff;
                int max = 0;

                for (int pixelValue : thermalPixelValues) {
                    min = Math.min(min, pixelValue);
                    max = Math.max(max, pixelValue);
                }

                // A flat frame (max equal to min) would divide by zero; with delta at least 1,
                // every pixel maps to 0.
                int delta = Math.max(max - min, 1);

                for (int i = 0; i < thermalPixelValues.length; i++) {
                    // Example: min 1000, max 1510 gives delta 510; a value of 1255 becomes (255 *
                    // 255) / 510 = 127, mid gray.
                    int adjustedVal = ((thermalPixelValues[i] - min) * 255) / delta;
                    // Alpha at offset 3 is always 255 so every pixel is opaque; the three colour
                    // bytes are equal, giving gray.
                    rgba[4 * i + 3] = (byte) 255;
                    rgba[4 * i + 2] = (byte) adjustedVal;
                    rgba[4 * i + 1] = (byte) adjustedVal;
                    rgba[4 * i + 0] = (byte) adjustedVal;
                }

                return rgba;
            }

            @Override
            public void onReceivedFrame(final byte[] frame) {
                frameCount ++;

                if(frameCount >= 20){
                    mTestSuccess.setEnabled(true);
                }
                mFrameCount.setText(mStrFrameCount + frameCount);

                // Each 16-bit value becomes four bytes, so 4800 values fill the 19200-byte bitmap
                // exactly.
                previewBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(convertThermalToRgba (frame, previewBitmap.getWidth(), previewBitmap.getHeight())));

                mPreviewImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsPreview) {
                            mPreviewImageView.setImageBitmap(previewBitmap);
                        }
                        else {
                            // The first posted update after freezing only takes the copy; later
                            // updates show that same snapshot until preview is resumed.
                            if (mLatestPreviewBitmap == null) {
                                mLatestPreviewBitmap = Bitmap.createBitmap(previewBitmap);
                            }
                            else {
                                mPreviewImageView.setImageBitmap(mLatestPreviewBitmap);
                            }
                        }
                    }
                });
            }
        });

        setConnectedState();
    }

    @Override
    public void onDeviceDisconnected() {
        // Runs before mDevice is cleared so that setDisconnectedState can still stop the preview.
        setDisconnectedState();
        mDevice = null;
    }

    private void setConnectedState() {
        Log.i(TAG, "setConnectedState");
        // Keeps the display awake while a device is connected; cleared again on disconnect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mDeviceState != null) {
            mDeviceState.setText(R.string.lepton_state_connected);
            frameCount = 0;
        }

        if (mCaptureBtn != null) {
            mCaptureBtn.setEnabled(true);
        }
    }

    private void setDisconnectedState() {
        Log.i(TAG, "setDisconnectedState");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mDevice != null) {
            mDevice.stopPreview();
            
        }
        if (mDeviceState != null) {
            mDeviceState.setText(R.string.lepton_state_disconnected);
            frameCount = 0;
            
        }

        if (mCaptureBtn != null) {
            mCaptureBtn.setEnabled(false);
        }
    }
}
