package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumSet;

/**
 * Stand-in loader of several native ads (see a_2). It loads nothing: a load is answered through
 * the listener's error callback.
 */
public class m {
    public interface a_2 {
        void a();

        void a(c error);
    }

    private a_2 listener;

    public m(Context context, String placementId, int count) {
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    public int a() {
        return 0;
    }

    public j b() {
        return null;
    }

    public void c() {
    }

    public void a(EnumSet<j.b> mediaCacheFlags) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(new c(1001, "No fill"));
                }
            }
        });
    }
}
