package com.velvavex.host.app.lockscreen;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of KeyguardService. LockGuarder drives the keyguard through it, mirroring the
 * guard activity: lock creates the keyguard, then start, resume, pause, stop, unlock (destroy),
 * user leave, activity results and finish follow.
 */
public interface IKeyguardService extends IInterface {
    void lock(RemoteActivity client, IBinder token, Intent intent) throws RemoteException;
    void prepareWindow() throws RemoteException;
    void onBackPressed() throws RemoteException;
    void onFinishing() throws RemoteException;
    void onKeyguardCheck() throws RemoteException;
    void unlock() throws RemoteException;
    void onAttachedWindow() throws RemoteException;
    void onActivityResult(int requestCode, int resultCode, Intent data) throws RemoteException;
    void notifyWakeUp() throws RemoteException;

    static abstract class Stub extends Binder implements IKeyguardService {
        private static final String DESCRIPTOR = "com.velvavex.host.app.lockscreen.IKeyguardService";
        static final int TRANSACTION_lock = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_prepareWindow = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onBackPressed = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onFinishing = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onKeyguardCheck = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_unlock = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_onAttachedWindow = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_onActivityResult = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_notifyWakeUp = (IBinder.FIRST_CALL_TRANSACTION + 8);

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IKeyguardService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IKeyguardService) {
                return (IKeyguardService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static Intent readIntent(Parcel data) {
            return data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
        }

        private static void writeIntent(Parcel data, Intent intent) {
            if (intent != null) {
                data.writeInt(1);
                intent.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_lock || code > TRANSACTION_notifyWakeUp) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_lock: {
                    RemoteActivity client = RemoteActivity.Stub.asInterface(data.readStrongBinder());
                    IBinder token = data.readStrongBinder();
                    lock(client, token, readIntent(data));
                    break;
                }
                case TRANSACTION_onActivityResult: {
                    int requestCode = data.readInt();
                    int resultCode = data.readInt();
                    onActivityResult(requestCode, resultCode, readIntent(data));
                    break;
                }
                case TRANSACTION_prepareWindow:
                    prepareWindow();
                    break;
                case TRANSACTION_onBackPressed:
                    onBackPressed();
                    break;
                case TRANSACTION_onFinishing:
                    onFinishing();
                    break;
                case TRANSACTION_onKeyguardCheck:
                    onKeyguardCheck();
                    break;
                case TRANSACTION_unlock:
                    unlock();
                    break;
                case TRANSACTION_onAttachedWindow:
                    onAttachedWindow();
                    break;
                case TRANSACTION_notifyWakeUp:
                    notifyWakeUp();
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IKeyguardService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel begin() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void lock(RemoteActivity client, IBinder token, Intent intent) throws RemoteException {
                Parcel data = begin();
                data.writeStrongBinder(client != null ? client.asBinder() : null);
                data.writeStrongBinder(token);
                writeIntent(data, intent);
                call(TRANSACTION_lock, data);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) throws RemoteException {
                Parcel data = begin();
                data.writeInt(requestCode);
                data.writeInt(resultCode);
                writeIntent(data, intent);
                call(TRANSACTION_onActivityResult, data);
            }

            @Override
            public void prepareWindow() throws RemoteException {
                call(TRANSACTION_prepareWindow, begin());
            }

            @Override
            public void onBackPressed() throws RemoteException {
                call(TRANSACTION_onBackPressed, begin());
            }

            @Override
            public void onFinishing() throws RemoteException {
                call(TRANSACTION_onFinishing, begin());
            }

            @Override
            public void onKeyguardCheck() throws RemoteException {
                call(TRANSACTION_onKeyguardCheck, begin());
            }

            @Override
            public void unlock() throws RemoteException {
                call(TRANSACTION_unlock, begin());
            }

            @Override
            public void onAttachedWindow() throws RemoteException {
                call(TRANSACTION_onAttachedWindow, begin());
            }

            @Override
            public void notifyWakeUp() throws RemoteException {
                call(TRANSACTION_notifyWakeUp, begin());
            }
        }
    }
}
