package com.velvavex.host.app.lockscreen;

import android.app.Activity;
import android.content.Intent;

public interface ActivityCallbacks {

    void onAttachedWindow();

    void onKeyguardCheck();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void attachToActivity(Activity activity);

    void prepareWindow();

    void onBackPressed();

    void onFinishing();
}
