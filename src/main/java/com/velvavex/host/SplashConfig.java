/*
 * Persists one splash setting as JSON under the splash key of the category_config store. When
 * nothing is saved, load returns a new object whose enableProbability is 100.
 */
package com.velvavex.host;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velvavex.host.prefs.PrefStore;
import com.velvavex.host.util.GsonUtils;

public class SplashConfig {
  @Expose @SerializedName("enableProbability") public int enableProbability = 100;

  public static SplashConfig load(Context context) {
    String configString = PrefStore.getInstance(context, "category_config").getString("splash", null);
    return configString != null ? GsonUtils.fromJson(configString, SplashConfig.class) : new SplashConfig();
  }

  public static void save(Context context, SplashConfig config) {
    String configString = GsonUtils.toJson(config, SplashConfig.class);
    PrefStore.getInstance(context, "category_config").putString("splash", configString);
  }
}
