/*
 * Client-side singleton that connects an app to the command service and relays results to its
 * listeners. startAssistantService records the client id and binds; on connection, the single
 * AIDLCallback stub is registered under that id, and incoming results are fanned out to every
 * ResultCallback. The send methods return false until a connection exists. On disconnection it
 * rebinds, and a broadcast carrying a true link state also triggers a rebind. stopAssistantService
 * unregisters, unbinds and drops the broadcast receiver, but only when no listeners remain.
 */
package com.ellaza.aidl;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ServiceManager {
	private static ServiceManager instance;
	private Context context;
	/**
	 * A copy-on-write list, so callbacks arriving on Binder threads can iterate while other
	 * threads add or remove listeners, without ConcurrentModificationException.
	 */
	private List<ResultCallback> resultCallbacks = new CopyOnWriteArrayList<ResultCallback>();
	private IMyAidlService service;
	private String clientId;
	/**
	 * One stub reused for every registration, so the service always sees the same binder for this
	 * manager.
	 */
	private AIDLCallback callback;
	private boolean isReceiverRegistered;

	public interface ResultCallback {
		void callBack(String result);

		void onDataReceive(String fromAppId, String result);
	}

	private ServiceManager(Context context) {
		this.context = context;
		callback = new AIDLCallback.Stub() {

			@Override
			public void callBackResult(String commandData) throws RemoteException {
				// add does not reject null, so nulls are skipped here.
				for (ResultCallback callback : resultCallbacks) {
					if (callback != null) {
						callback.callBack(commandData);
					}
				}
			}

			@Override
			public void callBackResultAndBack(String sendId, String commandData) throws RemoteException {
				// The service's sendId is what listeners receive as fromAppId.
				for (ResultCallback callback : resultCallbacks) {
					if (callback != null) {
						callback.onDataReceive(sendId, commandData);
					}
				}
			}

		};

		// 注册中控指令广播
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.wedrive.action.COMMAND_SEND");
		// Registered at construction, so the rebind trigger works from the first getInstance call,
		// before any service is started.
		this.context.registerReceiver(commandReceiver, mFilter);
		isReceiverRegistered = true;
	}

	/**
	 * Only the first caller's Context is kept; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static synchronized ServiceManager getInstance(Context context) {
		if (instance == null) {
			synchronized (ServiceManager.class) {
				instance = new ServiceManager(context);
			}
		}
		return instance;
	}

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			try {
				// The reference is dropped before rebinding, so the send methods report false
				// until onServiceConnected runs again with the same clientId.
				MyAidlService.removeCallback(clientId);
				service = null;
				startAssistantService(clientId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService) {
			try {
				// In the same process this returns the service's Stub directly; across processes
				// it returns a Proxy.
				service = IMyAidlService.Stub.asInterface(boundService);
				if (service != null && callback != null) {
					service.registerClient(clientId, callback);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 服务是否已经连接
	public boolean isServiceAvailable() {
		if (service == null) {
			return false;
		}
		return true;
	}

	// 启动车载助手服务（在需要用到车载助手的地方启动）
	public void startAssistantService(String clientId) {
		if (context == null) {
			return;
		}

		try {
			// Stored before binding because onServiceConnected and the broadcast receiver both
			// read this field later.
			this.clientId = clientId;
			// 停止时注销了广播，再次启动时重新注册
			if (!isReceiverRegistered) {
				context.registerReceiver(commandReceiver, new IntentFilter("com.wedrive.action.COMMAND_SEND"));
				isReceiverRegistered = true;
			}
			Intent serviceIntent = new Intent();
			serviceIntent.setAction("com.ellaza.aidl.assistant.MyAidlService");
			// From API 21 the implicit action is first resolved to a concrete component; any
			// exception from binding is logged rather than thrown.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				context.bindService(createExplicitFromImplicitIntent(
						context, serviceIntent), connection,
						Context.BIND_AUTO_CREATE);

			} else {
				context.bindService(serviceIntent, connection,
						Context.BIND_AUTO_CREATE);
			}
		} catch (Exception e) {
			Log.e("message", "exception:" + e.getMessage());
		}
	}

	/**
	 * API 21及以上无法隐式绑定Service，改为显式启动
	 */
	private Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
		// Retrieve all services that can match the given intent
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
		// No match found
		if (resolveInfo == null || resolveInfo.isEmpty()) {
			return null;
		}
		// Take the first match and create ComponentName
		ResolveInfo serviceInfo = resolveInfo.get(0);
		String packageName = serviceInfo.serviceInfo.packageName;
		String className = serviceInfo.serviceInfo.name;
		ComponentName component = new ComponentName(packageName, className);
		// Create a new intent. Use the old one for extras and such reuse
		Intent explicitIntent = new Intent(implicitIntent);
		// Set the component to be explicit
		explicitIntent.setComponent(component);
		return explicitIntent;
	}

	// 停止车载助手服务 (在所有用到车载家庭的地方都调用的时候生效)
	public void stopAssistantService() {
		if (context == null) {
			return;
		}
		try {
			if (service != null) {
				// Teardown happens only with zero listeners; otherwise the call does nothing.
				// Unregistering comes before unbindService so the remote call still has a live
				// binder.
				if (resultCallbacks.size() == 0) {
					try {
						service.unRegisterClient(clientId, callback);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					context.unbindService(connection);
					context.unregisterReceiver(commandReceiver);
					isReceiverRegistered = false;
					service = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void registerClient(String clientId) {
		try {
			if (service != null && callback != null) {
				// Registers the same callback binder under another id, so targeted sends to either
				// id reach this manager.
				service.registerClient(clientId, callback);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addResultCallback(ResultCallback resultCallback) {
		if (callback != null) {
			resultCallbacks.add(resultCallback);
		}
	}

	public void removeResultCallback(ResultCallback resultCallback) {
		if (callback != null) {
			resultCallbacks.remove(resultCallback);
		}
	}

	public void setDebug(boolean debug) {
		DebugConfig.debug = debug;
	}

	public boolean sendAIDLCommandToAll(String commandData) {
		boolean isSend = false;
		if (service != null) {
			try {
				// true means the service accepted the command; it queues delivery, so listeners
				// may be called later. A RemoteException gives false.
				service.sendCommandToAll(commandData);
				isSend = true;
			} catch (RemoteException e) {
			}
		}
		return isSend;
	}

	public boolean sendAIDLCommandToApp(String receiveId,String commandData) {
		boolean isSend = false;
		if (service != null) {
			try {
				service.sendCommandToApp(receiveId,commandData);
				isSend = true;
			} catch (RemoteException e) {
				Log.e("message", "exception:" + e.getMessage());
			}
		}
		return isSend;
	}

	public boolean sendAIDLCommandToAndBackApp(String receiveId,String commandData) {
		boolean isSend = false;
		if (service != null) {
			try {
				// This manager's own clientId becomes sendId, so the receiver's onDataReceive sees
				// it as fromAppId.
				service.sendCommandToAndBackApp(receiveId,clientId,commandData);
				isSend = true;
			} catch (RemoteException e) {
			}
		}
		return isSend;
	}

	/**
	 * 车联网协议中控 处理指令 广播
	 */
	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a payload of the shape
			// {"command":{"method":"adjustLinkState","extData":{"linkState":true}}} triggers a
			// rebind, and only after an earlier start has set clientId. Malformed or missing JSON
			// is caught and ignored.
			String commandData = intent.getStringExtra("com.wedrive.extra.COMMAND_DATA");
			try {
				JSONObject jsonObject = new JSONObject(commandData);
				if (jsonObject.has("command")) {
					JSONObject commandObj = jsonObject.getJSONObject("command");
					if (commandObj.has("method")) {
						String method = commandObj.getString("method");
						if (method.equals("adjustLinkState") && commandObj.has("extData")) {
							JSONObject extDataObj = commandObj.getJSONObject("extData");
							if (extDataObj.has("linkState") && extDataObj.getBoolean("linkState")) {
								if (!TextUtils.isEmpty(clientId)) {
									startAssistantService(clientId);
								}
							}
						}
					}
				}
			} catch (Exception e) {

			}
		}
	};

}
