/*
 * Tests the message layer: a ForestMessageServer and ForestMessageClient exchange UserMessage
 * objects over loopback, and DefaultMessageCodecHandler is tested alone without a network. Event
 * classes record each callback in thread-safe counters and lists that the tests poll with await.
 * Each network test uses its own port, 19101 to 19104, so the tests do not collide. Every network
 * test that starts a server stops it again, through stopServer or startClosing.
 */
package com.dalbemex.forest.core;

import static com.dalbemex.Await.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalbemex.forest.core.helper.ForestMessageClient;
import com.dalbemex.forest.core.helper.ForestMessageClientEvents;
import com.dalbemex.forest.core.helper.ForestMessageServer;
import com.dalbemex.forest.core.helper.ForestMessageServerEvents;
import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;
import com.dalbemex.forest.core.message.codec.DefaultMessageCodecHandler;

import org.junit.Test;

import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ForestMessageTest {

	static class ServerEvents implements ForestMessageServerEvents {
		final AtomicInteger started = new AtomicInteger(), stopped = new AtomicInteger();
		final AtomicInteger opened = new AtomicInteger(), closed = new AtomicInteger();
		/**
		 * Messages in arrival order. The tests index into it, so order matters.
		 */
		final List<UserMessage> received = new CopyOnWriteArrayList<UserMessage>();

		public void onServerStarted() { started.incrementAndGet(); }
		public void onServerStartFailed() { }
		public void onServerStoped() { stopped.incrementAndGet(); }
		public void onSessionOpened(NioSession session) { opened.incrementAndGet(); }
		public void onSessionClosed(NioSession session) { closed.incrementAndGet(); }
		public void onMessageReceived(UserMessage message) { received.add(message); }
	}

	static class ClientEvents implements ForestMessageClientEvents {
		final AtomicInteger failed = new AtomicInteger(), opened = new AtomicInteger(), closed = new AtomicInteger();
		final List<UserMessage> received = new CopyOnWriteArrayList<UserMessage>();

		public void onConnectFailed() { failed.incrementAndGet(); }
		public void onSessionOpened(NioSession session) { opened.incrementAndGet(); }
		public void onSessionClosed(NioSession session) { closed.incrementAndGet(); }
		public void onMessageReceived(UserMessage message) { received.add(message); }
	}

	private static UserMessage message(int type, Object data) {
		UserMessage message = new UserMessage();
		message.messageType = type;
		message.messageData = data;
		return message;
	}

	private static ForestMessageServer startServer(ServerEvents events, int port, int timeout) {
		ForestMessageServer server = new ForestMessageServer(events);
		server.startServer(port, timeout);
		// startServer returns immediately, so this waits for the started callback before any
		// client connects.
		await("server start", 5000, () -> events.started.get() == 1);
		return server;
	}

	private static void stopServer(ForestMessageServer server, ServerEvents events) {
		// startClosing only begins shutdown. The await then needs both the stopped callback and
		// isClosed.
		server.startClosing();
		await("server stop", 30000, () -> events.stopped.get() == 1 && server.isClosed());
	}

	@Test
	public void messagesGoBothWaysAndClientCloseReachesServer() {
		ServerEvents serverEvents = new ServerEvents();
		ForestMessageServer server = startServer(serverEvents, 19101, 5);
		ClientEvents clientEvents = new ClientEvents();
		ForestMessageClient client = new ForestMessageClient(clientEvents);
		client.connectToServer("127.0.0.1", 19101);
		await("client session", 5000, () -> clientEvents.opened.get() == 1 && client.isConnected());

		// Sends a byte array, a String and null data in turn, to check that each kind survives
		// encoding and arrives in order.
		client.sendMessage(message(1, new byte[] {1, 2, 3}));
		client.sendMessage(message(2, "text"));
		client.sendMessage(message(3, null));
		await("messages at the server", 10000, () -> serverEvents.received.size() == 3);
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) serverEvents.received.get(0).messageData);
		assertEquals("text", serverEvents.received.get(1).messageData);
		assertEquals(3, serverEvents.received.get(2).messageType);
		assertNull(serverEvents.received.get(2).messageData);

		// A received message carries the session it came in on, and the server answers through
		// that session.
		UserMessage first = serverEvents.received.get(0);
		// The reply is wrapped with the USER_MESSAGE core type, the same way client messages
		// travel.
		first.session.sendMessage(CoreMessageType.USER_MESSAGE, message(7, new byte[] {9}));
		first.session.sendMessage(CoreMessageType.USER_MESSAGE, message(8, Integer.valueOf(42)));
		await("answers at the client", 10000, () -> clientEvents.received.size() == 2);
		assertArrayEquals(new byte[] {9}, (byte[]) clientEvents.received.get(0).messageData);
		// The Integer arrives as a boxed Integer, so it equals the autoboxed 42.
		assertEquals(42, clientEvents.received.get(1).messageData);

		client.disconnect();
		await("client closed", 10000, () -> clientEvents.closed.get() == 1);
		// The server notices the closed connection later than the client does, hence the longer
		// timeout.
		await("server session closed", 20000, () -> serverEvents.closed.get() == 1);
		stopServer(server, serverEvents);
	}

	@Test
	public void idleClientIsKeptAliveAndSilentPeerTimesOut() throws Exception {
		ServerEvents serverEvents = new ServerEvents();
		ForestMessageServer server = startServer(serverEvents, 19102, 5);
		ClientEvents clientEvents = new ClientEvents();
		ForestMessageClient client = new ForestMessageClient(clientEvents);
		client.connectToServer("127.0.0.1", 19102);
		// A raw socket that never writes anything, so it never answers the server's keep-alive.
		try (Socket silentPeer = new Socket("127.0.0.1", 19102)) {
			await("both sessions", 5000, () -> serverEvents.opened.get() == 2);
			// The server's keep-alive goes unanswered by the silent peer, which is then closed.
			await("silent peer closed", 20000, () -> serverEvents.closed.get() == 1);
			// Bytes are waiting on the silent socket, so the server did write to it before closing
			// the session.
			assertTrue(silentPeer.getInputStream().available() > 0);
		}
		// The idle client has sent keep-alives all along, so its session is still open.
		Thread.sleep(4000);
		// Four more seconds against the 5-second timeout, and still only the silent peer's session
		// has closed.
		assertEquals(1, serverEvents.closed.get());
		assertEquals(0, clientEvents.closed.get());
		client.disconnect();
		await("idle client closed", 20000, () -> serverEvents.closed.get() == 2);
		stopServer(server, serverEvents);
	}

	@Test
	public void reconnectConnectsOnceServerIsUpAndFailsAfterItsTries() throws Exception {
		ClientEvents clientEvents = new ClientEvents();
		ForestMessageClient client = new ForestMessageClient(clientEvents);
		// Nothing listens on 19103 yet, so the first connect reports a failure.
		client.connectToServer("127.0.0.1", 19103);
		await("first connect failed", 5000, () -> clientEvents.failed.get() == 1);
		client.reconnect(1);
		await("reconnect failed after its one try", 10000, () -> clientEvents.failed.get() == 2);
		client.reconnect(5);
		// Gives the five-try reconnect time to start trying before the server exists.
		Thread.sleep(1000);
		ServerEvents serverEvents = new ServerEvents();
		ForestMessageServer server = startServer(serverEvents, 19103, 5);
		await("reconnected", 15000, () -> clientEvents.opened.get() == 1 && serverEvents.opened.get() == 1);
		// Still two failures: the reconnect that succeeded reported none.
		assertEquals(2, clientEvents.failed.get());
		client.disconnect();
		await("client session closed", 20000, () -> serverEvents.closed.get() == 1);
		stopServer(server, serverEvents);
	}

	@Test
	public void serverStopClosesItsSessionsAndAPeersCloseEndsItsSession() throws Exception {
		new NioSocketAcceptor(null).setSessionTimeout(30);
		ServerEvents serverEvents = new ServerEvents();
		ForestMessageServer server = startServer(serverEvents, 19104, 30);
		// A peer that connects and closes at once, without sending anything.
		new Socket("127.0.0.1", 19104).close();
		// Well before the 30 s session timeout.
		await("closed peer's session ended", 5000, () -> serverEvents.closed.get() == 1);

		ClientEvents clientEvents = new ClientEvents();
		ForestMessageClient client = new ForestMessageClient(clientEvents);
		client.connectToServer("127.0.0.1", 19104);
		await("client session", 5000, () -> serverEvents.opened.get() == 2 && client.isConnected());
		server.startClosing();
		// Stopping the server while the client is still connected must also close the client's
		// session.
		await("server stopped with the client connected", 10000, () -> serverEvents.stopped.get() == 1 && server.isClosed());
		await("client closed", 10000, () -> clientEvents.closed.get() == 1);
	}

	@Test
	public void objectOfAClassOutsideTheAllowedOnesIsNotRead() {
		// The codec is used directly, with no network involved.
		DefaultMessageCodecHandler codec = new DefaultMessageCodecHandler();
		List<CoreMessage> decoded = new CopyOnWriteArrayList<CoreMessage>();
		// A File is outside the classes allowed for message data. The message still decodes, but
		// its data comes back null.
		codec.decodeMessage(codec.encodeMessage(new CoreMessage(CoreMessageType.USER_MESSAGE, message(6, new File("data")))), decoded::add);
		// A List of Strings is allowed and comes back equal to what was sent.
		codec.decodeMessage(codec.encodeMessage(new CoreMessage(CoreMessageType.USER_MESSAGE, message(7, List.of("a", "b")))), decoded::add);
		assertNull(((UserMessage) decoded.get(0).getMessageData()).messageData);
		assertEquals(List.of("a", "b"), ((UserMessage) decoded.get(1).getMessageData()).messageData);
	}

	@Test
	public void messageSplitAcrossReadsIsDecodedOnce() {
		byte[] data = new byte[30000];
		for (int i = 0; i < data.length; i++) {
			// The cast wraps every 256 bytes, so the pattern repeats through all 30000 bytes.
			data[i] = (byte) i;
		}
		DefaultMessageCodecHandler codec = new DefaultMessageCodecHandler();
		ByteBuffer encoded = codec.encodeMessage(new CoreMessage(CoreMessageType.USER_MESSAGE, message(5, data)));
		List<CoreMessage> decoded = new CopyOnWriteArrayList<CoreMessage>();
		// Duplicate shares the encoded bytes but has its own position and limit. Head covers the
		// first 1000 bytes and encoded covers the rest.
		ByteBuffer head = encoded.duplicate();
		head.limit(1000);
		encoded.position(1000);
		codec.decodeMessage(head, decoded::add);
		// A partial packet yields nothing yet; the same codec instance must keep those bytes until
		// the rest arrives.
		assertEquals(0, decoded.size());
		codec.decodeMessage(encoded, decoded::add);
		assertEquals(1, decoded.size());
		UserMessage userMessage = (UserMessage) decoded.get(0).getMessageData();
		assertEquals(5, userMessage.messageType);
		assertArrayEquals(data, (byte[]) userMessage.messageData);

		// A read that ends inside the header of the next packet.
		encoded.rewind();
		// The first read now holds only bytes 0 to 5, and the second read holds the rest of the
		// same encoding.
		head.rewind().limit(6);
		encoded.position(6);
		codec.decodeMessage(head, decoded::add);
		codec.decodeMessage(encoded, decoded::add);
		// One more message was decoded, so the codec held the 6 partial bytes and joined them with
		// the next read.
		assertEquals(2, decoded.size());
		assertArrayEquals(data, (byte[]) ((UserMessage) decoded.get(1).getMessageData()).messageData);
	}

}
