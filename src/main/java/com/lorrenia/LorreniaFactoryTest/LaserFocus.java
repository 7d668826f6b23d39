/*
 * Sets the title and content layout for a laser focus test screen and adds nothing else.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.os.Bundle;

public class LaserFocus extends LorreniaFactoryTestItemActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setTitle(getString(R.string.laser_focus));
	    setContentView(R.layout.laserfocus);
	}
}
