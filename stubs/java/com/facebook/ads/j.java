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
 * callback, so no ad is ever loaded. Only a test may call testFill, after which loads succeed
 * with a placeholder ad, so that the app's ad paths can run too.
 */
public class j implements a_2 {
    private static boolean fill;

    /** For tests only: whether loads succeed from now on. */
    public static void testFill(boolean fill) {
        j.fill = fill;
    }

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
    private boolean loaded;

    public j(Context context, String placementId) {
    }

    public void a(d listener) {
        this.listener = listener;
    }

    public void a(EnumSet<b> mediaCacheFlags) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                loaded = fill;
                if (loaded) {
                    listener.a(j.this);
                } else {
                    listener.a(j.this, new c(1001, "No fill"));
                }
            }
        });
    }

    public boolean b() {
        return loaded;
    }

    public a_2 c() {
        return loaded ? new a_2() : null;
    }

    public a_2 d() {
        return loaded ? new a_2() : null;
    }

    public String e() {
        return loaded ? "Test ad" : null;
    }

    public String f() {
        return null;
    }

    public String g() {
        return loaded ? "Open" : null;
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
