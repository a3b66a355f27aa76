package com.startapp.android.publish;

/** Stand-in ad listener (see StartAppSDK). */
public interface AdEventListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
