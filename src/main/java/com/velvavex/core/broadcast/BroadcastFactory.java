/*
 * Builds the broadcast fetcher, giving it a provider whose channel is empty when none is passed,
 * and returns a RemoteBroadcastQuery because the version is fixed at 1.
 */
package com.velvavex.core.broadcast;

import android.content.Context;

import com.velvavex.core.broadcast.v1.RemoteBroadcastQuery;

public class BroadcastFactory {
    public static BroadcastFetcher create(Context context, BroadcastUrlProvider urlProvider) {
        if (urlProvider == null) {
            urlProvider = new BroadcastUrlProvider() {
                @Override
                public String getChannel() {
                    // empty channel
                    return "";
                }
            };
        }

        // With the version fixed at 1, the default branch cannot be reached as written.
        int version = 1;
        switch (version) {
            case 1:
                return new RemoteBroadcastQuery(context, urlProvider);

            default:
                throw new IllegalArgumentException("Illegal version number:" + version);
        }
    }
}
