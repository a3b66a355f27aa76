/*
 * Wraps a KeyguardController2. refresh passes its context twice to the native method b from the
 * velvavex library, which is loaded once when the class initialises. dismiss asks the wrapped
 * object to create the lockscreen.
 */
package com.velvavex.core.app;

import android.content.Context;

public class KeyguardController {

    static {
        System.loadLibrary("velvavex");
    }

    private KeyguardController2 keyguard;

    public KeyguardController(KeyguardController2 keyguard) {
        this.keyguard = keyguard;
    }

    public void refresh() {
        b(this.keyguard.getContext(), this.keyguard.getContext());
    }

    public void dismiss() {
        this.keyguard.createLockscreen();
    }

    private native void b(Context paramContext1, Context paramContext2);
}
