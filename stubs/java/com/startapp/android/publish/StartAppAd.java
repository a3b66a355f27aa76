package com.startapp.android.publish;

import android.content.Context;

/** Stand-in interstitial ad (see StartAppSDK): it loads and shows nothing. */
public class StartAppAd {
    public StartAppAd(Context context) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Always false; real showAd reports showing.
     */
    public boolean showAd() {
        return false;
    }

    public void loadAd() {
    }
}
