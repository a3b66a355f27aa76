package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK, which is not served and whose ad service can't
 * be had: an ad.
 */
public interface a_2 {
}
