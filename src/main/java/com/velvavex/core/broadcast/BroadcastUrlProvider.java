package com.velvavex.core.broadcast;

import com.velvavex.core.app.AppSettings;

public abstract class BroadcastUrlProvider {
    /** Host of the announcement channels, ending with '/'. */
    protected String host = "http://broadcast.example/";

    /**
     * The debug or release path segment is chosen on each call from DEBUG.
     */
    public String getGlobalUrl() {
        return host +
                (AppSettings.DEBUG ? "debug"
                        : "release") +
                "/lockscreen-global/";
    }

    public abstract String getChannel();
}
