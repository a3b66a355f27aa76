/*
 * Package-private base for the list requests: subclasses give a path, page and count, which are
 * stored and sent as parameters, and parseRaw lets them read a bundled copy of the same JSON.
 */
package com.velvavex.host.api.request;

import com.android.volley.AuthFailureError;
import com.velvavex.host.api.ApiClient;
import com.velvavex.host.api.BaseApiRequest;
import com.velvavex.host.api.BaseResponse;
import com.velvavex.host.api.ResponseListener;

import java.util.Map;

/**
 * A request for one page of a list: the page number (from 1) and the items per page go with the
 * device parameters.
 */
class PagedRequest<T extends BaseResponse> extends BaseApiRequest<T> {
    private final int page;
    private final int count;

    PagedRequest(String path, int page, int count, Class<T> clazz, ResponseListener<T> listener) {
        super(ApiClient.serverUrl + path, clazz, listener);
        this.page = page;
        this.count = count;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // The device parameters from BaseApiRequest come first, and page and count are added to
        // that same map.
        Map<String, String> params = super.getParams();
        params.put("page", String.valueOf(page));
        params.put("count", String.valueOf(count));
        return params;
    }

    /** Reads a list bundled as raw JSON in the format the server sends. */
    static <R> R parseRaw(android.content.Context context, int rawId, Class<R> clazz) {
        // The Gson from createGson is used, so bundled files are parsed the same way as server
        // replies.
        return createGson().fromJson(readRawResource(context, rawId), clazz);
    }
}
