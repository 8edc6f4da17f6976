/*
 * Routes command strings between client apps that bind to this service. Clients register an
 * AIDLCallback under a client id, and the callback is kept in two static places: a
 * RemoteCallbackList used to broadcast to everyone, and a map from id to callback used for
 * targeted delivery. Stub methods run on Binder threads and only pack their arguments into a
 * Bundle and post a Message. The handler then runs the matching callBackResult overload on its own
 * looper thread, chosen by msg.what 10, 11 or 12. Delivery into each client goes through
 * AIDLCallback, whose proxy call blocks until the client returns.
 */
package com.ellaza.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 *  用来处理接收到的命令和相关请求的服务
 * */

public class MyAidlService extends Service{

	/**
	 * 返回回调方法集合
	 */
	private static RemoteCallbackList<AIDLCallback> callbackList = new RemoteCallbackList<AIDLCallback>();
	/**
	 * Wrapped with synchronizedMap because Binder threads register and unregister clients while
	 * the handler thread reads it. Registering a second callback under an existing id replaces the
	 * map entry, but the RemoteCallbackList is keyed by binder and keeps both, so broadcasts still
	 * reach the older one.
	 */
	private static Map<String, AIDLCallback> clientCallbacks = Collections.synchronizedMap(new HashMap<String, AIDLCallback>());
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (DebugConfig.debug) {
			Log.d("MyAidlService", "onStartCommand!!!!!!!!!!!");
		}
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onDestroy 已销毁上一个集合，重新创建后要能再注册
		callbackList = new RemoteCallbackList<AIDLCallback>();
		if (DebugConfig.debug) {
			Log.d("MyAidlService", "onCreate!!!!!!!!!!!");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (DebugConfig.debug) {
			Log.d("MyAidlService", "onBind!!!!!!!!!!!");
		}

		// Every binding receives this same stub instance, so all clients share one registry.
		return serviceStub;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		if (DebugConfig.debug) {
			Log.d("MyAidlService", "onUnbind!!!!!!!!!!!");
		}
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		if (DebugConfig.debug) {
			Log.d("MyAidlService", "onDestroy!!!!!!!!!!!");
		}
		super.onDestroy();

		// kill() drops every registration and makes the list refuse new ones; clearing the map
		// keeps both structures empty together.
		callbackList.kill();
		clientCallbacks.clear();
	}

	/**
	 * Built with no Looper, this handler attaches to the thread that constructs the service
	 * instance, so deliveries are serialised on that thread and never run on the calling Binder
	 * thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			if (bundle == null) {
				return;
			}
			switch (msg.what) {
				// Code 10 broadcasts to all, code 11 targets one receiver, and code 12 targets one
				// receiver with the sender id; these values must match what serviceStub posts.
				case 10: {
					String commandData = bundle.getString("commandData");
					callBackResult(commandData);
					return;
				}
				case 11: {
					String receiveId = bundle.getString("receiveId");
					String commandData = bundle.getString("commandData");
					callBackResult(receiveId, commandData);
					return;
				}
				case 12: {
					String receiveId = bundle.getString("receiveId");
					String sendId = bundle.getString("sendId");
					String commandData = bundle.getString("commandData");
					callBackResult(receiveId, sendId, commandData);
					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * An unknown id gives a null callback, and null is never stored because registerClient skips
	 * it, so the method returns early. The map entry is removed only after the list actually
	 * unregistered that binder.
	 */
	public static void removeCallback(String clientId) {
		AIDLCallback callback = clientCallbacks.get(clientId);
		if (!clientCallbacks.containsValue(callback)) {
			return;
		}
		if (callbackList.unregister(callback)) {
			clientCallbacks.remove(clientId);
		}
	}

	/**
	 * Calls every registered callback in turn; a RemoteException from one client is logged and the
	 * loop continues, so a dead client does not block the rest. finishBroadcast sits in finally
	 * because another beginBroadcast cannot start while a broadcast is still open.
	 */
	public synchronized void callBackResult(String commandData){
		// 返回结果
		int num = callbackList.beginBroadcast();
		try {
			for (int i = 0; i < num; i++) {
				AIDLCallback callback = callbackList.getBroadcastItem(i);
				try {
					callback.callBackResult(commandData);
				} catch (RemoteException e) {
					if (DebugConfig.debug) {
						Log.d("MyAidlService", "callBackResult exception:"+e.getMessage());
					}
				}
			}
		}finally{
			callbackList.finishBroadcast();
		}
	}

