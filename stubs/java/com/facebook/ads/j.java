package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.EnumSet;
import java.util.List;

/**
 * Stand-in native ad (see a_2). It loads nothing: a load is answered through the listener's error
 * callback, so no ad is ever loaded.
 */
public class j implements a_2 {
    public enum b { NONE, ICON, IMAGE }

    /** An ad image: URL a(), width b(), height c(). */
    public static class a_2 {
        public String a() {
            return null;
        }

        public int b() {
            return 0;
        }

        public int c() {
            return 0;
        }
    }

    private d listener;

    public j(Context context, String placementId) {
    }

    public void a(d listener) {
        this.listener = listener;
    }

    public void a(EnumSet<b> mediaCacheFlags) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(j.this, new c(1001, "No fill"));
                }
            }
        });
    }

    public boolean b() {
        return false;
    }

    public a_2 c() {
        return null;
    }

    public a_2 d() {
        return null;
    }

    public String e() {
        return null;
    }

    public String f() {
        return null;
    }

    public String g() {
        return null;
    }

    public String h() {
        return null;
    }

    public void a(View view) {
    }

    public void a(View view, List<View> clickableViews) {
    }

    public static void a(a_2 image, ImageView view) {
    }
}
