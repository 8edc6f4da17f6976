/*
 * Defines the Binder contract that a client hands to the service so results can be pushed back
 * into the client. The receiving side extends Stub, and a sender holding a remote binder gets a
 * Proxy from asInterface. Both sides must agree on DESCRIPTOR and the two transaction codes. A
 * proxy call writes the interface token and its string arguments into a Parcel, blocks in
 * transact, then rethrows any exception the stub wrote into the reply. onTransact reads the
 * arguments back in the same order and dispatches to the abstract methods.
 */
package com.ellaza.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 指令调用结果回调
 * 
 * */
public interface AIDLCallback extends IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements AIDLCallback {
		/**
		 * Written as the interface token by Proxy and checked by enforceInterface in onTransact,
		 * so both sides must use exactly this string or every call is rejected.
		 */
		private static final String DESCRIPTOR = "com.ellaza.aidl.AIDLCallback";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an AIDLCallback interface,
		 * generating a proxy if needed.
		 */
		public static AIDLCallback asInterface(IBinder obj) {
			// A null binder maps to a null callback, which callers such as IMyAidlService.Stub can
			// receive when a client registered without a callback.
			if ((obj == null)) {
				return null;
			}
			// A binder from the same process returns the Stub object itself, so calls skip Parcel
			// marshalling entirely; only a foreign binder gets wrapped in a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof AIDLCallback))) {
				return ((AIDLCallback) iin);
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
			String descriptor = DESCRIPTOR;
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(descriptor);
					return true;
				}
				case TRANSACTION_callBackResult: {
					data.enforceInterface(descriptor);
					String _arg0;
					_arg0 = data.readString();
					this.callBackResult(_arg0);
					reply.writeNoException();
					return true;
				}
				// Arguments are read in the order Proxy writes them, sendId first and then
				// commandData; swapping either side would silently exchange the two strings.
				case TRANSACTION_callBackResultAndBack: {
					data.enforceInterface(descriptor);
					String _arg0;
					_arg0 = data.readString();
					String _arg1;
					_arg1 = data.readString();
					this.callBackResultAndBack(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
			}
			// Codes this interface does not know are handed to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements AIDLCallback {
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

			/**
			 * 返回调用结果
			 */
			@Override
			public void callBackResult(String commandData) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(commandData);
					mRemote.transact(Stub.TRANSACTION_callBackResult, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void callBackResultAndBack(String sendId, String commandData) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sendId);
					_data.writeString(commandData);
					// Flags 0 makes this a blocking two-way call, so the caller waits until the
					// remote callBackResultAndBack returns or fails.
					mRemote.transact(Stub.TRANSACTION_callBackResultAndBack, _data, _reply, 0);
					_reply.readException();
				}
				finally {
					// Recycling in finally returns both pooled parcels even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION, and the Proxy and Stub of each process
		 * must number the methods identically.
		 */
		static final int TRANSACTION_callBackResult = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_callBackResultAndBack = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}

	/**
	 * 返回调用结果
	 */
	public void callBackResult(String commandData) throws RemoteException;

	public void callBackResultAndBack(String sendId, String commandData) throws RemoteException;

}
