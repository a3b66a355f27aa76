package com.startapp.android.publish.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;

import java.util.ArrayList;

/**
 * Stand-in native-ad loader (see StartAppSDK): every load fails through onFailedToReceiveAd.
 */
public class StartAppNativeAd extends Ad {
    public StartAppNativeAd(Context context) {
    }

    public void loadAd(NativeAdPreferences preferences, final AdEventListener listener) {
        setErrorMessage("No fill");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToReceiveAd(StartAppNativeAd.this);
            }
        });
    }

    /**
     * Always empty; the StartApp SDK returns the native ads that a load fetched.
     */
    public ArrayList<NativeAdDetails> getNativeAds() {
        return new ArrayList<>();
    }
}
