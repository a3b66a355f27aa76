/*
 * Holds the ad source settings for each placement, stored as Gson JSON under the "ads" key of the
 * "category_config" preference store. Source fields hold short provider codes, optionally
 * comma-separated. The numeric fields hold counts and durations. load falls back to the field
 * defaults when nothing is stored and then overwrites three source fields.
 */
package com.velvavex.host.ads;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.velvavex.host.prefs.PrefStore;
import com.velvavex.host.util.GsonUtils;

public class AdConfig {
  @Expose
  @SerializedName("recommended")
  public String recommended = "fb";
  @Expose
  @SerializedName("recommendedCount")
  public int recommendedCount = 2;

  @Expose
  @SerializedName("splash")
  public String splash = "fb";
  @Expose
  @SerializedName("splashDuration")
  public int splashDuration = 5;

  @Expose
  @SerializedName("builtIn")
  public String builtIn = "fb";

  @Expose
  @SerializedName("launch")
  public String launch = "fb";
  @Expose
  @SerializedName("viewProbability")
  public int viewProbability = 0;

  @Expose
  @SerializedName("apply")
  public String apply = "fb";

  @Expose
  @SerializedName("discover")
  public String discover = "fb";

  @Expose
  @SerializedName("discoverCount")
  public int discoverCount = 5;

  /**
   * Builds a new object on every call; with nothing stored, the defaults above apply, for example
   * splash "fb" and discoverCount 5.
   */
  public static AdConfig load(Context context) {
    String adJson = PrefStore.getInstance(context, "category_config").getString("ads", null);
    AdConfig adConfig;
    if (adJson != null) {
      adConfig = GsonUtils.fromJson(adJson, AdConfig.class);
    } else {
      adConfig = new AdConfig();
    }
    // Launch, apply and built-in placements always route to Facebook and AdMob.
    adConfig.launch = "fb,am";
    adConfig.apply = "fb,am";
    adConfig.builtIn = "fb,am";
    return adConfig;
  }

  /**
   * Writes the whole object back; if it came from load, the forced "fb,am" values for launch,
   * apply and builtIn are persisted too.
   */
  public static void save(Context context, AdConfig adConfig) {
    PrefStore.getInstance(context, "category_config").putString("ads", GsonUtils.toJson(adConfig, AdConfig.class));
  }
}
