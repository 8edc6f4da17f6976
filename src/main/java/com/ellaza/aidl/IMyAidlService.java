/*
 * Defines the Binder contract for the command service: clients register an AIDLCallback under a
 * client id, then send command strings to every client or to one receiver. Stub is what the
 * service extends, and Proxy is what a client gets from asInterface when the service lives in
 * another process. Each proxy method writes the interface token and its arguments into a Parcel in
 * a fixed order, then transacts with flags 0, blocking until the service returns. onTransact reads
 * the arguments back in that same order and calls the abstract method. The callback argument
 * crosses as a raw binder and is turned back into an AIDLCallback on the receiving side.
 */
package com.ellaza.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 指令服务的AIDL接口
 * */
public interface IMyAidlService extends IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements
			IMyAidlService {
		/**
		 * Must match the token the Proxy writes, or enforceInterface in onTransact rejects the
		 * call.
		 */
		private static final String DESCRIPTOR = "com.ellaza.aidl.IMyAidlService";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IMyAidlService interface,
		 * generating a proxy if needed.
		 */
		public static IMyAidlService asInterface(IBinder obj) {
			// A null binder yields null; a binder from the same process yields the Stub itself
			// without marshalling; any other binder is wrapped in a Proxy.
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IMyAidlService))) {
				return ((IMyAidlService) iin);
			}
			return new IMyAidlService.Stub.Proxy(obj);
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
				// Answers the framework's descriptor query with this interface's name.
				case INTERFACE_TRANSACTION: {
					reply.writeString(descriptor);
					return true;
				}
				case TRANSACTION_registerClient: {
					data.enforceInterface(descriptor);
					String _arg0;
					_arg0 = data.readString();
					AIDLCallback _arg1;
					// The callback arrives as a binder and is rebuilt through
					// AIDLCallback.Stub.asInterface, so the implementation gets a Proxy for a
					// client in another process, the client's own Stub for one in this process, or
					// null when the client sent none.
					_arg1 = AIDLCallback.Stub.asInterface(data
							.readStrongBinder());
					this.registerClient(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_unRegisterClient: {
					data.enforceInterface(descriptor);
					String _arg0;
					_arg0 = data.readString();
					AIDLCallback _arg1;
					_arg1 = AIDLCallback.Stub.asInterface(data
							.readStrongBinder());
					// The callback is rebuilt the same way as in registerClient, so unregistration
					// can match the same underlying binder that was registered.
					this.unRegisterClient(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_sendCommandToAll: {
					data.enforceInterface(descriptor);
					String _arg0;
					_arg0 = data.readString();
					this.sendCommandToAll(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_sendCommandToApp: {
					data.enforceInterface(descriptor);
					String _arg0;
					_arg0 = data.readString();
					String _arg1;
					_arg1 = data.readString();
					this.sendCommandToApp(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				// Three strings are read in the order receiveId, sendId, commandData, mirroring
				// sendCommandToAndBackApp in Proxy; the sendId lets the receiver know which client
				// the command came from.
				case TRANSACTION_sendCommandToAndBackApp: {
					data.enforceInterface(descriptor);
					String _arg0;
					_arg0 = data.readString();
					String _arg1;
					_arg1 = data.readString();
					String _arg2;
					_arg2 = data.readString();
					this.sendCommandToAndBackApp(_arg0, _arg1, _arg2);
					reply.writeNoException();
					return true;
				}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements
				IMyAidlService {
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
			 * 客户端注册
			 */
			@Override
			public void registerClient(String clientId, AIDLCallback clientCallback)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(clientId);
					// A null callback is sent as a null binder, which the service side turns back
					// into null through AIDLCallback.Stub.asInterface.
					_data.writeStrongBinder((((clientCallback != null)) ? (clientCallback
							.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_registerClient, _data,
							_reply, 0);
					// Rethrows on the client any exception the service recorded in the reply, so
					// failures inside registerClient reach the caller.
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * 取消注册客户端
			 */
			@Override
			public void unRegisterClient(String clientId, AIDLCallback clientCallback)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(clientId);
					_data.writeStrongBinder((((clientCallback != null)) ? (clientCallback
							.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_unRegisterClient,
							_data, _reply, 0);
					_reply.readException();
				}
				finally {
					// Recycling in finally returns both parcels to the pool even if the
					// transaction throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void sendCommandToAll(String commandData)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(commandData);
					// Flags 0 makes this a two-way call, so the client waits until the service has
					// handled the command, but not until any callback is delivered.
					mRemote.transact(Stub.TRANSACTION_sendCommandToAll,
							_data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void sendCommandToApp(String receiveId,String commandData)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(receiveId);
					// Written after receiveId; onTransact reads the two strings in this same
					// order.
					_data.writeString(commandData);
					mRemote.transact(Stub.TRANSACTION_sendCommandToApp,
							_data, _reply, 0);
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void sendCommandToAndBackApp(String receiveId,String sendId,String commandData)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(receiveId);
					_data.writeString(sendId);
					_data.writeString(commandData);
					mRemote.transact(Stub.TRANSACTION_sendCommandToAndBackApp,
							_data, _reply, 0);
					// As in the other proxy methods, readException turns an exception recorded by
					// the service into one thrown here.
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Codes are assigned in declaration order starting at FIRST_CALL_TRANSACTION; inserting or
		 * reordering methods changes every later code on both sides.
		 */
		static final int TRANSACTION_registerClient = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unRegisterClient = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_sendCommandToAll = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_sendCommandToApp = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_sendCommandToAndBackApp = (IBinder.FIRST_CALL_TRANSACTION + 4);
	}

	/**
	 * 客户端注册
	 */
	public void registerClient(String clientId,AIDLCallback clientCallback)
			throws RemoteException;

	/**
	 * 取消注册客户端
	 */
	public void unRegisterClient(String clientId,AIDLCallback clientCallback)
			throws RemoteException;

	public void sendCommandToAll(String commandData) throws RemoteException;

	public void sendCommandToApp(String receiveId,String commandData) throws RemoteException;

	public void sendCommandToAndBackApp(String receiveId,String sendId,String commandData) throws RemoteException;
}
