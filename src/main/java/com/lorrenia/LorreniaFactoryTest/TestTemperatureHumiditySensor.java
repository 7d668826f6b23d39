/*
 * Runs the factory check for the ambient temperature sensor and fills in temperature and humidity
 * readings. The Android sensor path is used only when both the default ambient-temperature sensor
 * and the file `dev/hshcal001` exist. Each event from that sensor updates the temperature text and
 * enables the pass button. A separate `TimerTask` reads humidity and temperature from sysfs files
 * on the timer's thread and posts them as a `SensorMsg` to a `Handler`, which updates both text
 * views on the UI thread. The parsed values live in the shared `temp`/`hum` fields, so a failed
 * read falls back to the last good or default value.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class TestTemperatureHumiditySensor extends LorreniaFactoryTestItemActivity {
    private static final String TAG = "TestTemperatureHumiditySensor";

    /**
     * Offset subtracted from both the sensor event value and the sysfs temperature; at 0 the
     * readings pass through unchanged.
     */
    private static final float CALIBRATE = 0;

    private SensorManager mSensorManager;
    private Sensor mTemperatureSensor = null;
    private TextView mTemperatureText;
    private TextView mHumidityText;

    private float mTemperature;
    private float mHumidity;
    private File mFile;
    private boolean isATF = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temperature_humidity_test);
        mTemperatureText = (TextView) findViewById(R.id.temperature);
        mHumidityText = (TextView) findViewById(R.id.humidity);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mTemperatureSensor = mSensorManager
                .getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        Log.i(TAG, "TemperatureSensor: " + mTemperatureSensor);
        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);

        // If this file is missing, the hardware-unavailable hint is shown here, and
        // `onResume`/`onPause` skip listener registration, so the pass button stays disabled.
        mFile = new File("dev/hshcal001");
        if(!mFile.exists()){
            TextView hint = (TextView) findViewById(R.id.button_bottom_hint);
            hint.setVisibility(View.VISIBLE);
            hint.setText(R.string.device_error_hw_not_available);
        }
    }

    private SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
                // `values[0]` of an ambient-temperature event is in degrees Celsius, as defined by
                // the Android sensor API.
                float temperature = event.values[0] - CALIBRATE;
                Log.i(TAG,"mTemp="+temperature);
                mTemperatureText.setText(getResources().getString(R.string.str_temperature)
                        + temperature);
                // Any single reading is enough to pass; the check only skips re-enabling an
                // already enabled button.
                if (!mTestSuccess.isEnabled()) {
                    mTestSuccess.setEnabled(true);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        // The same condition guards `onPause`, so the listener is unregistered only when it was
        // registered here.
        if (mTemperatureSensor != null && mFile.exists()) {
            mSensorManager.registerListener(mSensorEventListener,
                    mTemperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mTemperatureSensor != null && mFile.exists()) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops any further timer runs after the activity is gone. Nulling the field
        // guards against a second cancel.
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    private static final int MSG_SENSOR = 1;

    private Timer mTimer;
    /**
     * Defaults that are shown until a sysfs read parses successfully. After that they hold the
     * last parsed value between timer runs.
     */
    private float temp = 25;
    private float hum = 55;

    /**
     * The no-argument `Handler` binds to the looper of the thread that builds the activity, which
     * is the main thread. This lets the timer thread hand off view updates it may not make itself.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_SENSOR:
                    SensorMsg sensorMsg = (SensorMsg) msg.obj;
                    Log.i(TAG, "temp=" + sensorMsg.getTemp() + ",hum=" + sensorMsg.getHum());
                    mTemperatureText.setText(getResources().getString(R.string.str_temperature)
                            + sensorMsg.getTemp());
                    mHumidityText.setText(getResources().getString(R.string.str_humidity)
                            + sensorMsg.getHum());
                    break;

                default:
                    break;
            }
        }
    };

    private TimerTask task = new TimerTask() {

        public void run() {
            InputStream hInputStream = null;
            InputStream tInputStream = null;
            try {
                File hFile = new File("/sys/bus/platform/drivers/tempurature/humidity");
                hInputStream = new FileInputStream(hFile);
                // The buffer is sized by `available()` and filled by a single `read()`, so the
                // whole value is expected in one chunk.
                byte[] hbs = new byte[hInputStream.available()];
                hInputStream.read(hbs);
                String humText = new String(hbs);
                if (!humText.isEmpty()) {
                    // Strips the label so only the number remains, e.g. `"humidity: 55.2\n"`
                    // becomes `"55.2"` after `trim()`.
                    humText = humText.replace("humidity:", "");
                    hum = Float.valueOf(humText.trim());
                    Log.i(TAG, "HUM=" + hum);
                }
                File tFile = new File("/sys/bus/platform/drivers/tempurature/temp");
                tInputStream = new FileInputStream(tFile);
                byte[] tbs = new byte[tInputStream.available()];
                tInputStream.read(tbs);
                String tempText = new String(tbs);
                if (!tempText.isEmpty()) {
                    temp = Float.valueOf(tempText.trim());
                    // The sysfs value is in hundredths of a degree: `"2534"` parses to 2534 and
                    // becomes 25.34 with `CALIBRATE` at 0.
                    temp = temp / 100 - CALIBRATE;
                    Log.i(TAG, "TEMP=" + temp);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception:" + e.getMessage());
            } finally {
                try {
                    if (hInputStream != null) {
                        hInputStream.close();
                    }
                    if (tInputStream != null) {
                        tInputStream.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Exception:" + e.getMessage());
                }
            }

            // Copies the current `hum`/`temp` into a new object, so the handler shows a fixed pair
            // even if a later run changes the fields.
            SensorMsg msg = new SensorMsg();
            msg.setHum(hum);
            msg.setTemp(temp);
            Message message = new Message();
            message.what = MSG_SENSOR;
            message.obj = msg;
            handler.sendMessage(message);
        }
    };

    /**
     * Plain holder for one temperature/humidity pair passed from the timer task to the handler
     * through `Message.obj`.
     */
    class SensorMsg {
        private float temp;
        private float hum;

        public float getTemp() {
            return temp;
        }

        public void setTemp(float temp) {
            this.temp = temp;
        }

        public float getHum() {
            return hum;
        }

        public void setHum(float hum) {
            this.hum = hum;
        }

    }
}
