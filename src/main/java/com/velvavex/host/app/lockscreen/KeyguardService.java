/*
 * Bound service that runs a KeyguardHolder for a remote activity in another process. The binder
 * stub posts each incoming call to a Handler, so create, lifecycle steps, results and finish run
 * one at a time, in arrival order, on the thread that built the service. The started and resumed
 * flags track the client's lifecycle as mirrored onto the holder. If orientation changes while
 * resumed, the holder is torn down and rebuilt through the same steps. The service links to the
 * client's binder and exits the process if the client dies.
 */
package com.velvavex.host.app.lockscreen;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.theme.ThemeInfo;

public class KeyguardService extends Service implements IBinder.DeathRecipient {

    private KeyguardHolder keyguard;

    private boolean resumed = false;
    private boolean started = false;

    private IBinder clientBinder;

    /**
     * Called when the linked client binder dies; the whole process exits.
     */
    @Override
    public void binderDied() {
        System.exit(0);
    }

    /**
     * Carries create's three arguments in one Message.obj.
     */
    private static class CreateRequest {
        RemoteActivity client;
        IBinder binder;
        Intent intent;

        CreateRequest(RemoteActivity client, IBinder binder, Intent intent) {
            this.client = client;
            this.binder = binder;
            this.intent = intent;
        }
    }

    /**
     * Message codes for the handler; they only need to be distinct.
     */
    private static final int ACT_CREATE = 1001;
    private static final int ACT_START = 1002;
    private static final int ACT_RESUME = 1003;
    private static final int ACT_PAUSE = 1004;
    private static final int ACT_STOP = 1005;
    private static final int ACT_DESTROY = 1006;
    private static final int ACT_USER_LEAVE = 1007;
    private static final int ACT_ACTRESULT = 1008;
    private static final int ACT_FINISH = 1009;

    /**
     * lastConfiguration follows the service's latest configuration; keyguardConfiguration is the
     * one the holder was built with or last reconciled to.
     */
    private Configuration lastConfiguration;
    private Configuration keyguardConfiguration;

    @Override
    public void onCreate() {
        super.onCreate();
        lastConfiguration = new Configuration(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation != lastConfiguration.orientation) {
            LogUtil.i("KeyguardService", "onConfigurationChanged, orientation = " + newConfig.orientation);
        }
        // Copied on every change, not only orientation, so ensureConfiguration diffs against the
        // newest values.
        lastConfiguration = new Configuration(newConfig);
        ensureConfiguration();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Acts only once the holder exists and is resumed. Any difference is recorded, but only an
     * orientation difference restarts the holder. Example: a locale-only change gives a non-zero
     * diff without CONFIG_ORIENTATION, so the holder keeps running and the new configuration is
     * just copied.
     */
    private void ensureConfiguration() {
        if (keyguard != null && resumed) {
            int changes = lastConfiguration.diff(keyguardConfiguration);
            if (changes != 0) {
                LogUtil.i("KeyguardService",
                        "ensureConfiguration, mConfiguration = " + lastConfiguration.orientation
                                + ", mKeyguardConfiguration = " + keyguardConfiguration.orientation);
                if ((changes & ActivityInfo.CONFIG_ORIENTATION) != 0) {
                    LogUtil.i("KeyguardService", "configuration changed, restart keyguard.");
                    // The rebuild runs pause, stop, destroy, create, start, resume, skipping each
                    // step the flags show had not happened.
                    if (resumed) {
                        keyguard.onHolderPause();
                    }
                    if (started) {
                        keyguard.onHolderStop();
                    }
                    keyguard.onHolderDestroy();
                    keyguard.onHolderCreate();
                    if (started) {
                        keyguard.onHolderStart();
                    }
                    if (resumed) {
                        keyguard.onHolderResume();
                    }
                }
                // Copied after the restart, so the next diff compares against this configuration.
                keyguardConfiguration = new Configuration(lastConfiguration);
            }
        }
    }

    private void handleCreate(RemoteActivity act, IBinder lockBinder, Intent data) {
        // Lets ThemeInfo parcelables among the intent's extras unmarshal with the right class
        // loader.
        data.setExtrasClassLoader(ThemeInfo.class.getClassLoader());
        keyguard = new KeyguardHolder(this, act, lockBinder, data);
        keyguardConfiguration = new Configuration(lastConfiguration);
        LogUtil.i("KeyguardService", "handleCreate, orientation = " + keyguardConfiguration.orientation);
        try {
            keyguard.onHolderCreate();
            // Moves the death link to the new client, removing the old link first so only one
            // binder is watched.
            if (clientBinder != null) {
                clientBinder.unlinkToDeath(this, 0);
            }
            clientBinder = act.asBinder();
            clientBinder.linkToDeath(this, 0);
        } catch (Exception e) {
            // On a failure in create or linking, a SecurityException shows an overlay-permission
            // toast. Then, if act is non-null, the client is asked to finish and the process
            // exits.
            if (e instanceof SecurityException) {
                Toast.makeText(this, "Please enable overlay permission for X-Locker", Toast.LENGTH_LONG).show();
            }
            if (act != null) {
                try {
                    act.finish(lockBinder);
                } catch (RemoteException e1) {
                }
                System.exit(0);
            }
        }
    }

    private void handleStart() {
        LogUtil.i("KeyguardService", "handleStart");
        // Like the other handlers below, this dereferences keyguard without a check, so it must
        // come after ACT_CREATE and before ACT_DESTROY.
        keyguard.onHolderStart();
        started = true;
    }

    private void handleResume() {
        LogUtil.i("KeyguardService", "handleResume");
        keyguard.onHolderResume();
        // resumed is set before ensureConfiguration, which needs it, so a rotation that happened
        // while paused is handled on resume.
        resumed = true;
        ensureConfiguration();
    }

    private void handlePause() {
        LogUtil.i("KeyguardService", "handlePause");
        keyguard.onHolderPause();
        resumed = false;
    }

    private void handleStop() {
        LogUtil.i("KeyguardService", "handleStop");
        keyguard.onHolderStop();
        started = false;
    }

    private void handleDestroy() {
        LogUtil.i("KeyguardService", "handleDestroy");
        keyguard.onHolderDestroy();
        // Clearing keyguard stops ensureConfiguration from acting; the started and resumed flags
        // are left as they were.
        keyguard = null;
    }

    private void handleUserLeave() {
        LogUtil.i("KeyguardService", "handleUserLeave");
        keyguard.onHolderUserLeave();
    }

    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i("KeyguardService", "handleActivityResult");
        keyguard.onHolderActivityResult(requestCode, resultCode, data);
    }

