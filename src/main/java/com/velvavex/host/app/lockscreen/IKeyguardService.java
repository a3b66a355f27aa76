/*
 * Binder contract used to drive a keyguard across processes in the same order as an activity
 * lifecycle. Stub is the receiving side: it checks the interface token, unpacks arguments and
 * calls the matching method. Proxy is the calling side: it writes the token and arguments into a
 * Parcel and transacts synchronously. Both sides must agree on transaction codes, argument order
 * and the null-marker encoding for intents.
 */
package com.velvavex.host.app.lockscreen;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of KeyguardService. LockGuarder drives the keyguard through it, mirroring the
 * guard activity: create makes the keyguard, then start, resume, pause, stop, destroy, user
 * leave, activity results and finish follow.
 */
public interface IKeyguardService extends IInterface {
    void create(RemoteActivity client, IBinder token, Intent intent) throws RemoteException;
    void start() throws RemoteException;
    void resume() throws RemoteException;
    void pause() throws RemoteException;
    void stop() throws RemoteException;
    void destroy() throws RemoteException;
    void userLeave() throws RemoteException;
    void activityResult(int requestCode, int resultCode, Intent data) throws RemoteException;
    void finish() throws RemoteException;

    /**
     * Subclassed by the service side, which implements the nine methods; asInterface gives callers
     * either that object or a Proxy.
     */
    static abstract class Stub extends Binder implements IKeyguardService {
        /**
         * Must be identical on both sides: Proxy writes it as the interface token and onTransact
         * enforces it.
         */
        private static final String DESCRIPTOR = "com.velvavex.host.app.lockscreen.IKeyguardService";
        /**
         * The codes are consecutive, with create first and finish last; the range check in
         * onTransact relies on that order, so a new method must be given a code inside it.
         */
        static final int TRANSACTION_create = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_resume = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_pause = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_destroy = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_userLeave = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_activityResult = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_finish = (IBinder.FIRST_CALL_TRANSACTION + 8);

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Inside the same process the local Stub is returned and calls skip parceling; otherwise a
         * Proxy wraps the binder. A null binder gives null.
         */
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

        /**
         * A leading int marks presence: 0 means null, anything else means an Intent follows. This
         * must mirror writeIntent exactly, or every later field is read out of place.
         */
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
            // Answers the standard descriptor query before any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside this interface go to Binder's default handling.
            if (code < TRANSACTION_create || code > TRANSACTION_finish) {
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects a parcel whose interface token is not DESCRIPTOR before any argument is
            // read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_create: {
                    // Reads the client binder, the token and then the intent, in the order
                    // Proxy.create writes them; a null client binder comes back as a null client.
                    RemoteActivity client = RemoteActivity.Stub.asInterface(data.readStrongBinder());
                    IBinder token = data.readStrongBinder();
                    create(client, token, readIntent(data));
                    break;
                }
                case TRANSACTION_activityResult: {
                    int requestCode = data.readInt();
                    int resultCode = data.readInt();
                    activityResult(requestCode, resultCode, readIntent(data));
                    break;
                }
                case TRANSACTION_start:
                    start();
                    break;
                case TRANSACTION_resume:
                    resume();
                    break;
                case TRANSACTION_pause:
                    pause();
                    break;
                case TRANSACTION_stop:
                    stop();
                    break;
                case TRANSACTION_destroy:
                    destroy();
                    break;
                case TRANSACTION_userLeave:
                    userLeave();
                    break;
                case TRANSACTION_finish:
                    finish();
                    break;
            }
            // Written only after the method returns normally, so Proxy.call's readException finds
            // no error.
            reply.writeNoException();
            return true;
        }

        /**
         * Calling side for a remote binder; every method blocks until the other process has run
         * it.
         */
        private static class Proxy implements IKeyguardService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * The interface token must come first, because onTransact enforces it before reading
             * anything else.
             */
            private Parcel begin() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Flag 0 makes the transaction synchronous. readException rethrows an exception
             * reported by the remote side. Both parcels are recycled in every case, so data must
             * not be used after this call.
             */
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
            public void create(RemoteActivity client, IBinder token, Intent intent) throws RemoteException {
                Parcel data = begin();
                // A null client is sent as a null binder, and Stub turns it back into null.
                data.writeStrongBinder(client != null ? client.asBinder() : null);
                data.writeStrongBinder(token);
                writeIntent(data, intent);
                call(TRANSACTION_create, data);
            }

            @Override
            public void activityResult(int requestCode, int resultCode, Intent intent) throws RemoteException {
                Parcel data = begin();
                data.writeInt(requestCode);
                data.writeInt(resultCode);
                writeIntent(data, intent);
                call(TRANSACTION_activityResult, data);
            }

            @Override
            public void start() throws RemoteException {
                call(TRANSACTION_start, begin());
            }

            @Override
            public void resume() throws RemoteException {
                call(TRANSACTION_resume, begin());
            }

            @Override
            public void pause() throws RemoteException {
                call(TRANSACTION_pause, begin());
            }

            @Override
            public void stop() throws RemoteException {
                call(TRANSACTION_stop, begin());
            }

            @Override
            public void destroy() throws RemoteException {
                call(TRANSACTION_destroy, begin());
            }

            @Override
            public void userLeave() throws RemoteException {
                call(TRANSACTION_userLeave, begin());
            }

            @Override
            public void finish() throws RemoteException {
                call(TRANSACTION_finish, begin());
            }
        }
    }
}
