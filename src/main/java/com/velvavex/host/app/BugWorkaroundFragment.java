/*
 * Base fragment that writes a fixed placeholder string into every saved-state bundle before the
 * superclass saves its own state, so the bundle it passes on is never empty.
 */
package com.velvavex.host.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 规避Support-V4库的bug 19917：在onSaveInstanceState中写入一个占位值
 */
public class BugWorkaroundFragment extends Fragment {

    private static final String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
    private static final String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);
        super.onSaveInstanceState(outState);
    }

}
