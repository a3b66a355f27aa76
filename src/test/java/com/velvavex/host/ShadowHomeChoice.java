/*
 * Makes getHomeActivities answer with the first preferred activity whose filter has the HOME
 * category, as addPreferredActivity records it, and null when no such preference exists.
 */
package com.velvavex.host;

import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The system's default home app, as the user's choice in the home chooser records it: the
 * preferred activity for HOME. Robolectric's own answer is always "none".
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowHomeChoice extends ShadowApplicationPackageManager {
  @Implementation @Override protected ComponentName getHomeActivities(List<ResolveInfo> outActivities) {
    List<IntentFilter> filters = new ArrayList<>();
    List<ComponentName> activities = new ArrayList<>();
    // The two lists are filled in parallel, so filters.get(i) belongs to activities.get(i).
    getPreferredActivities(filters, activities, null);
    for (int i = 0; i < filters.size(); i++) {
      if (filters.get(i).hasCategory(Intent.CATEGORY_HOME)) {
        return activities.get(i);
      }
    }
    return null;
  }
}
