/*
 * Carries notification events across a Binder boundary to a monitor: the nested stub receives
 * transactions and dispatches them to the abstract methods, while its private proxy packs the same
 * calls into Parcels for a remote object. asInterface chooses between the two, returning the local
 * object for a same-process Binder and a proxy for any other. Each method has a fixed transaction
 * code: 1 for setCallbackBinder, 2 for onNotificationPosted and 3 for onNotificationRemoved. The
 * order in which the proxy writes arguments must match the order in which onTransact reads them.
 */
package com.velvavex.core.notification.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.velvavex.core.notification.NotificationData;

public interface NotificationMonitor extends IInterface {
    
    public abstract void setCallbackBinder(IBinder b) throws RemoteException;
    
    public abstract void onNotificationPosted(String tag, NotificationData data) throws RemoteException;
    
    public abstract void onNotificationRemoved(String tag) throws RemoteException;
    
    public static abstract class NotificationMonitorStub extends Binder implements NotificationMonitor {
        
        public NotificationMonitorStub() {
            super();
            // Registers this object under the descriptor string, so queryLocalInterface on it
            // returns this instance and asInterface can skip the proxy inside one process.
            attachInterface(this, "com.velvavex.core.notification.app.INotificationMonitor");
        }
        
        public static NotificationMonitor asInterface(IBinder obj) {
            NotificationMonitor in = null;
            // A null binder yields a null monitor rather than a proxy around null.
            if(obj == null) return in;
            IInterface iin = obj.queryLocalInterface("com.velvavex.core.notification.app.INotificationMonitor");
            // The instanceof check covers a local object registered under the same descriptor that
            // does not implement this interface; such an object is wrapped in a proxy instead.
            if(iin != null && (iin instanceof NotificationMonitor)) {
                in = (NotificationMonitor) iin;
            } else {
                in = new NotificationMonitorProxy(obj);
            }
            return in;
        }
        
        @Override
        public IBinder asBinder() {
            return this;
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
            // Answers the framework's descriptor query with the same string the proxy writes as
            // its interface token.
            case IBinder.INTERFACE_TRANSACTION: {
                reply.writeString("com.velvavex.core.notification.app.INotificationMonitor");
                return true;
            }
            case 1: {
                // Throws a SecurityException when the caller's token differs from this descriptor,
                // before any argument is read.
                data.enforceInterface("com.velvavex.core.notification.app.INotificationMonitor");
                IBinder b = data.readStrongBinder();
                setCallbackBinder(b);
                reply.writeNoException();
                return true;
            }
            case 2: {
                data.enforceInterface("com.velvavex.core.notification.app.INotificationMonitor");
                String _arg0 = data.readString();
                NotificationData _arg1 = null;
                // The proxy writes 1 before a present NotificationData and 0 for null; a 0 here
                // skips the CREATOR, so the callback receives null.
                if((0 != data.readInt())) {
                    _arg1 = NotificationData.CREATOR.createFromParcel(data);
                } else {
                    _arg1 = null;
                }
                onNotificationPosted(_arg0, _arg1);
                // Reached only when the callback returns normally; this header is what the proxy's
                // readException consumes.
                reply.writeNoException();
                return true;
            }
            case 3: {
                data.enforceInterface("com.velvavex.core.notification.app.INotificationMonitor");
                String _arg0 = data.readString();
                onNotificationRemoved(_arg0);
                reply.writeNoException();
                return true;
            }
            }
            // Codes not matched above, including unknown ones, fall through to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }
        
        private static class NotificationMonitorProxy implements NotificationMonitor {
            
            /**
             * The remote Binder that every call is sent through; asBinder returns it so the proxy
             * can itself be passed in Binder calls.
             */
            private IBinder remote;
            
            @Override
            public IBinder asBinder() {
                return remote;
            }
            
            NotificationMonitorProxy(IBinder remote) {
                this.remote = remote;
            }
            
            @Override
            public void setCallbackBinder(IBinder b) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.velvavex.core.notification.app.INotificationMonitor");
                    _data.writeStrongBinder(b);
                    // Flags 0 makes this a blocking two-way call that waits for the stub's reply,
                    // so readException can rethrow an exception reported by the other side.
                    remote.transact(1, _data, _reply, 0); 
                    _reply.readException();
                } finally {
                    // Both Parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            @Override
            public void onNotificationPosted(String tag, NotificationData data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.velvavex.core.notification.app.INotificationMonitor");
                    _data.writeString(tag);
                    // Writes the same null marker that the stub's case 2 reads.
                    if((data != null)) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(2, _data, _reply, 0); 
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            @Override
            public void onNotificationRemoved(String tag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.velvavex.core.notification.app.INotificationMonitor");
                    // A null tag is encoded by writeString and comes back as null from the stub's
                    // readString.
                    _data.writeString(tag);
                    remote.transact(3, _data, _reply, 0); 
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
