package com.applovin.d;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.c.b;

/**
 * Stand-in for the AppLovin SDK, which is not served and whose ad service can't be had. Its
 * native-ad service loads nothing and answers through the listener's failure callback.
 */
public class q {
    private static q instance;

    /** Initializes the SDK. */
    public static void b(Context context) {
    }

    /** The SDK instance. */
    public static synchronized q c(Context context) {
        if (instance == null) {
            instance = new q();
        }
        return instance;
    }

    /** The native-ad service. */
    public NativeAds s() {
        return new NativeAds();
    }

    /** The postback service. */
    public Postbacks B() {
        return new Postbacks();
    }

    public static class NativeAds {
        public void a(int count, final b listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.b(204);
                }
            });
        }
    }

    public static class Postbacks {
        public void a(String url, o listener) {
            listener.a(url, -1);
        }
    }
}
