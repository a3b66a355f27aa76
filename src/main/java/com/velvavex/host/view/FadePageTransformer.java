package com.velvavex.host.view;

import android.support.v4.view.ViewPager;
import android.view.View;

public class FadePageTransformer implements ViewPager.PageTransformer {
	@Override
	public void transformPage(View page, float position) {
		if (position < -1) { // [-Infinity,-1)
			page.setAlpha(0f); // This page is way off-screen to the left.
		} else if (position <= 1) { // [-1,1]
			// Position 0 is centred and ±1 is one page away, so 0.25 gives alpha 0.75.
			page.setAlpha(1 - Math.abs(position)); // fade the page out as it moves away from the center
		} else { // (1,+Infinity]
			page.setAlpha(0f); // This page is way off-screen to the right.
		}
	}
}
