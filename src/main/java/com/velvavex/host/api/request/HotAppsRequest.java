/*
 * Gets the recommended apps either from the server's hot_apps path or from a JSON file packed in
 * the app's raw resources, both shaped as a HotAppsResponse.
 */
package com.velvavex.host.api.request;

import android.content.Context;

import com.velvavex.host.R;
import com.velvavex.host.api.ApiClient;
import com.velvavex.host.api.BaseApiRequest;
import com.velvavex.host.api.ResponseListener;
import com.velvavex.host.bean.hotapp.HotAppBean;

import java.util.List;

/** The recommended apps. */
public class HotAppsRequest extends BaseApiRequest<HotAppsResponse> {

    private HotAppsRequest(ResponseListener<HotAppsResponse> listener) {
        super(ApiClient.serverUrl + "hot_apps", HotAppsResponse.class, listener);
    }

    public static HotAppsRequest create(ResponseListener<HotAppsResponse> listener) {
        return new HotAppsRequest(listener);
    }

    /** The recommended apps bundled with the app. */
    public static List<HotAppBean> getCached(Context context) {
        // Uses PagedRequest's parser, reachable because both classes share this package; only the
        // app list is kept.
        return PagedRequest.parseRaw(context, R.raw.hot_apps, HotAppsResponse.class).hotApps;
    }
}
