/*
 * Hand-written Binder plumbing for the music control. asInterface returns the local Stub when
 * caller and service share a process; otherwise it wraps the binder in Proxy. Every Proxy call
 * goes through one helper that writes the interface token, plus the callback binder for
 * registration, and transacts synchronously. On the service side, onTransact checks the token and
 * dispatches by code to the abstract methods that a Stub subclass implements.
 */
package com.velvavex.core.sdk.music;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the lock service's music control: the media keys, and a callback for the
 * track and play state.
 */
public interface IMusicPlayer extends IInterface {

    void prev() throws RemoteException;

    void play() throws RemoteException;

    void pause() throws RemoteException;

    void next() throws RemoteException;

    void registerStateCallback(IMusicStateCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IMusicPlayer {
        /**
         * Both sides must use this exact string: the proxy writes it as the interface token, and
         * onTransact checks it.
         */
        private static final String DESCRIPTOR = "com.velvavex.core.sdk.music.IMusicPlayer";
        /**
         * The codes are consecutive, and onTransact's range check from prev to
         * registerStateCallback depends on that order.
         */
        static final int TRANSACTION_prev = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_play = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_next = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_registerStateCallback = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registering this object under the descriptor is what lets queryLocalInterface in
            // asInterface find it in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMusicPlayer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMusicPlayer) {
                return (IMusicPlayer) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Unknown codes go to Binder's default handling before any token check.
            if (code < TRANSACTION_prev || code > TRANSACTION_registerStateCallback) {
                return super.onTransact(code, data, reply, flags);
            }
            // A token written for another descriptor makes this throw instead of running a method.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_prev:
                    prev();
                    break;
                case TRANSACTION_play:
                    play();
                    break;
                case TRANSACTION_pause:
                    pause();
                    break;
                case TRANSACTION_next:
                    next();
                    break;
                case TRANSACTION_registerStateCallback:
                    // A null binder becomes a null callback, which is passed on as it is.
                    registerStateCallback(IMusicStateCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
            }
            // Written on every handled call, so the proxy's readException finds a clean reply.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IMusicPlayer {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void call(int code, IBinder argument) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == TRANSACTION_registerStateCallback) {
                        data.writeStrongBinder(argument);
                    }
                    // Flags 0 make the call synchronous: it blocks until the service has run the
                    // method and replied.
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void prev() throws RemoteException {
                call(TRANSACTION_prev, null);
            }

            @Override
            public void play() throws RemoteException {
                call(TRANSACTION_play, null);
            }

            @Override
            public void pause() throws RemoteException {
                call(TRANSACTION_pause, null);
            }

            @Override
            public void next() throws RemoteException {
                call(TRANSACTION_next, null);
            }

            @Override
            public void registerStateCallback(IMusicStateCallback callback) throws RemoteException {
                // A null callback is sent as a null binder, which the service side turns back into
                // null.
                call(TRANSACTION_registerStateCallback, callback != null ? callback.asBinder() : null);
            }
        }
    }
}
