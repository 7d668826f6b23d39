/*
 * A full-screen touch-panel test activity that stacks its test views in one FrameLayout and treats
 * the topmost child as the active stage. onCreate puts a white free-draw view at the bottom and
 * one or two track views above it, depending on system properties and whether the launching action
 * marks a PCBA run. gotoNextStep and onRestart swap the top TouchStraightFrameLayout for a black
 * placeholder and post a delayed mHandler message carrying its style. handleMessage drops the
 * placeholder and may add the next or rebuilt stage. When the container runs empty, or a PCBA run
 * finishes its cross stage, gotoActivity builds the result intent from mItem and either returns it
 * as the activity result or starts it.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Every method below reads or removes getChildAt(getChildCount() - 1), so the order in which
 * onCreate adds children sets the order of the stages.
 */
public class TouchScreenAct extends LorreniaFactoryTestItemActivity {
	/**
	 * 检测触摸屏的类
	 */
    private static final String TAG = "TouchScreenAct";
    private FrameLayout mFlayout;
    /**
     * Static, so it is shared by every instance; it only serialises testFinishAndGotoNext.
     */
    private static final Object mLock = new Object();
    /**
     * Set once in onCreate from the intent action. It picks the stage styles and decides whether
     * finishing the cross stage ends the whole test as passed.
     */
    private boolean isFromPCBA = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// requestWindowFeature has to run before any content is set, so it comes ahead of
    	// super.onCreate and setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);  //去掉标题栏
    	Log.i("devone_tp", "TouchScreenAct" + " action:"+ this.getIntent().getAction());
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  //全屏
        super.onCreate(savedInstanceState);
        if("new.test.from.pcba".equals(this.getIntent().getAction())){
    		isFromPCBA = true;
    	}
        /* hide navigation bar */
    	int uiOptions = this.getWindow().getDecorView().getSystemUiVisibility();
    	int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;

    	// OR-ing keeps the visibility flags already set and adds hide-navigation plus immersive.
    	uiOptions |= flags;

    	this.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    	
    	
    	setTitle(getString(R.string.touch_panel));

        /* Start FrameLayout Container */
        mFlayout = new FrameLayout(this);
        mFlayout.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // Added first, so it lies at index 0 under every later view and is the last child left
        // once the stages are removed.
        TouchScreenFeedDrawView feedView = new TouchScreenFeedDrawView(this, this);
        feedView.setBackgroundColor(Color.WHITE);
        mFlayout.addView(feedView);
        
        // In follow mode each gotoNextStep pops one view. With touch.test not "yes" the stack is
        // feed, cross, Straight; after three calls the count is 0 and gotoActivity(false) runs.
        if(SystemProperties.get("ro.factest.touchfollow").equals("1")) {
       	 if(!SystemProperties.get("ro.touch.test").equals("yes")) {
       		Log.i("touch", TAG + "----onCreate");
       		TouchStraightView crossView = new TouchStraightView(this, this, "cross", isFromPCBA);
       		mFlayout.addView(crossView);
       	 }
       	 
         // Added last, so Straight sits on top and is the first stage tested.
         TouchStraightView view = new TouchStraightView(this, this, "Straight", isFromPCBA);
         mFlayout.addView(view);
        }else{     	  
      	  // Outside follow mode there is one track view, Straight for a normal run or cross for a
      	  // PCBA run. handleMessage adds any later stage.
      	  if(!isFromPCBA)
      	  {
      		  TouchStraightFrameLayout tsfl = new TouchStraightFrameLayout(this, this, "Straight", isFromPCBA);
                mFlayout.addView(tsfl);
      	  }else{
      		  TouchStraightFrameLayout tsfl = new TouchStraightFrameLayout(this, this, "cross", isFromPCBA);
      		  mFlayout.addView(tsfl);
      	  	}
        }       	
        /* End FrameLayout Container */

