package com.b.a.a;

import android.util.Log;

/**
 * Stand-in for the event tracker of an analytics service that can't be had here. It sends
 * nothing; each event is written to the log.
 */
public class a_2 {
    private static final a_2 instance = new a_2();

    public static a_2 c() {
        return instance;
    }

    public void a(k event) {
        Log.d("Answers", "content view " + event.name + " " + event.type);
    }

    public void a(l event) {
        Log.d("Answers", "event " + event.name + " " + event.attributes);
    }
}
