/*
 * Hand-written Binder contract for a separate root helper process, with three calls. They capture
 * a screenshot of a layer range at a given size, end the process, and change the status bar's
 * disabled state for a token and package. Clients get a Proxy from asInterface, which writes
 * arguments in a fixed order. The helper's Stub subclass reads them back in that same order in
 * onTransact. It then writes a status, and for screenshots also a presence marker and the bitmap.
 */
package com.velvavex.core.sdk.root;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the root helper process that RootService registers as "rootservice".
 */
public interface IRootService extends IInterface {

    Bitmap takeScreenshot(int width, int height, int minLayer, int maxLayer) throws RemoteException;
    void exit() throws RemoteException;
    void disableStatusBar(int flag, IBinder token, String pkgName) throws RemoteException;

    static abstract class Stub extends Binder implements IRootService {
        private static final String DESCRIPTOR = "com.velvavex.core.sdk.root.IRootService";
        /**
         * The codes follow declaration order from FIRST_CALL_TRANSACTION, and proxy and stub must
         * agree on each one.
         */
        static final int TRANSACTION_takeScreenshot = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_exit = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_disableStatusBar = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRootService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A Stub in the caller's own process is returned directly; otherwise calls cross the
            // process boundary through Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRootService) {
                return (IRootService) iin;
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_takeScreenshot: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the four ints come back as width,
                    // height, minLayer and maxLayer, the order the proxy writes them.
                    Bitmap _result = takeScreenshot(data.readInt(), data.readInt(), data.readInt(),
                            data.readInt());
                    reply.writeNoException();
                    // The status is written before the result, matching the proxy, which calls
                    // readException before reading the marker.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_exit: {
                    data.enforceInterface(DESCRIPTOR);
                    exit();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disableStatusBar: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // The read order of int, binder, string must equal the proxy's write order;
                    // any mismatch would misread every argument.
                    IBinder _arg1 = data.readStrongBinder();
                    String _arg2 = data.readString();
                    disableStatusBar(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRootService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bitmap takeScreenshot(int width, int height, int minLayer, int maxLayer)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    _data.writeInt(minLayer);
                    _data.writeInt(maxLayer);
                    // A synchronous transaction, so the caller blocks while the helper captures
                    // and parcels the bitmap.
                    remote.transact(TRANSACTION_takeScreenshot, _data, _reply, 0);
                    _reply.readException();
                    // Marker 0 means the helper returned no bitmap, which comes back as null.
                    return _reply.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void exit() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Also synchronous; if the helper process dies before replying, transact
                    // throws a RemoteException.
                    remote.transact(TRANSACTION_exit, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void disableStatusBar(int flag, IBinder token, String pkgName)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(flag);
                    // The token is sent as a binder reference, which the stub reads back with
                    // readStrongBinder.
                    _data.writeStrongBinder(token);
                    _data.writeString(pkgName);
                    remote.transact(TRANSACTION_disableStatusBar, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
