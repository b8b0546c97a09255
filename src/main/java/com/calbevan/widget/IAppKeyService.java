/*
 * Declares a Binder IPC contract with one call that takes an app id string and returns a boolean.
 * A service extends Stub and implements appkeyEnabled, and onTransact unpacks each incoming call
 * and writes back the result. Clients pass their IBinder to asInterface, which returns the local
 * object inside the same process and otherwise a Proxy that marshals the call through Parcels.
 * Both sides must agree on DESCRIPTOR and the transaction code.
 */
package com.calbevan.widget;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAppKeyService extends IInterface
{
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements IAppKeyService {
		private static final String DESCRIPTOR = "com.calbevan.widget.IAppKeyService";
		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IAppKeyService interface, generating
		 * a proxy if needed.
		 */
		public static IAppKeyService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A non-null local interface means the service is in this process, so calls skip
			// marshalling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IAppKeyService))) {
				return ((IAppKeyService) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_appkeyEnabled: {
				// Rejects the call unless the caller wrote the same descriptor token first.
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				boolean _result = this.appkeyEnabled(_arg0);
				reply.writeNoException();
				// The boolean crosses as an int, 1 for true and 0 for false, which the proxy reads
				// back as nonzero.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IAppKeyService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public boolean appkeyEnabled(String appkeyAppId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					// The token must come first, because onTransact checks it before reading the
					// string.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(appkeyAppId);
					mRemote.transact(Stub.TRANSACTION_appkeyEnabled, _data, _reply, 0);
					// Rethrows on this side any exception the service reported instead of the
					// no-exception marker.
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					// Both parcels are recycled even when the transaction throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		static final int TRANSACTION_appkeyEnabled = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}
	
	public boolean appkeyEnabled(String appkeyAppId) throws RemoteException;
}