        // Activity 在 Window上加入View
        setContentView(mFlayout);
    }
    
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so both
     * cases run on the UI thread and may touch mFlayout.
     */
    private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// What 0 comes from gotoNextStep after a stage has finished. What 1 comes from
			// onRestart to rebuild the stage that was interrupted.
			switch(msg.what){
			case 0:
				String style = msg.getData().getString("style");
				// Removes the black placeholder that the sender added on top.
				mFlayout.removeView(mFlayout.getChildAt(mFlayout.getChildCount() - 1));
                TouchStraightFrameLayout tsfl;
                // Straight is followed by cross only when touch.test is not "yes" and this is not
                // a PCBA run. Otherwise nothing is added and only the feed view stays.
                if(style.equals("Straight") && !SystemProperties.get("ro.touch.test").equals("yes")){
                	Log.i("touch", TAG + "==1==" + SystemProperties.get("ro.touch.test"));
                	if(!isFromPCBA){
                		tsfl = new TouchStraightFrameLayout(TouchScreenAct.this, TouchScreenAct.this, "cross", isFromPCBA);
                		mFlayout.addView(tsfl);
                	}
                }              
				break;
			case 1:
				String s = msg.getData().getString("style");
                mFlayout.removeView(mFlayout.getChildAt(mFlayout.getChildCount() - 1));
                TouchStraightFrameLayout tsf;
                // The same style is rebuilt. Cross is re-added only for a PCBA run or when
                // touch.test is not "yes".
                if(s.equals("Straight")){
                	tsf = new TouchStraightFrameLayout(TouchScreenAct.this, TouchScreenAct.this, "Straight", isFromPCBA);
                	mFlayout.addView(tsf);
                }
                if(isFromPCBA || !SystemProperties.get("ro.touch.test").equals("yes")){
                	Log.i("touch", TAG + "==2==" + SystemProperties.get("ro.touch.test"));
                	if(s.equals("cross")){
                		tsf = new TouchStraightFrameLayout(TouchScreenAct.this, TouchScreenAct.this, "cross", isFromPCBA);
                		mFlayout.addView(tsf);
                	}
                }
				break;
			}
		}
    };
    
    /**
     * Called from the TouchScreenView dialogs when a trace is given up or accepted.
     */
    public void gotoNextStep() {
    	if(SystemProperties.get("ro.factest.touchfollow").equals("1")) {
    		mFlayout.removeView(mFlayout.getChildAt(mFlayout.getChildCount() - 1));
    	}else{     	  
              View view = mFlayout.getChildAt(mFlayout.getChildCount() - 1);              
              if(view instanceof TouchStraightFrameLayout) {
            	  String style = ((TouchStraightFrameLayout)view).getStyle();
                  //跑PCBA测试时如果触屏双手交些测试后就退出测试
                  if(isFromPCBA && "cross".equals(style)){
                	  gotoActivity(true);
                	  finish();
                  }
                  ((TouchStraightFrameLayout)view).finish();
                  mFlayout.removeView(mFlayout.getChildAt(mFlayout.getChildCount() - 1));
                  // The black view is sized to the container's current bounds and covers the
                  // screen until the delayed message swaps it out.
                  View blackView = new View(this);
                  blackView.setTop(0);
                  blackView.setBottom(mFlayout.getHeight());
                  blackView.setLeft(0);
                  blackView.setRight(mFlayout.getWidth());
                  blackView.setBackgroundColor(Color.BLACK);
                  mFlayout.addView(blackView);
                  Bundle bundle = new Bundle();
                  bundle.putString("style", style);
                  Message msg = new Message();
                  msg.what = 0;
                  msg.setData(bundle);
                  // The 200 ms delay lets the black placeholder show before handleMessage replaces
                  // it.
                  mHandler.sendMessageDelayed(msg, 200);
            }               
    	}
    	// An empty container means every view was popped, which is reported as a failed result.
    	if(mFlayout.getChildCount() == 0) {
    		gotoActivity(false);
    	}
    }
    
    @Override
    protected void onRestart(){
    	super.onRestart();
     	Log.i("devtwo1",TAG +" "+"onRestart");
            // When the activity comes back after being stopped, a pending track stage is replaced
            // and rebuilt 50 ms later through message 1.
            View view = mFlayout.getChildAt(mFlayout.getChildCount() - 1);              
            if(view instanceof TouchStraightFrameLayout) {
          	  String style = ((TouchStraightFrameLayout)view).getStyle();
                mFlayout.removeView(mFlayout.getChildAt(mFlayout.getChildCount() - 1));
                View blackView = new View(this);
                blackView.setTop(0);
                blackView.setBottom(mFlayout.getHeight());
                blackView.setLeft(0);
                blackView.setRight(mFlayout.getWidth());
                blackView.setBackgroundColor(Color.BLACK);
                mFlayout.addView(blackView);
                Bundle bundle = new Bundle();
                bundle.putString("style", style);
                Message msg = new Message();
                msg.what = 1;
                msg.setData(bundle);
                mHandler.sendMessageDelayed(msg, 50);
          }               
  	if(mFlayout.getChildCount() == 0) {
  		gotoActivity(false);
  	}
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    }
    
    /**
     * Does nothing when mItem is null. Otherwise the status passed to testfinish is "ok" or
     * "faile".
     */
    public void gotoActivity(boolean passed) {
        if (mItem!=null)
        {
            final Intent intent;
            if (passed)
            {
                intent = mItem.testfinish("ok");
            } else {
                intent = mItem.testfinish("faile");
            }
            testFinishAndGotoNext(intent);
        }
    }

    /**
     * In "unit" factory mode the intent goes back to the caller as RESULT_OK; in any other mode it
     * is started as the next screen. The intent must carry extras, because getExtras() is
     * dereferenced directly.
     */
    private void testFinishAndGotoNext(Intent target) {
        synchronized (mLock) {
            if ("unit".equals(target.getExtras().getString("FactoryMode"))) {
                setResult(RESULT_OK, target);
            } else {
                startActivity(target);
            }
            finish();
        }
    }
    
    @Override 
    public void onBackPressed(){ 
    	// mItem is dereferenced here without a null check. Outside "whole" mode the active track
    	// stage is finished before the default back handling runs.
    	String testMode = mItem.getTestMode();
    	if(testMode != null && !testMode.equals("whole")){
    		
    		View testingView = mFlayout.getChildAt(mFlayout.getChildCount() - 1);
    		 if(testingView instanceof TouchStraightFrameLayout){
    			 Log.i("devtwo1",TAG +" "+"onBackPressed 000");
    			 ((TouchStraightFrameLayout)testingView).finish();
    		 	}
    		 Log.i("devtwo1",TAG +" "+"onBackPressed 111");
    	}
    	super.onBackPressed(); 
    } 
}
