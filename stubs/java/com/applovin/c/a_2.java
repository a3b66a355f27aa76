package com.applovin.c;

import android.content.Context;

/**
 * Stand-in native ad (see com.applovin.d.q): title d(), description e(), icon URL f(), rating g(),
 * impression URL i(), click a(Context). The stand-in never delivers one.
 */
public interface a_2 {
    String d();

    String e();

    String f();

    float g();

    String i();

    void a(Context context);
}
