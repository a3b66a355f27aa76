package com.velvavex.core.broadcast;

import com.velvavex.core.app.AppSettings;

public abstract class BroadcastUrlProvider {
    /**
     * The debug or release path segment is chosen on each call from navBarChecked.
     */
    public String getGlobalUrl() {
        return "http://broadcast.example/" +
                (AppSettings.navBarChecked ? "debug"
                        : "release") +
                "/lockscreen-global/";
    }

    public abstract String getChannel();
}
