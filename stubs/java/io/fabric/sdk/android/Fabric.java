package io.fabric.sdk.android;

import android.content.Context;

/** Stand-in for the Fabric kit loader, which is not served: it starts nothing. */
public class Fabric {
    /**
     * Returns nothing, where Fabric's own with returns the Fabric instance.
     */
    public static void with(Context context, Object... kits) {
    }
}
