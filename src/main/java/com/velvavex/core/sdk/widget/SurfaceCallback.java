/*
 * Callback through which a SurfaceView is handed to surfaceDrawn.
 */
package com.velvavex.core.sdk.widget;

import android.view.SurfaceView;

public interface SurfaceCallback {
    public void surfaceDrawn(SurfaceView view);
}
