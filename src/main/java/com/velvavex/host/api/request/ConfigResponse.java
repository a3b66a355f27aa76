/*
 * Gson model of the config reply, carrying the ad and splash settings on top of BaseResponse.
 */
package com.velvavex.host.api.request;

import com.google.gson.annotations.Expose;
import com.velvavex.host.SplashConfig;
import com.velvavex.host.ads.AdConfig;
import com.velvavex.host.api.BaseResponse;

public class ConfigResponse extends BaseResponse {
    @Expose
    public AdConfig ads;

    @Expose
    public SplashConfig splash;
}