    private void handleFinish() {
        LogUtil.i("KeyguardService", "handleFinish");
        keyguard.onHolderFinish();
    }

    /**
     * Created without a Looper, so it binds to the thread constructing the service.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACT_CREATE: {
                    CreateRequest r = (CreateRequest) msg.obj;
                    handleCreate(r.client, r.binder, r.intent);
                    break;
                }
                case ACT_START:
                    handleStart();
                    break;
                case ACT_RESUME:
                    handleResume();
                    break;
                case ACT_PAUSE:
                    handlePause();
                    break;
                case ACT_STOP:
                    handleStop();
                    break;
                case ACT_DESTROY:
                    handleDestroy();
                    break;
                case ACT_USER_LEAVE:
                    handleUserLeave();
                    break;
                case ACT_ACTRESULT:
                    handleActivityResult(msg.arg1, msg.arg2, (Intent) msg.obj);
                    break;
                case ACT_FINISH:
                    handleFinish();
                    break;
            }
        }
    };

    /**
     * Methods run on binder threads and only enqueue messages, leaving the work to the handler's
     * thread.
     */
    private IBinder binder = new IKeyguardService.Stub() {

        @Override
        public void create(RemoteActivity remoteActivity, IBinder lockBinder, Intent intentData) throws RemoteException {
            Message msg = handler.obtainMessage(ACT_CREATE);
            msg.obj = new CreateRequest(remoteActivity, lockBinder, intentData);
            handler.sendMessage(msg);
        }

        @Override
        public void start() throws RemoteException {
            handler.sendEmptyMessage(ACT_START);
        }

        @Override
        public void resume() throws RemoteException {
            handler.sendEmptyMessage(ACT_RESUME);
        }

        @Override
        public void pause() throws RemoteException {
            handler.sendEmptyMessage(ACT_PAUSE);
        }

        @Override
        public void stop() throws RemoteException {
            handler.sendEmptyMessage(ACT_STOP);
        }

        @Override
        public void destroy() throws RemoteException {
            handler.sendEmptyMessage(ACT_DESTROY);
        }

        @Override
        public void userLeave() throws RemoteException {
            handler.sendEmptyMessage(ACT_USER_LEAVE);
        }

        @Override
        public void activityResult(int requestCode, int resultCode, Intent data) throws RemoteException {
            // requestCode and resultCode travel in arg1 and arg2, and the intent in obj.
            Message msg = handler.obtainMessage(ACT_ACTRESULT, requestCode, resultCode, data);
            handler.sendMessage(msg);
        }

        @Override
        public void finish() throws RemoteException {
            Message msg = handler.obtainMessage(ACT_FINISH);
            handler.sendMessage(msg);
        }
    };

}
