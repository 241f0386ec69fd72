/*
 * Exercises ShareCircleServer and ShareCircleClient directly over loopback, without the service.
 * Provider accepts or rejects entry by name and answers custom messages. Member records each
 * callback as a string in Events, and the tests wait for those strings. Each test starts the
 * provider, connects members with connect or enter, and checks the events and the provider's
 * accepted list. @After destroys the provider and waits until it has stopped.
 */
package com.dalbemex.dankeshare;

import static com.dalbemex.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalbemex.dankeshare.data.ClientInfo;
import com.dalbemex.dankeshare.data.ShareCircleAppInfo;
import com.dalbemex.dankeshare.data.ShareCircleInfo;
import com.dalbemex.dankeshare.data.enums.ClientStatus;
import com.dalbemex.dankeshare.data.enums.ShareCircleType;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ShareCircleTest {

	/**
	 * Custom types start at 1000, above every client and server code (at most 0xFF), so LogUtil
	 * names them UNKNOWN. The provider answers each one with CUSTOM_TYPE + 1.
	 */
	static final int CUSTOM_TYPE = 1000;

	static class Events implements OperationResult {
		/**
		 * CopyOnWriteArrayList, because callbacks may add events from other threads while the test
		 * thread reads them.
		 */
		final List<String> list = new CopyOnWriteArrayList<String>();

		void add(String event) { list.add(event); }
		/**
		 * Checks only for presence, so an event recorded earlier also satisfies it. count is used
		 * where repeats matter.
		 */
		void await(String event) { com.dalbemex.Await.await(event, 30000, () -> list.contains(event)); }
		int count(String event) { return Collections.frequency(list, event); }
		public void onSucceed() { add("succeed"); }
		public void onFailed() { add("failed"); }
	}

	/**
	 * Entry is refused when the name equals rejected; while rejected is null every member is
	 * accepted.
	 */
	static class Provider extends ShareCircleServer {
		final Events events = new Events();
		volatile String rejected;

		@Override
		protected void onClientRequestEnter(ClientInfo newClient) {
			if (newClient.name.equals(rejected)) {
				rejectClient(newClient);
			} else {
				acceptClient(newClient);
			}
		}
		protected void onClientRequestSynchronize(ClientInfo client) { events.add("sync " + client.name); }
		protected void onDataReceived(ClientInfo sender, byte[] data) { events.add("data " + sender.name + " " + new String(data)); }
		@Override
		protected void onClientMessageReceived(UserMessage message) {
			events.add("message " + message.messageType);
			UserMessage answer = new UserMessage();
			answer.messageType = CUSTOM_TYPE + 1;
			// The reply goes back on the session the message came in on, so only the sender
			// receives CUSTOM_TYPE + 1.
			sendServerMessage(message.session, answer);
		}
	}

	static class Member extends ShareCircleClient {
		final Events events = new Events();

		protected void onJoinRequestAccepted() { events.add("accepted"); }
		protected void onJoinRequestRejected() { events.add("rejected"); }
		protected void onDisconnectedByException() { events.add("by exception"); }
		protected void onDisconnectedByUser() { events.add("by user"); }
		protected void onDisconnectedByServer() { events.add("by server"); }
		protected void onKickedOff() { events.add("kicked off"); }
		protected void onOtherClientJoined(ClientInfo newClient) { events.add("joined " + newClient.name); }
		protected void onOtherClientExited(ClientInfo leftClient) { events.add("exited " + leftClient.name); }
		protected void onDataReceived(byte[] data) { events.add("data " + new String(data)); }
		@Override
		protected void onServerMessageReceived(UserMessage message) { events.add("message " + message.messageType); }

		void sendCustomMessage() {
			UserMessage message = new UserMessage();
			message.messageType = CUSTOM_TYPE;
			sendClientMessage(message);
		}
	}

	private final ShareCircleAppInfo appInfo = new ShareCircleAppInfo();
	private final Provider provider = new Provider();

	private static ClientInfo info(String name) {
		ClientInfo info = new ClientInfo();
		info.ip = "127.0.0.1";
		info.name = name;
		return info;
	}

	private ShareCircleInfo circle() {
		// A fresh WIFILAN circle on loopback for each call, used by both the provider and the
		// members.
		ShareCircleInfo circle = new ShareCircleInfo("circle", ShareCircleType.WIFILAN, appInfo);
		circle.serverIP = "127.0.0.1";
		return circle;
	}

	private void startProvider(int maxClients) {
		// The provider reports startup on its own events, so this waits for that first succeed.
		provider.startServer(circle(), info("provider"), maxClients, provider.events);
		provider.events.await("succeed");
	}

	private Member connect(String name) {
		Member member = new Member();
		// succeed here means registered, with status CONNECTED but not yet JOINED; enter then
		// requests entry.
		member.connectToShareCircle(circle(), info(name), null, member.events);
		member.events.await("succeed");
		return member;
	}

	private Member enter(String name) {
		Member member = connect(name);
		member.requestEnter();
		member.events.await("accepted");
		return member;
	}

	@After
	public void destroyProvider() {
		provider.destroyServer();
		await("provider stopped", 30000, provider::isStopped);
	}

	@Test
	public void memberEntersOrIsRejectedByTheProvider() {
		startProvider(5);
		Member a = enter("a");
		assertEquals(ClientStatus.JOINED, a.getClientStatus());
		provider.rejected = "b";
		Member b = connect("b");
		b.requestEnter();
		b.events.await("rejected");
		assertEquals(ClientStatus.REJECTED, b.getClientStatus());
		// b stays out of the accepted list; only a is in it.
		assertEquals(List.of(info("a")), provider.getAllAcceptedClients());

		// The rejected member leaves and registers again with the same information.
		b.disconnect(true);
		b.events.await("by user");
		// connect waits for succeed, which must come even though an equal ClientInfo registered
		// before.
		connect("b");
	}

	@Test
	public void fullCircleRejectsOthersButNotTheProvidersOwnEntry() {
		// With a limit of 1 and a already inside, b is rejected. The entry named provider is still
		// accepted, giving two accepted clients.
		startProvider(1);
		enter("a");
		Member b = connect("b");
		b.requestEnter();
		b.events.await("rejected");
		enter("provider");
		assertEquals(List.of(info("a"), info("provider")), provider.getAllAcceptedClients());
	}

	@Test
	public void membersLearnTheCircleAndEachOtherAndWhoLeaves() {
		startProvider(5);
		Member a = enter("a");
		Member b = enter("b");
		a.queryShareCircleInfo();
		// The cached info updates only after the query is answered, so this polls until
		// acceptedClients reaches 2.
		await("circle info", 30000, () -> a.getShareCircleInfo().acceptedClients == 2);
		assertEquals("circle", a.getShareCircleInfo().name);
		a.getAllClients();
		a.events.await("joined b");
		// Each name is recorded exactly once, although b's entry and the getAllClients answer
		// could both report it.
		assertEquals(1, a.events.count("joined a"));
		assertEquals(1, a.events.count("joined b"));

		b.disconnect(true);
		b.events.await("by user");
		a.events.await("exited b");
		// Removal from the accepted list may lag behind the exit messages, so this polls.
		await("b no longer accepted", 10000, () -> provider.getAllAcceptedClients().equals(List.of(info("a"))));
	}

	@Test
	public void dataReachesTheProviderAndTheMembers() {
		startProvider(5);
		Member a = enter("a");
		Member b = enter("b");
		a.sendData("to provider".getBytes());
		provider.events.await("data a to provider");
		a.sendAutoDistributeData("to all".getBytes());
		a.events.await("data to all");
		b.events.await("data to all");
		a.distributeDataToOthers("to others".getBytes());
		b.events.await("data to others");
		provider.sendDataToClient(info("b"), "to b".getBytes());
		b.events.await("data to b");
		provider.distributeDataToAllClients("from provider".getBytes());
		a.events.await("data from provider");
		b.events.await("data from provider");
		a.requestSynchronize();
		provider.events.await("sync a");
		a.sendCustomMessage();
		provider.events.await("message " + CUSTOM_TYPE);
		a.events.await("message " + (CUSTOM_TYPE + 1));
		// Data distributed to others skips its sender.
		assertFalse(a.events.list.contains("data to others"));
		// The provider sees only a's direct data, the sync request and the custom message.
		// Auto-distributed and to-others data do not reach its onDataReceived.
		assertEquals(List.of("succeed", "data a to provider", "sync a", "message " + CUSTOM_TYPE), provider.events.list);
	}

	@Test
	public void membersAreKickedOffOrLeftByTheProviderAndReconnect() {
		startProvider(5);
		Member a = enter("a");
		Member b = enter("b");
		// a gets the kick and then a disconnect reported as by exception, and b hears that a
		// exited.
		provider.kickOffClient(info("a"));
		a.events.await("kicked off");
		a.events.await("by exception");
		b.events.await("exited a");

		// Destroying the server disconnects b as by server and leaves it UNCONNECTED.
		provider.destroyServer();
		b.events.await("by server");
		await("provider stopped", 30000, provider::isStopped);
		assertEquals(ClientStatus.UNCONNECTED, b.getClientStatus());

		// The same Provider restarts with the same events, so the second succeed is counted rather
		// than awaited.
		provider.startServer(circle(), info("provider"), 5, provider.events);
		await("provider started again", 30000, () -> provider.events.count("succeed") == 2);
		// b's second succeed shows it registered again without entering, so its status is
		// CONNECTED, not JOINED.
		b.reConnect(3);
		await("registered again", 30000, () -> b.events.count("succeed") == 2);
		assertEquals(ClientStatus.CONNECTED, b.getClientStatus());
	}

}
