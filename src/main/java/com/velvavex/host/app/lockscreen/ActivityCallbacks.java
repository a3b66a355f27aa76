/*
 * Declares the activity lifecycle, user-leave and activity-result callbacks, plus
 * attachToActivity, for an implementer that follows an Activity's events.
 */
package com.velvavex.host.app.lockscreen;

import android.app.Activity;
import android.content.Intent;

public interface ActivityCallbacks {

    void onUserLeaveHint();

    void onStop();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void attachToActivity(Activity activity);

    void onStart();

    void onResume();

    void onPause();
}
