/*
 * A BaseApiRequest on the config path under ApiClient.serverUrl, parsed into ConfigResponse and
 * handed to the listener.
 */
package com.velvavex.host.api.request;

import com.velvavex.host.api.ApiClient;
import com.velvavex.host.api.BaseApiRequest;
import com.velvavex.host.api.ResponseListener;

/** Fetches the remote config: ad sources and splash settings. */
public class ConfigRequest extends BaseApiRequest<ConfigResponse> {

    /**
     * Private, so requests are made only through create.
     */
    private ConfigRequest(ResponseListener<ConfigResponse> listener) {
        super(ApiClient.serverUrl + "config", ConfigResponse.class, listener);
    }

    public static ConfigRequest create(ResponseListener<ConfigResponse> listener) {
        return new ConfigRequest(listener);
    }
}
