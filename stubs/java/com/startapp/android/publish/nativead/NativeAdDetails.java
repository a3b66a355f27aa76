package com.startapp.android.publish.nativead;

import android.content.Context;
import android.graphics.Bitmap;

/** Stand-in native ad (see StartAppSDK); the stand-in never delivers one. */
public interface NativeAdDetails {
    String getTitle();

    String getDescription();

    String getInstalls();

    float getRating();

    Bitmap getImageBitmap();

    String getImageUrl();

    String getPackacgeName();

    void sendImpression(Context context);

    void sendClick(Context context);
}
