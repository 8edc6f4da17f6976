/*
 * Drives ServiceManager against a real MyAidlService inside Robolectric and checks binding,
 * registration, delivery to all clients or to one, sender-tagged delivery, stopping, rebinding
 * after loss or a link-state broadcast, and the debug log switch. setUp clears the ServiceManager
 * singleton, hosts a fresh service whose binder is handed to bindService, and registers inboxA as
 * the manager's result callback. Inbox records every delivery in a list, so tests can compare what
 * arrived and in what order. Deliveries and bind callbacks run on the main looper, so each test
 * idles it before asserting, and crossing wraps a binder so that calls go through transact as they
 * would between apps.
 */
package com.ellaza.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * 客户端经 ServiceManager 与真实的 MyAidlService 往来的各项功能
 * */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
	/**
	 * JSON command template whose %s is filled with true or false; broadcasting it drives the
	 * manager's link-state handling.
	 */
	private static final String LINK_STATE = "{\"command\":{\"method\":\"adjustLinkState\",\"extData\":{\"linkState\":%s}}}";

	private Application app;
	/**
	 * Binder the service returned from onBind; service wraps it locally, while crossing wraps it
	 * to force the proxy path.
	 */
	private IBinder binder;
	private IMyAidlService service;
	private ServiceManager manager;
	/**
	 * Result callback registered with the manager in setUp; it receives what the service sends to
	 * appA and to any name the manager registers.
	 */
	private final Inbox inboxA = new Inbox();

	/** 记录收到的指令；带发送方时记为 "发送方>指令" */
	static class Inbox extends AIDLCallback.Stub implements ServiceManager.ResultCallback {
		/**
		 * Deliveries in arrival order; sender-tagged ones are stored as sendId>commandData, so
		 * appA sending ask is recorded as appA>ask.
		 */
		final List<String> got = new ArrayList<String>();

		@Override
		public void callBackResult(String commandData) {
			got.add(commandData);
		}

		@Override
		public void callBackResultAndBack(String sendId, String commandData) {
			got.add(sendId + ">" + commandData);
		}

		/**
		 * The AIDL callback entry feeds the same list as the ResultCallback path, so both routes
		 * are recorded the same way.
		 */
		@Override
		public void callBack(String result) {
			callBackResult(result);
		}

		@Override
		public void onDataReceive(String fromAppId, String result) {
			callBackResultAndBack(fromAppId, result);
		}
	}

	@Before
	public void setUp() throws Exception {
		// 单例会在 Robolectric 沙箱中跨测试保留，每个测试从新的实例开始
		Field instance = ServiceManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Setting the static field to null makes getInstance build a new manager, so callbacks and
		// connections from earlier tests are gone.
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
		binder = host();
		service = IMyAidlService.Stub.asInterface(binder);
		manager = ServiceManager.getInstance(app);
		manager.addResultCallback(inboxA);
	}

	/** 只做 Android 宿主做的事：创建服务，把它 onBind 返回的 binder 交给 bindService */
	private IBinder host() {
		// setupService runs onCreate; the binder from onBind is registered so that a bindService
		// for this component receives it.
		MyAidlService created = Robolectric.setupService(MyAidlService.class);
		IBinder bound = created.onBind(new Intent());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyAidlService.class), bound);
		return bound;
	}

	/** 不带本地接口的 binder：asInterface 只能给出 Proxy，调用都经过 transact/onTransact，如同跨应用 */
	private static IBinder crossing(final IBinder local) {
		// A plain Binder with no attached interface, so queryLocalInterface finds nothing and
		// asInterface returns a Proxy.
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				// Forwards the raw parcel to the real binder, so the Stub must unmarshal it in
				// onTransact.
				return local.transact(code, data, reply, flags);
			}
		};
	}

	private void connect() {
		// Binding and the connection callback complete only when the main looper runs, hence the
		// idle.
		manager.startAssistantService("appA");
		idle();
	}

	private static void idle() {
		// Runs every task queued on the main looper, including service deliveries and bind
		// callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void broadcast(String commandData) {
		// Reaches receivers registered for this action; the idle lets the receiver run before the
		// asserts.
		app.sendBroadcast(new Intent("com.wedrive.action.COMMAND_SEND").putExtra("com.wedrive.extra.COMMAND_DATA", commandData));
		idle();
	}

	private static List<String> list(String... items) {
		return Arrays.asList(items);
	}

	@Test
	public void startAssistantServiceBindsByManifestActionAndRegisters() throws Exception {
		assertFalse(manager.isServiceAvailable());
		connect();
		assertTrue(manager.isServiceAvailable());
		// The intent the manager started resolves to MyAidlService's component.
		assertEquals(new ComponentName(app, MyAidlService.class), shadowOf(app).getNextStartedService().getComponent());
		// A second name registered through the manager also routes to inboxA, so both sends land
		// there in order.
		manager.registerClient("appA2");
		service.sendCommandToApp("appA", "hello");
		service.sendCommandToApp("appA2", "again");
		idle();
		assertEquals(list("hello", "again"), inboxA.got);
	}

	@Test
	public void sendToAllReachesEveryClient() throws Exception {
		connect();
		Inbox appB = new Inbox();
		service.registerClient("appB", appB);
		// Returns true because connect left the manager bound.
		assertTrue(manager.sendAIDLCommandToAll("all"));
		idle();
		assertEquals(list("all"), inboxA.got);
		assertEquals(list("all"), appB.got);
	}

	@Test
	public void sendToAppReachesOnlyTheNamedClientAndItsAlias() throws Exception {
		connect();
		Inbox appB = new Inbox();
		Inbox launcher = new Inbox();
		Inbox weLauncher = new Inbox();
		Inbox aitalk = new Inbox();
		Inbox weAitalk = new Inbox();
		service.registerClient("appB", appB);
		service.registerClient("launcher", launcher);
		// Short and full package names act as aliases: a send to either reaches both, while appB
		// gets only its own.
		service.registerClient("com.wedrive.welink.launcher", weLauncher);
		service.registerClient("aitalk", aitalk);
		service.registerClient("com.wedrive.welink.aitalk", weAitalk);
		assertTrue(manager.sendAIDLCommandToApp("appB", "b"));
		manager.sendAIDLCommandToApp("launcher", "l1");
		manager.sendAIDLCommandToApp("com.wedrive.welink.launcher", "l2");
		manager.sendAIDLCommandToApp("aitalk", "t1");
		manager.sendAIDLCommandToApp("com.wedrive.welink.aitalk", "t2");
		idle();
		assertEquals(list("b"), appB.got);
		assertEquals(list("l1", "l2"), launcher.got);
		assertEquals(list("l1", "l2"), weLauncher.got);
		assertEquals(list("t1", "t2"), aitalk.got);
		assertEquals(list("t1", "t2"), weAitalk.got);
		// inboxA gets nothing, because none of these sends targeted appA.
		assertTrue(inboxA.got.isEmpty());
	}

	@Test
	public void sendWithoutConnectionReturnsFalse() throws Exception {
		Inbox appB = new Inbox();
		service.registerClient("appB", appB);
		// Without connect the manager has no bound service, so every send returns false and
		// nothing is delivered, even though appB registered directly.
		assertFalse(manager.sendAIDLCommandToAll("x"));
		assertFalse(manager.sendAIDLCommandToApp("appB", "x"));
		assertFalse(manager.sendAIDLCommandToAndBackApp("appB", "x"));
		idle();
		assertTrue(appB.got.isEmpty());
	}

	@Test
	public void stopOnlyWhenNoResultCallbackIsLeft() throws Exception {
		// 与 Android 一样，解绑不回调 onServiceDisconnected
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		connect();
		// inboxA is still a result callback, so stop leaves the binding in place.
		manager.stopAssistantService();
		assertTrue(manager.isServiceAvailable());
		assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());

		manager.removeResultCallback(inboxA);
		// With no callbacks left, stop unbinds exactly one connection.
		manager.stopAssistantService();
		assertFalse(manager.isServiceAvailable());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		manager.addResultCallback(inboxA);
		// After stop, appA gets no deliveries even once a callback is added again.
		service.sendCommandToApp("appA", "after stop");
		idle();
		assertTrue(inboxA.got.isEmpty());

		// 再次启动后广播重新生效，再次停止同样解绑
		manager.removeResultCallback(inboxA);
		connect();
		broadcast(String.format(LINK_STATE, "true"));
		// Three started services: the first connect, the second connect, then the bind triggered
		// by the linked broadcast.
		assertEquals(3, shadowOf(app).getAllStartedServices().size());
		manager.stopAssistantService();
		assertFalse(manager.isServiceAvailable());
		broadcast(String.format(LINK_STATE, "true"));
		// Still three, because once stopped the link-state broadcast no longer binds.
		assertEquals(3, shadowOf(app).getAllStartedServices().size());
	}

	@Test
	public void serviceCreatedAgainTakesClients() {
		// A created-then-destroyed instance comes before a fresh host; the new service must still
		// accept the registration made by connect.
		Robolectric.buildService(MyAidlService.class).create().destroy();
		host();
		connect();
		assertTrue(manager.sendAIDLCommandToAll("again"));
		idle();
		assertEquals(list("again"), inboxA.got);
	}

	@Test
	public void linkStateBroadcastBindsAgainOnlyWhenLinked() {
		connect();
		// Neither false nor unparsable data triggers a bind; only true adds a started service.
		broadcast(String.format(LINK_STATE, "false"));
		broadcast("not json");
		assertEquals(1, shadowOf(app).getAllStartedServices().size());
		broadcast(String.format(LINK_STATE, "true"));
		assertEquals(2, shadowOf(app).getAllStartedServices().size());
	}

	@Test
	public void serviceLostRemovesCallbackAndBindsAgain() throws Exception {
		connect();
		// Taken from the shadow so the test can simulate the system dropping the service.
		ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
		// 断开前发出的指令在断开后才派发，此时 appA 已被移除
		service.sendCommandToApp("appA", "lost");
		// Calling onServiceDisconnected directly marks the manager unavailable; the rebind happens
		// only once the looper runs.
		connection.onServiceDisconnected(new ComponentName(app, MyAidlService.class));
		assertFalse(manager.isServiceAvailable());
		idle();
		assertTrue(manager.isServiceAvailable());
		assertEquals(2, shadowOf(app).getAllStartedServices().size());
		service.sendCommandToApp("appA", "back");
		idle();
		// Only back arrives: lost was queued before the disconnect removed appA's callback, and
		// the rebind registered appA again.
		assertEquals(list("back"), inboxA.got);
	}

	@Test
	public void callsCrossTransactBetweenApps() throws Exception {
		Inbox appB = new Inbox();
		// Both the service and appB's callback go through crossing, so every call and callback is
		// marshalled as between processes.
		IMyAidlService fromB = IMyAidlService.Stub.asInterface(crossing(binder));
		AIDLCallback toB = AIDLCallback.Stub.asInterface(crossing(appB));
		fromB.registerClient("appB", toB);
		fromB.sendCommandToAll("all");
		fromB.sendCommandToApp("appB", "one");
		// The receiver sees the sender argument appC, not the name of the caller.
		fromB.sendCommandToAndBackApp("appB", "appC", "two");
		idle();
		assertEquals(list("all", "one", "appC>two"), appB.got);

		fromB.unRegisterClient("appB", toB);
		fromB.sendCommandToApp("appB", "gone");
		idle();
		// Size stays three because sends to appB are dropped after unRegisterClient.
		assertEquals(3, appB.got.size());
	}

	@Test
	public void debugSwitchesServiceLogs() {
		// Only services created while debug is on write logs; this host yields two entries under
		// the MyAidlService tag.
		manager.setDebug(true);
		host();
		manager.setDebug(false);
		assertEquals(2, ShadowLog.getLogsForTag("MyAidlService").size());

		ShadowLog.clear();
		host();
		// Hosted with debug off, the service writes no log under its tag.
		assertTrue(ShadowLog.getLogsForTag("MyAidlService").isEmpty());
	}

	@Test
	public void sendToAndBackTellsReceiverTheSender() throws Exception {
		connect();
		Inbox appB = new Inbox();
		service.registerClient("appB", appB);
		// The manager sends as appA, its registered name, so appB sees appA>ask.
		assertTrue(manager.sendAIDLCommandToAndBackApp("appB", "ask"));
		idle();
		assertEquals(list("appA>ask"), appB.got);

		service.sendCommandToApp("appA", "reply");
		// Replies flow the other way: appA receives the plain reply and the tagged appB>ask back.
		service.sendCommandToAndBackApp("appA", "appB", "ask back");
		idle();
		assertEquals(list("reply", "appB>ask back"), inboxA.got);
	}
}
