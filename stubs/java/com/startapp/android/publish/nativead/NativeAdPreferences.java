package com.startapp.android.publish.nativead;

import com.startapp.android.publish.SDKAdPreferences;

/** Stand-in native-ad request preferences (see StartAppSDK). */
public class NativeAdPreferences extends SDKAdPreferences {
    public enum NativeAdBitmapSize { SIZE100X100, SIZE150X150, SIZE340X340 }

    /**
     * Setters drop their argument; real ones store it.
     */
    public NativeAdPreferences setAdsNumber(int adsNumber) {
        return this;
    }

    public NativeAdPreferences setAutoBitmapDownload(boolean autoBitmapDownload) {
        return this;
    }

    public NativeAdPreferences setImageSize(NativeAdBitmapSize size) {
        return this;
    }
}
