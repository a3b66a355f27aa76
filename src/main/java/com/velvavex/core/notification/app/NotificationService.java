/*
 * Defines a Binder interface through which a client connects to a notification service,
 * disconnects from it and sends it string commands. The nested stub turns incoming transactions
 * into calls on its abstract methods. Its private proxy turns method calls into transactions on a
 * remote Binder, and asInterface returns the local stub inside one process and a proxy otherwise.
 * Codes 1, 2 and 3 map to connect, disconnect and sendCommand on both sides. The descriptor
 * checked in each call differs from the monitor's, so a token for one interface is refused by the
 * other.
 */
package com.velvavex.core.notification.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NotificationService extends IInterface {
    
    public abstract void connect() throws RemoteException;
    
    public abstract void disconnect() throws RemoteException;
    
    public abstract void sendCommand(String tag, String command) throws RemoteException;
    
    public static abstract class NotificationServiceStub extends Binder implements NotificationService {
        
        public NotificationServiceStub() {
            super();
            // Registering under the descriptor is what lets asInterface find this object through
            // queryLocalInterface.
            attachInterface(this, "com.velvavex.core.notification.app.INotificationService");
        }
        
        public static NotificationService asInterface(IBinder obj) {
            NotificationService in = null;
            // A null binder gives a null service instead of a proxy wrapping null.
            if(obj == null) return in;
            IInterface iin = obj.queryLocalInterface("com.velvavex.core.notification.app.INotificationService");
            if(iin != null && (iin instanceof NotificationService)) {
                in = (NotificationService) iin;
            } else {
                in = new NotificationServiceProxy(obj);
            }
            return in;
        }
        
        @Override
        public IBinder asBinder() {
            return this;
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each handled case breaks to the shared return true; only the default branch hands
            // the result to Binder.
            switch(code) {
            // Replies with the descriptor for the framework's interface query; no interface token
            // is checked for this code.
            case IBinder.INTERFACE_TRANSACTION: {
                reply.writeString("com.velvavex.core.notification.app.INotificationService");
                break;
            }
            case 1: {
                // enforceInterface rejects a call whose token differs from this descriptor before
                // connect runs.
                data.enforceInterface("com.velvavex.core.notification.app.INotificationService");
                connect();
                reply.writeNoException();
                break;
            }
            case 2: {
                data.enforceInterface("com.velvavex.core.notification.app.INotificationService");
                disconnect();
                reply.writeNoException();
                break;
            }
            case 3: {
                data.enforceInterface("com.velvavex.core.notification.app.INotificationService");
                // tag is read before command, in the order the proxy's sendCommand writes them.
                String _arg0 = data.readString();
                String _arg1 = data.readString();
                sendCommand(_arg0, _arg1);
                reply.writeNoException();
                break;
            }
            default:
                return super.onTransact(code, data, reply, flags);
            }
            return true;
        }
        
        private static class NotificationServiceProxy implements NotificationService {
            
            /**
             * The target of every transact call and the value asBinder returns.
             */
            private IBinder remote;
            
            @Override
            public IBinder asBinder() {
                return remote;
            }
            
            NotificationServiceProxy(IBinder remote) {
                this.remote = remote;
            }
            
            @Override
            public void connect() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.velvavex.core.notification.app.INotificationService");
                    // connect and disconnect carry only the interface token, so the stub reads no
                    // arguments for codes 1 and 2.
                    remote.transact(1, _data, _reply, 0); 
                    _reply.readException();
                } finally {
                    // Releases both pooled Parcels whether the call succeeds or throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            @Override
            public void disconnect() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.velvavex.core.notification.app.INotificationService");
                    remote.transact(2, _data, _reply, 0); 
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            @Override
            public void sendCommand(String tag, String command) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.velvavex.core.notification.app.INotificationService");
                    _data.writeString(tag);
                    _data.writeString(command);
                    // Flags 0 blocks until the service replies; readException then rethrows any
                    // exception the service reported.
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
