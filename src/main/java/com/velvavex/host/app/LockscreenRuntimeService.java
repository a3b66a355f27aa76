/*
 * Service whose only work is to wait for the THEME_CHANGED broadcast and then kill its own
 * process. The receiver is registered in onCreate and unregistered in onDestroy, so it listens
 * only while the service is alive.
 */
package com.velvavex.host.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Process;

import com.velvavex.core.sdk.LogUtil;

public final class LockscreenRuntimeService extends Service {
    private BroadcastReceiver themeChangeReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            LogUtil.i("RTS", "onReceive, action: " + intent.getAction());
            
            if ("com.velvavex.intent.action.THEME_CHANGED".equals(intent.getAction())) {
                // Kills whatever process this service runs in; LockscreenService starts this
                // service again in its own theme-change handling.
                Process.killProcess(Process.myPid());
            }
        }
    };
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        LogUtil.i("RTS", "onCreate");
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velvavex.intent.action.THEME_CHANGED");
        registerReceiver(themeChangeReceiver, filter);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        LogUtil.i("RTS", "onDestroy");
        
        unregisterReceiver(themeChangeReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only when started.
        return null;
    }

}