	/**
	 * Looks up the receiver in the map. Each of two short ids is also treated as equal to its
	 * package-style alias: for receiveId "launcher", the entry under "launcher" and the entry
	 * under the longer alias both receive commandData. All deliveries share one try, so a
	 * RemoteException from the first recipient skips the alias delivery.
	 */
	public synchronized void callBackResult(String receiveId,String commandData){
		callbackList.beginBroadcast();
		try {
			AIDLCallback aidlCallback = clientCallbacks.get(receiveId);
			if (aidlCallback != null) {
				aidlCallback.callBackResult(commandData);
			}

			if ("launcher".equals(receiveId)) {
				AIDLCallback launcherCallback = clientCallbacks.get("com.wedrive.welink.launcher");
				if (launcherCallback != null) {
					launcherCallback.callBackResult(commandData);
				}
			}

			if ("com.wedrive.welink.launcher".equals(receiveId)) {
				AIDLCallback launcherCallback = clientCallbacks.get("launcher");
				if (launcherCallback != null) {
					launcherCallback.callBackResult(commandData);
				}
			}

			if ("aitalk".equals(receiveId)) {
				AIDLCallback aitalkCallback = clientCallbacks.get("com.wedrive.welink.aitalk");
				if (aitalkCallback != null) {
					aitalkCallback.callBackResult(commandData);
				}
			}

			if ("com.wedrive.welink.aitalk".equals(receiveId)) {
				AIDLCallback aitalkCallback = clientCallbacks.get("aitalk");
				if (aitalkCallback != null) {
					aitalkCallback.callBackResult(commandData);
				}
			}

		} catch (RemoteException e) {
			if (DebugConfig.debug) {
				Log.e("MyAidlService", "callBackAppResult exception:"+e.getMessage());
			}
		}finally{
			callbackList.finishBroadcast();
		}
	}

	/**
	 * Works like the two-argument overload, including the alias pairs and the single try, but
	 * calls callBackResultAndBack so the recipient also learns sendId.
	 */
	public synchronized void callBackResult(String receiveId,String sendId,String commandData){
		callbackList.beginBroadcast();
		try {
			AIDLCallback aidlCallback = clientCallbacks.get(receiveId);
			if (aidlCallback != null) {
				aidlCallback.callBackResultAndBack(sendId, commandData);
			}

			if ("launcher".equals(receiveId)) {
				AIDLCallback launcherCallback = clientCallbacks.get("com.wedrive.welink.launcher");
				if (launcherCallback != null) {
					launcherCallback.callBackResultAndBack(sendId, commandData);
				}
			}

			if ("com.wedrive.welink.launcher".equals(receiveId)) {
				AIDLCallback launcherCallback = clientCallbacks.get("launcher");
				if (launcherCallback != null) {
					launcherCallback.callBackResultAndBack(sendId, commandData);
				}
			}

			if ("aitalk".equals(receiveId)) {
				AIDLCallback aitalkCallback = clientCallbacks.get("com.wedrive.welink.aitalk");
				if (aitalkCallback != null) {
					aitalkCallback.callBackResultAndBack(sendId, commandData);
				}
			}

			if ("com.wedrive.welink.aitalk".equals(receiveId)) {
				AIDLCallback aitalkCallback = clientCallbacks.get("aitalk");
				if (aitalkCallback != null) {
					aitalkCallback.callBackResultAndBack(sendId, commandData);
				}
			}

		} catch (RemoteException e) {
			if (DebugConfig.debug) {
				Log.e("MyAidlService", "callBackAppResult exception:"+e.getMessage());
			}
		}finally{
			callbackList.finishBroadcast();
		}
	}

	/**
	 * AIDL存根
	 */
	private final IMyAidlService.Stub serviceStub = new IMyAidlService.Stub() {

		@Override
		public void registerClient(String clientId,AIDLCallback clientCallback) throws RemoteException {
			// A null callback is ignored silently, so registration never fails from the client's
			// side. A non-null one is added to the broadcast list and stored under clientId for
			// targeted sends.
			if (clientCallback != null) {
				callbackList.register(clientCallback);
				clientCallbacks.put(clientId, clientCallback);
			}
		}

		@Override
		public void unRegisterClient(String clientId,AIDLCallback clientCallback)
				throws RemoteException {
			// Removes the binder from the broadcast list and the id from the map.
			if (clientCallback != null) {
				callbackList.unregister(clientCallback);
				clientCallbacks.remove(clientId);
			}
		}

		@Override
		public void sendCommandToAll(String commandData) throws RemoteException {
			if (DebugConfig.debug) {
				Log.e("message", "sendCommandToAll commandData:" + commandData);
			}
			// Only queues the command and returns, so a caller that gets no exception knows the
			// message was posted, not that any client received it.
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("commandData", commandData);
			msg.setData(bundle);
			msg.what = 10;
			handler.sendMessage(msg);
		}

		@Override
		public void sendCommandToApp(String receiveId,String commandData) throws RemoteException {
			// Same queue-and-return pattern as sendCommandToAll, with the receiver id added for
			// targeted routing.
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("receiveId", receiveId);
			bundle.putString("commandData", commandData);
			msg.setData(bundle);
			msg.what = 11;
			handler.sendMessage(msg);
		}

		@Override
		public void sendCommandToAndBackApp(String receiveId,String sendId,String commandData) throws RemoteException {
			// All three ids travel in the Bundle, so the handler can hand sendId on to
			// callBackResultAndBack.
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("receiveId", receiveId);
			bundle.putString("sendId", sendId);
			bundle.putString("commandData", commandData);
			msg.setData(bundle);
			msg.what = 12;
			handler.sendMessage(msg);
		}
	};
}
