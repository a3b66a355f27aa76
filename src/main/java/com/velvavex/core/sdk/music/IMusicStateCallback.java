/*
 * Hand-written Binder plumbing for the reverse direction, from the lock service to a music widget.
 * The widget subclasses Stub, and the service reaches it through a Proxy. The Proxy sends the
 * metadata Bundle behind a presence marker and the play state as a plain int. Unlike IMusicPlayer,
 * onTransact checks the interface token inside each method case.
 */
package com.velvavex.core.sdk.music;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the lock service tells a music widget the current track
 * ("artist", "track", "album") and the play state (0 playing, 1 paused).
 */
public interface IMusicStateCallback extends IInterface {

    void updateMetaData(Bundle metaData) throws RemoteException;

    void updatePlayPauseState(int playState) throws RemoteException;

    abstract class Stub extends Binder implements IMusicStateCallback {
        private static final String DESCRIPTOR = "com.velvavex.core.sdk.music.IMusicStateCallback";
        /**
         * Stub and Proxy both use these constants, so their codes cannot drift apart within this
         * file.
         */
        static final int TRANSACTION_updateMetaData = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_updatePlayPauseState = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMusicStateCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process, the widget object itself is returned, and calls skip parceling.
            if (iin instanceof IMusicStateCallback) {
                return (IMusicStateCallback) iin;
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
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_updateMetaData:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the marker the proxy writes: nonzero means a Bundle follows, and 0
                    // means null was sent.
                    updateMetaData(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_updatePlayPauseState:
                    data.enforceInterface(DESCRIPTOR);
                    // The int is passed through unchecked, so values other than 0 and 1 reach the
                    // implementation.
                    updatePlayPauseState(data.readInt());
                    reply.writeNoException();
                    return true;
            }
            // Any other code falls to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMusicStateCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void updateMetaData(Bundle metaData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 then the Bundle, or 0 alone for null; the stub reads the same
                    // layout.
                    if (metaData != null) {
                        data.writeInt(1);
                        metaData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Synchronous: the sending thread waits until the widget has handled the
                    // metadata.
                    remote.transact(TRANSACTION_updateMetaData, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updatePlayPauseState(int playState) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(playState);
                    remote.transact(TRANSACTION_updatePlayPauseState, data, reply, 0);
                    // readException rethrows any exception the widget side reported, after the
                    // transaction returns.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
