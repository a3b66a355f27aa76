/*
 * Binder interface through which the lockscreen holder drives an activity in another process, each
 * call naming that activity by its task token. Stub is the receiving side: asInterface returns the
 * local object in the same process and a Proxy otherwise, and onTransact reads each call by its
 * transaction code and dispatches it to the implementation. Proxy writes the interface token, the
 * task token and the arguments in the order onTransact reads them, then checks the reply for an
 * exception before reading any result. Both sides must agree on the descriptor, the codes and the
 * field order.
 */
package com.velvavex.host.app.lockscreen;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteActivity extends IInterface {

    void setRequestedOrientation(IBinder taskToken, int orientation) throws RemoteException;
    int getTaskId(IBinder taskToken) throws RemoteException;
    void finish(IBinder taskToken) throws RemoteException;
    void startActivityForResult(IBinder taskToken, Intent intent, int requestCode) throws RemoteException;
    /**
     * KeyguardHolder passes the result of its dismiss check as translucent.
     */
    void onKeyguardDrawn(IBinder taskToken, boolean translucent) throws RemoteException;
    IBinder getActivityToken(IBinder taskToken) throws RemoteException;

    static abstract class Stub extends Binder implements RemoteActivity {
        /**
         * Proxy writes this first in every call and onTransact checks it with enforceInterface, so
         * both sides must hold the same string.
         */
        private static final String DESCRIPTOR = "com.velvavex.host.app.lockscreen.IRemoteActivity";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION in the order of these constants, not of the
         * interface methods; changing them breaks calls between builds that number them
         * differently.
         */
        static final int TRANSACTION_getTaskId = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_setRequestedOrientation = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_finish = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_startActivityForResult = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getActivityToken = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onKeyguardDrawn = (IBinder.FIRST_CALL_TRANSACTION + 5);

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object in the same
            // process, avoiding parcels.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a local Stub is returned as is; any other binder is wrapped in
         * a Proxy.
         */
        public static RemoteActivity asInterface(IBinder obj) {
            if((obj==null)){
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if(((iin!=null)&&(iin instanceof RemoteActivity))){
                return ((RemoteActivity)iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder(){
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the standard descriptor query with this interface's name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getTaskId: {
                    // enforceInterface throws a SecurityException when the caller wrote a
                    // different descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _arg1;
                    _arg1 = data.readStrongBinder();
                    int _raw = getTaskId(_arg1);
                    // The no-exception header is written before the result because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(_raw);
                    return true;
                }
                case TRANSACTION_setRequestedOrientation: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _arg1;
                    _arg1 = data.readStrongBinder();
                    int _arg2;
                    _arg2 = data.readInt();
                    setRequestedOrientation(_arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_finish: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _arg1;
                    _arg1 = data.readStrongBinder();
                    finish(_arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startActivityForResult: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _arg1;
                    _arg1 = data.readStrongBinder();
                    Intent _arg2;
                    // A leading int of 0 means a null Intent; any other value means an Intent
                    // parcel follows, matching what Proxy writes.
                    if ((0!=data.readInt())) {
                        _arg2 = Intent.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg2 = null;
                    }
                    int _arg3;
                    _arg3 = data.readInt();
                    startActivityForResult(_arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getActivityToken: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _arg1;
                    _arg1 = data.readStrongBinder();
                    IBinder _result = getActivityToken(_arg1);
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }
                case TRANSACTION_onKeyguardDrawn: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder _arg1;
                    _arg1 = data.readStrongBinder();
                    boolean _arg2;
                    // Booleans travel as ints, nonzero meaning true.
                    _arg2 = (0!=data.readInt());
                    onKeyguardDrawn(_arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side used when the binder lives in another process; each method is one blocking
         * transaction.
         */
        private static class Proxy implements RemoteActivity {
            private IBinder remote;
            Proxy(IBinder remote){
                this.remote = remote;
            }

            @Override
            public IBinder asBinder(){
                return remote;
            }

            @Override
            public int getTaskId(IBinder taskToken) throws RemoteException {
                // Parcels come from the pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(taskToken);
                    // Flags 0 makes the call synchronous, so the reply is filled when transact
                    // returns.
                    remote.transact(TRANSACTION_getTaskId, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote into the reply.
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setRequestedOrientation(IBinder taskToken, int orientation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(taskToken);
                    _data.writeInt(orientation);
                    remote.transact(TRANSACTION_setRequestedOrientation, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void finish(IBinder taskToken) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(taskToken);
                    remote.transact(TRANSACTION_finish, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startActivityForResult(IBinder taskToken, Intent intent, int requestCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(taskToken);
                    // Writes 1 and the Intent, or 0 for null, matching the flag onTransact reads.
                    if ((null!=intent)) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(requestCode);
                    remote.transact(TRANSACTION_startActivityForResult, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder getActivityToken(IBinder taskToken) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBinder _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(taskToken);
                    remote.transact(TRANSACTION_getActivityToken, _data, _reply, 0);
                    _reply.readException();
                    // The returned token may be null; KeyguardHolder then leaves its window
                    // unattached.
                    _result = _reply.readStrongBinder();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onKeyguardDrawn(IBinder taskToken, boolean translucent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(taskToken);
                    // Encoded as 1 or 0 for the nonzero check in onTransact.
                    _data.writeInt(((translucent)?(1):(0)));
                    remote.transact(TRANSACTION_onKeyguardDrawn, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
