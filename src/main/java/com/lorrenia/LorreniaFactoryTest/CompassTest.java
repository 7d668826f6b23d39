/*
 * Runs a factory test screen for the magnetic compass. An orientation sensor listener stores each
 * azimuth as a negated target angle, and a 20 ms Handler loop eases the shown angle toward it,
 * rotates CompassView and writes a heading label and whole degrees. CompassView reports back
 * through mCallBackHandler once the device has been turned far enough, and that enables the pass
 * button. A calibration mode swaps in an animated guide; it ends on high sensor accuracy, on Back,
 * or, if armed on entry, on a timed pitch sequence. onResume registers the listener and starts the
 * loop, and onPause stops both.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

public class CompassTest extends LorreniaFactoryTestItemActivity implements
View.OnClickListener {

    private static final String LOG = "CompassTest";
    private LinearLayout mShowCompassLayout;
    private TextView mOrientation;
    private CompassView mPointer;
    private TextView mDegreesText;
    private LocationManager mLocationManager;
    private Sensor mOrientationSensor;
    private SensorManager mSensorManager;
    /**
     * Angle currently drawn, kept in [0, 360) and moved toward mTargetDirection a little on each
     * tick of mCompassViewUpdater.
     */
    private float mDirection;
    /**
     * Latest azimuth, negated and normalized: an azimuth of 90 is stored as 270, and
     * updateDirection negates it back for the label.
     */
    private float mTargetDirection;
    /**
     * Set in onPause so the updater loop stops reposting itself; cleared again in onResume.
     */
    private boolean mStopDrawing;
    private boolean mChinese = false;
    protected final Handler mHandler = new Handler();
    /**
     * Cap applied to the per-tick distance before the interpolation input is chosen.
     */
    private final float MAX_ROTATE_DEGREE = 1.0f;
    private AccelerateInterpolator mInterpolator;
    private ImageView mCalibrateAnimateBackground;
    /**
     * True while the calibration layout is shown; it guards enter and exit so that repeated calls
     * do nothing.
     */
    private boolean mCalibrateMode;
    private ImageView mCalibrateImageView;
    private AnimationDrawable mAnimationDrawable;
    private FrameLayout mCalibrateLayout;
    private TextView mCalibrateTipTextView;
    private Button mCalibrateButton;
    /**
     * Step of the pitch sequence in calibration mode: 0 idle, 1 pitch went negative, 2 pitch back
     * in (0, 40), 3 pitch beyond 55.
     */
    private float mCalibrateDirection=0;
    private float mValues[];
    private File mFile;
    /**
     * -1 means no accuracy report since the last onResume; enterCalibrateCompass treats it like
     * high accuracy.
     */
    private int mAccuracy=-1;
    /**
     * Read once when the class loads; together with mG61Config it selects the g61 layout and
     * larger button text.
     */
    public final static boolean mG63Test = SystemProperties.getBoolean("ro.agui.g63.compass.test",false);
    private TextView mButtonBottomHint;
    /**
     * Set on entering calibration only when accuracy was high or unknown; only then can the pitch
     * sequence end calibration with success.
     */
    private boolean mCalibrateNext;
    /**
     * Intent action that selects the pcba and mmi1 to mmi4 variants below and in CompassView.
     */
    private String mTestItemAction;

    protected Runnable mCompassViewUpdater = new Runnable() {
        public void run() {
            // Reposting happens only inside this check, so once mStopDrawing is set the loop ends
            // after the current tick.
            if (mPointer != null && !mStopDrawing) {
                if (mDirection != mTargetDirection) {

                    // calculate the short routine to target from current
                    // direction
                    float to = mTargetDirection;
                    // Takes the shorter way round. From 10 toward 350 the gap is 340, so the
                    // target shifts to -10 and the gap becomes -20.
                    if (to - mDirection > 180) {
                        to -= 360;
                    } else if (to - mDirection < -180) {
                        to += 360;
                    }

                    float distance = to - mDirection;
                    // Clamps the step to plus or minus MAX_ROTATE_DEGREE, which decides the
                    // interpolation input below.
                    if (Math.abs(distance) > MAX_ROTATE_DEGREE) {
                        distance = distance > 0 ? MAX_ROTATE_DEGREE
                                : (-1.0f * MAX_ROTATE_DEGREE);
                    }
                    // With distance already clamped, the input is 0.3, which
                    // AccelerateInterpolator squares to 0.09. Each tick therefore moves 9% of the
                    // remaining gap: from 0 toward 350 the result is 0 + (-10 × 0.09) = -0.9,
                    // normalized to 359.1.
                    mDirection = normalizeDegree(mDirection + ((to - mDirection) * mInterpolator
                            .getInterpolation(Math.abs(distance) > MAX_ROTATE_DEGREE ? 0.4f
                                    : 0.3f)));
                    mPointer.updateDirection(mDirection);
                }

                // The label is refreshed on every tick, even when the pointer already sits on its
                // target.
                updateDirection();

                // A 20 ms delay gives about 50 updates per second while the screen is resumed.
                mHandler.postDelayed(mCompassViewUpdater, 20);

            }
        }
    };

    private long mCalibrateStartTime = 0;

    /**
     * History of recent azimuth readings, cleared to zeros in onResume.
     */
    private float mValueArray[] = new float[10];

    private SensorEventListener mOrientationSensorEventListener = new SensorEventListener() {

        public void onSensorChanged(SensorEvent event) {
            // The azimuth is negated so that rotating the dial by this angle turns it opposite to
            // the device heading.
            float direction = -1.0f * event.values[0];
            mTargetDirection = normalizeDegree(direction);
            mValues = event.values;
            mValueArray[0] = mValues[0];
            // The newest azimuth is written to index 0 and then everything shifts one slot toward
            // the end. Indices 0 and 1 both hold the newest value, and the oldest reading falls
            // off.
            System.arraycopy(mValueArray, 0, mValueArray, 1, mValueArray.length -1);

            if (mCalibrateMode){
                Log.i("agoldfactory"," mValues[] = " + mValues[1] + "  mCalibrateDirection = " + mCalibrateDirection);
                // This test means pitch (values[1]) is below zero. It runs on every event, so a
                // negative pitch at any later step puts the sequence back at 1, while the start
                // time stays from the first one.
                if (mValues[1] + 90 < 90) {
                    mCalibrateDirection = 1;
                    if (mCalibrateStartTime == 0) {
                        mCalibrateStartTime = SystemClock.elapsedRealtime();
                    }
                }

                // Pitch must next come back into (0, 40) and then exceed 55; each check only
                // advances from the step just before it.
                if (mCalibrateDirection == 1 && mValues[1] > 0 && mValues[1] < 40) {
                        mCalibrateDirection = 2;
                }
                if (mCalibrateDirection == 2 && mValues[1] > 55) {
                        mCalibrateDirection = 3;
                }

                // Finishes no sooner than 6 s after the first negative pitch. The sequence resets,
                // and it closes calibration with success only when mCalibrateNext was set on
                // entry; otherwise it can start over.
                if (mCalibrateDirection == 3 && (SystemClock.elapsedRealtime() - mCalibrateStartTime) >= 6000) {
                    mCalibrateDirection = 0;
                    mCalibrateStartTime = 0;
                    if (mCalibrateNext) {
                        exitCalibrateCompass(true);
                    }
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.d(LOG, " accuracy = " + accuracy);
            mAccuracy = accuracy;
            // UNRELIABLE and LOW both land here. The tip is not shown during calibration, and
            // entering calibration hides it.
            if (accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                if (!mCalibrateMode) {
                    mCalibrateTipTextView.setVisibility(View.VISIBLE);
                }
            } else if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH){
                exitCalibrateCompass(true);
                mCalibrateTipTextView.setVisibility(View.GONE);
            } else {
                mCalibrateTipTextView.setVisibility(View.GONE);
            }
        }
    };

	@Override
	public void onClick(View v) {
	    // Only mCalibrateButton is registered with this listener in onCreate.
	    if (v == mCalibrateButton) {
            enterCalibrateCompass();
        }
	}
      
    private void updateDirection() {
    	String directionText = "";
        float direction;
        // Undoes the negation from onSensorChanged to get the heading: a stored 270 becomes 90.
        direction = normalizeDegree(mTargetDirection * -1.0f);

        // East/west and north/south are tested separately, so labels combine. Heading 45 gives the
        // east text then the north text, and 90 gives east only; exact boundaries such as 22.5
        // match neither east nor west.
        if (direction > 22.5 && direction < 157.5) {
        	directionText += getResources().getText(R.string.str_compass_east);
        } else if (direction > 202.5 && direction < 337.5) {
        	directionText += getResources().getText(R.string.str_compass_west);
        }

        if (direction > 112.5 && direction < 247.5) {
        	directionText += getResources().getText(R.string.str_compass_south);
        } else if (direction < 67.5 || direction > 292.5) {
        	directionText += getResources().getText(R.string.str_compass_north);
        }

        mOrientation.setText(directionText);
        // The cast truncates, so 359.9 is shown as 359.
        int degrees = (int) direction;
        mDegreesText.setText(degrees + "");
    }

	@Override
	public void onBackPressed() {
		// The first Back press leaves calibration without success feedback; a later press closes
		// the screen.
		if (mCalibrateMode) {
            exitCalibrateCompass(false);
            return;
        }
		super.onBackPressed();
	}

    private void enterCalibrateCompass() {
        if (!mCalibrateMode) {
            // Arms the pitch-sequence exit only when accuracy is high or has not been reported
            // since resume.
            if (mAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH
                    || mAccuracy == -1) {
                mCalibrateNext = true;
            }
            mCalibrateMode = true;
            mShowCompassLayout.setVisibility(View.GONE);
            mCalibrateLayout.setVisibility(View.VISIBLE);
            // This is the AnimationDrawable taken from mCalibrateImageView in onCreate; exit stops
            // it.
            mAnimationDrawable.start();
            mCalibrateTipTextView.setVisibility(View.GONE);
        }
    }

    private void exitCalibrateCompass(boolean success) {
        if (mCalibrateMode) {
            mCalibrateMode = false;
            mAnimationDrawable.stop();
            mShowCompassLayout.setVisibility(View.VISIBLE);
            mCalibrateLayout.setVisibility(View.GONE);
            mCalibrateNext = false;
            // Success gives a 1 s vibration and a toast; a Back exit only restores the compass
            // layout.
            if (success) {
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
                Toast.makeText(this, R.string.str_compass_calibrate_sucess, Toast.LENGTH_LONG).show();
                // In the mmi1 flow, CompassView ignores rotation until setOK(true). A successful
                // calibration unlocks arc drawing and tracking one second later.
                if ("new.test.from.mmi1".equals(mTestItemAction) && LorreniaFactoryTest.mDflConfig) {
                    new Handler().postDelayed(new Runnable(){

                        @Override
                        public void run() {
                            mPointer.setOK(success);
                        }

                    }, 1000);
                }

            } 
        }
    }

	private float normalizeDegree(float degree) {
    	// Adding 720 keeps inputs down to -720 non-negative before the modulo, giving [0, 360).
    	// For example, -90 becomes 270 and 370 becomes 10.
    	return (degree + 720) % 360;
    }

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTestItemAction = getIntent().getAction();
		// The g61 layout is used when either the g61 config flag or the g63 system property is
		// set.
		if (LorreniaFactoryTestItem.mG61Config || mG63Test) {
            setContentView(R.layout.g61_lorrenia_compass);
        } else {
            setContentView(R.layout.lorrenia_compass);
        }
		mPointer = (CompassView) findViewById(R.id.pointer);
		mOrientation = ((TextView) findViewById(R.id.orientation));
		mDegreesText = ((TextView) findViewById(R.id.latitude));
		mCalibrateImageView = (ImageView) findViewById(R.id.calibrate_animation);
        mCalibrateTipTextView = (TextView) findViewById(R.id.need_calibrate_text);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mOrientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		mCalibrateLayout = (FrameLayout) findViewById(R.id.calibrate_layout);
	    // A Chinese default locale selects the localized dial and guide images below.
	    mChinese = TextUtils.equals(Locale.getDefault().getLanguage(), "zh");
		mPointer.setBackgroundResource(R.drawable.background_compass);
        mTestSuccess = ((Button) findViewById(R.id.buttom_button_1));
        if (LorreniaFactoryTestItem.mG61Config || mG63Test) {
            mTestSuccess.setTextSize(20);
        }
        // Pass stays disabled until mCallBackHandler receives a message from CompassView.
        mTestSuccess.setEnabled(false);
        mTestFail = ((Button) findViewById(R.id.buttom_button_2));
        if (LorreniaFactoryTestItem.mG61Config || mG63Test) {
            mTestFail.setTextSize(20);
        }
        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
        // The pcba action gets its own hint text; every other action gets the general one.
        if ("new.test.from.pcba".equals(mTestItemAction)) {
        	mButtonBottomHint.setText(R.string.compass_new_notify_pcba);
        } else {
            mButtonBottomHint.setText(R.string.compass_new_notify);
        }
        mButtonBottomHint.setVisibility(View.VISIBLE);
		mCalibrateAnimateBackground = (ImageView) findViewById(R.id.calibrate_background);
        if (mChinese) {
			mPointer.setImageResource(R.drawable.compass_cn);
			mCalibrateAnimateBackground.setImageResource(R.drawable.guide_cn);
        } else {
			mPointer.setImageResource(R.drawable.compass);
            mCalibrateAnimateBackground.setImageResource(R.drawable.guide);
        }
        // The default factor is 1, so getInterpolation returns the square of its input.
        mInterpolator = new AccelerateInterpolator();
        mDirection = 0.0F;
        mTargetDirection = 0.0F;

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
               
        mShowCompassLayout = (LinearLayout) findViewById(R.id.show_compass);
        mCalibrateMode = false;
        // The cast requires the calibrate_animation image to be an AnimationDrawable; otherwise it
        // throws ClassCastException here.
        mAnimationDrawable = (AnimationDrawable) mCalibrateImageView.getDrawable();
        
        mCalibrateButton = (Button) findViewById(R.id.buttom_button_3);
        if (LorreniaFactoryTestItem.mG61Config || mG63Test) {
            mCalibrateButton.setTextSize(20);
        }
       
        mCalibrateButton.setVisibility(View.VISIBLE);
        mCalibrateButton.setText(R.string.str_compass_calibration);
        mCalibrateButton.setOnClickListener(this);
        // Passes the callback and the action, so CompassView can pick its rotation threshold and
        // apply the mmi1 gating.
        mPointer.setHandler(mCallBackHandler,mTestItemAction);
        // Whether this path exists decides if the listener is registered in onResume and onPause.
        // If it is absent, the hint reports missing hardware and calibration is hidden.
        mFile = new File("dev/msensor");
        if (!mFile.exists()) {
            TextView textView = (TextView) findViewById(R.id.button_bottom_hint);
            textView.setVisibility(View.VISIBLE);
            textView.setText(R.string.device_error_hw_not_available);
            mCalibrateButton.setVisibility(View.GONE);
        }
       // mmi1 enters calibration on its own 50 ms after creation; mmi2 to mmi4 hide the
       // calibration button instead.
       if("new.test.from.mmi1".equals(mTestItemAction) && LorreniaFactoryTest.mDflConfig){
            new Handler().postDelayed(new Runnable(){

                @Override
                public void run() {
                    enterCalibrateCompass();
                }

            }, 50);
        }else if(("new.test.from.mmi2".equals(mTestItemAction) ||
        "new.test.from.mmi3".equals(mTestItemAction) ||
        "new.test.from.mmi4".equals(mTestItemAction)) && LorreniaFactoryTest.mDflConfig){
            mCalibrateButton.setVisibility(View.GONE);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the history, the pitch step and the accuracy on each resume, so that no
		// calibration progress carries over.
		for (int i = 0; i < mValueArray.length; i++) {
            mValueArray[i] = 0;
        }
        mCalibrateDirection = 0;
        mAccuracy = -1;
        // Uses the same condition as onPause, so registration and unregistration stay paired.
        if(mOrientationSensor != null && mFile.exists()){
            mSensorManager.registerListener(mOrientationSensorEventListener,
                    mOrientationSensor, SensorManager.SENSOR_DELAY_GAME);
        }
		mStopDrawing = false;
        // mStopDrawing is cleared first so the restarted loop keeps reposting.
        mHandler.postDelayed(mCompassViewUpdater, 20);
	}

	@Override
	protected void onPause() {
		super.onPause();

        if(mOrientationSensor != null && mFile.exists()){
            mSensorManager.unregisterListener(mOrientationSensorEventListener);
        }
        // The updater sees this flag on its next tick and stops reposting.
        mStopDrawing = true;
	}

    // Enables the pass button once the compass view reports enough rotation.
    public Handler mCallBackHandler = new Handler() {
        public void handleMessage(Message msg) {
            // CompassView sends a message on every draw past its threshold, so this check ignores
            // the repeats.
            if (!mTestSuccess.isEnabled()) {
                mTestSuccess.setEnabled(true);
            }
        };
    };
}
