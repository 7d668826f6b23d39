/*
 * Runs a GPS factory test screen: it makes sure the GPS provider is on, listens for satellite
 * status, and checks each status report against SNR thresholds to enable or click the pass button.
 * A background thread ticks once a second. Each tick adds to mElapsedMillis and posts a message,
 * which the main-thread handler turns into the elapsed-time label; on the PCBA automatic path it
 * also forces a fail after 60 seconds. setSatelliteStatus fills the per-satellite arrays, collects
 * PRNs into two maps, updates the count label and passes the list to GpsListView for drawing.
 * haveover and mExit are shared between the timer thread and the UI side, and either one stops the
 * timer.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class GPSTestAct extends LorreniaFactoryTestItemActivity {

	
	private TextView tv_gps_title, tv_gps_amount, tv_gps_costtime;

	private Context mContext;

	private Resources mRes;

	private Handler mHandler;

	private LooperThread mUpdateTime;

	/**
	 * Serves both as the tick interval in milliseconds and as the message code that the handler
	 * checks.
	 */
	private final static int UPDATETHETIME = 1000;

	/**
	 * Only LooperThread writes this; the handler reads it to format the label and to test the
	 * 60-second limit.
	 */
	private long mElapsedMillis = 0;
	
	int ephemerisMask = 0;
	int almanacMask = 0;
	/**
	 * Rebuilt on every satellite report: bit (PRN - 1) is set for each satellite used in the fix,
	 * so PRN 5 sets bit 4 (value 16).
	 */
	int mUsedInFixMask = 0;

	int mTTFF = 0;

	int mSatellites = 0;

	int mTotalTimes = 0;

	int mCurrentTimes = 0;

	int iTestInterval = 0;

	float mMeanTTFF = 0;
	/**
	 * Parallel arrays indexed by position in the latest report, holding at most 24 satellites;
	 * entries at or past mSatellites keep values from earlier, longer reports.
	 */
	int[] mPnrs = new int[24];
	float[] mSnrs = new float[24];
	float[] mElevation = new float[24];
	float[] mAzimuth = new float[24];

	static int mNewMsgCount=0;
	static int mCounterNum=0;

	Toast mPrompt = null;
	Toast mStatusPrompt = null;

	boolean mShowLoc = false;

	boolean mShowStatus = false;

	boolean mbNmeaStart = false;

	boolean mFirstFix = false;

	boolean mbNeed3DFix = false;

	boolean mbTestRunning = false;

	boolean mbExit = false;

	String txt_padding = "   ";

	boolean mbRunInBG = false;
	
	GpsListView  mListView;
	private LocationManager mLm;
	
	public static final boolean mG35= SystemProperties.getBoolean("ro.agui.33.g35",false);
	
	boolean mProviderIsDisable;
	private Map<Integer, Float> mStrongSatellites = new HashMap<Integer, Float>();//信号强度大于等于40的卫星的数量统计
	private final float SNR_STRONG =40;//信号强度标准
	/**
	 * Read from a system property with a default of 5; this is the number of distinct PRNs at SNR
	 * 40 or more needed outside the PCBA path.
	 */
	private final int SATELLITE_MIN = SystemProperties.getInt("ro.agui.satellite.count", 5);
	private Map<Integer, Float> mGoodSatellites = new HashMap<Integer, Float>();//信号强度大于等于35的卫星的数量统计
	private final float SNR_GOOD = 35;
	
	
	private boolean haveover ;//测试时间是否结束
	/**
	 * The intent action; the value "new.test.from.pcba" selects the PCBA behaviour in both the
	 * handler and setSatelliteStatus.
	 */
	private String mTestItemAction;
	/**
	 * Set by onDestroy and polled by the timer loop and the PCBA branch of the handler.
	 */
	private boolean mExit = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		mTestItemAction=intent.getAction();
		setTitle(getString(R.string.gps));
		setContentView(R.layout.gpstest);
		mExit = false;
		mContext = this;
		mRes = mContext.getResources();
		tv_gps_title = (TextView) findViewById(R.id.tv_gps_title);
		tv_gps_amount = (TextView) findViewById(R.id.tv_gps_amount);
		tv_gps_costtime = (TextView) findViewById(R.id.tv_gps_costtime);
		mListView= (GpsListView)findViewById(R.id.snrListView);
		tv_gps_amount.setText("0");
		mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
		mTestFail = (Button) findViewById(R.id.buttom_button_2);
		// The pass button starts disabled, so the handler's timeout fails the test only while no
		// satellite criterion has been met.
		mTestSuccess.setEnabled(false);
		// 更新测试时间
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == UPDATETHETIME) {

					 if("new.test.from.pcba".equals(mTestItemAction)){//true为自动测试
						 // After onDestroy, any ticks still queued in PCBA mode return before
						 // touching views.
						 if(mExit) return;
						  Log.i("gpstest_abcdf", "millseconds:"+mElapsedMillis);
					// mElapsedMillis advances by 1000 per tick, so the 60th tick reaches 60000; the
					// fail click happens only while the pass button is still disabled.
					if (mElapsedMillis >= 60000&&isAutoTest()) {

						haveover = true;
						if (!mTestSuccess.isEnabled()) {
							mTestFail.performClick();

						}// add for pcbatest
					  }
					 }
					String str = Utils.formatElapsedTime(mContext, mElapsedMillis);

					tv_gps_costtime.setText(str);
				}
				super.handleMessage(msg);
			}

		};
		tv_gps_costtime.setText(Utils.formatElapsedTime(this, 0));
		haveover = false;
		// The timer starts before the provider check, so time keeps counting even when GPS cannot
		// be turned on.
		mUpdateTime = new LooperThread();
		mUpdateTime.start();
		
		mLm = (LocationManager) mContext.getSystemService(
			    Context.LOCATION_SERVICE);
			  if (!mLm.isProviderEnabled(LocationManager.GPS_PROVIDER))// gps没打开
			  {
			       // Tries to switch GPS on through secure settings and then checks again;
			       // listeners are registered only if that check passes, otherwise no satellite
			       // reports arrive and only the timer runs.
			       Settings.Secure.setLocationProviderEnabled(mContext.getContentResolver(),
			    		   LocationManager.GPS_PROVIDER, true);//强制打开GPS
			       if (mLm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {//gps打开成功
					 tv_gps_title.setText(mRes.getString(R.string.str_gps_opensuccessed));
					 // A minimum time and distance of 0 request every update, but the location
					 // callbacks are empty; the test's data comes only through mGpsListener.
					 mLm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
							   0, mLocListener); 
					mLm.addGpsStatusListener(mGpsListener);
				} else {
					//gps打开失败
					tv_gps_title.setText(mRes.getString(R.string.str_gps_openfailed));

				}
			  }//gps已经打开
			  else {
				tv_gps_title.setText(mRes.getString(R.string.str_gps_opensuccessed));
				mLm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
						   0, mLocListener); 
				mLm.addGpsStatusListener(mGpsListener);
			}
		     }
	
	/**
	 * Called for each satellite-status event. It copies up to 24 satellites into the arrays, adds
	 * strong and good PRNs to the maps, updates the count label, applies the pass rule for the
	 * current mode and hands the full list to mListView.
	 */
	public void setSatelliteStatus(Iterable<GpsSatellite> iSatList) {
		int index = 0;
		synchronized (this) {	
			mUsedInFixMask = 0;
			for (GpsSatellite satellite: iSatList) {
				// The cap matches the array size; the break also skips the map updates for any
				// satellites after the 24th.
				if (index == 24) {
					break;
				}
				mPnrs[index] = satellite.getPrn();
				mSnrs[index] = satellite.getSnr();
				mElevation[index] = satellite.getElevation();
				mAzimuth[index] = satellite.getAzimuth();
				if (satellite.usedInFix()) {
					mUsedInFixMask |= (1 << (mPnrs[index]-1));
				}
				index++;
				// Both satellite maps are keyed by PRN and never cleared, so a satellite counts once
				// however many reports arrive, and keeps counting after its signal drops.
				if(satellite.getSnr()>=SNR_STRONG) {//信号强度大于等于40的卫星数量统计,并存到Map
					mStrongSatellites.put(satellite.getPrn(),satellite.getSnr());
				}
				if(satellite.getSnr()>=SNR_GOOD) {//信号强度大于等于35的卫星数量统计,并存到Map
					mGoodSatellites.put(satellite.getPrn(),satellite.getSnr());
				}
			}

			mSatellites = index;
			int satels = 0;
			for (int i=0; i<index; i++) {
				if (mSnrs[i]>5) satels++;
			}
			// Shows the number of satellites in this report, capped at 24, not the number of
			// strong satellites.
			tv_gps_amount.setText(mSatellites+"");
			 	if("new.test.from.pcba".equals(mTestItemAction) && isAutoTest()){//true为自动测试
						// The factory PCBA automatic path needs at least 2 satellites at SNR 40 or
						// more and at least 3 at SNR 35 or more; any satellite in mStrongSatellites is
						// also in mGoodSatellites.
						if(mStrongSatellites.size()>=2 && mGoodSatellites.size() >=3) {//若信号强度大于等于40的卫星数大于等于2且大于等于35的卫星数大于等于3，则测试自动通过
						haveover = true;
						mTestSuccess.setEnabled(true);
						mTestSuccess.performClick();
					  }
				 }else if(isAutoTest()) {
					 if(mStrongSatellites.size()>=SATELLITE_MIN){//测试通过按钮点亮
						 	mTestSuccess.setEnabled(true);
						 	mTestSuccess.performClick();
					  }
				}else if(mStrongSatellites.size()>=SATELLITE_MIN){//测试通过按钮点亮
				    mTestSuccess.setEnabled(true);
			}
			 // The view receives the whole iterable, so it can draw more satellites than the 24
			 // counted above.
			 mListView.setSatelliteStatus(iSatList);
			 mListView.invalidate();

		}
	}
		
	
	class LooperThread extends Thread {
		@Override
		public void run() {
			super.run();
			// The loop stops when haveover becomes true, on the PCBA timeout or the PCBA pass, or
			// once onDestroy has set mExit.
			while (!haveover && !mExit) {
				try {
					Thread.sleep(UPDATETHETIME);
					// The time is added after each sleep, so the first message already carries
					// 1000.
					mElapsedMillis += UPDATETHETIME;
					Message m = new Message();
					m.what = UPDATETHETIME;
					mHandler.sendMessage(m);
				} catch (InterruptedException e) {
					Log.w("looper", "The run thread exception: "
							+ e.getMessage());
				}
			}
		}

		
	}
	
	
	public final LocationListener mLocListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			
		}

		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};
	
	public final GpsStatus.Listener mGpsListener = new GpsStatus.Listener() {
		private void onFirstFix(int ttff) {
		}

		// Returns true as soon as any satellite in the report is marked as used in the fix.
		private boolean isLocationFixed(Iterable<GpsSatellite> iSatList) {

			boolean fixed = false;

			synchronized (this) {

				int index = 0;
				for (GpsSatellite satellite: iSatList) {
					if (satellite.usedInFix()) {
						// at least one more satellite has been fixed
						fixed = true;
						break;
					}
					index++;
				}
			}

			return fixed;
		}
		
		private void onGpsStarted() {
		}


		private void onGpsStopped() {
		}

		public void onGpsStatusChanged(int event) {

			 // Passing null makes LocationManager allocate a new GpsStatus for each event.
			 GpsStatus status = mLm.getGpsStatus(null);

			  if (event == GpsStatus.GPS_EVENT_STARTED) {
				onGpsStarted();
			  } else if (event == GpsStatus.GPS_EVENT_STOPPED) {
				  onGpsStopped();
			  } else if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
					onFirstFix(status.getTimeToFirstFix());
			  } else if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {	
				  // Only satellite-status events drive the test; the started, stopped and
				  // first-fix handlers are empty.
				  setSatelliteStatus(status.getSatellites());
				  isLocationFixed(status.getSatellites());
			  }
			 
		}
	};
	
	
	
	
	@Override
	protected void onDestroy() {
		mLm.removeGpsStatusListener(mGpsListener);
		mLm.removeUpdates(mLocListener);
		// The timer thread notices this after its current sleep ends, so it may tick once more, up
		// to a second later.
		mExit=true;
		
		Log.i("gpstest_exit", "mExit");
		super.onDestroy();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("gpstest_exit", "onpuase");
	}

	

	
}
