/*
 * Tests file transfer in both directions over loopback sockets. In the push test a
 * ForestFileSender offers a file and a ForestFileReceiver chooses where to write it. In the pull
 * tests a DefaultForestFileClient downloads a file that a DefaultForestFileServer has registered
 * under a key. Listener classes count their callbacks in thread-safe fields, because the transfers
 * call them from other threads while the test polls them with await. Each pull test must call
 * startFileServer first and ends with stopFileServer.
 */
package com.dalbemex.forest.core;

import static com.dalbemex.Await.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalbemex.forest.core.file.CoreFileInfo;
import com.dalbemex.forest.core.file.DefaultForestFileClient;
import com.dalbemex.forest.core.file.DefaultForestFileServer;
import com.dalbemex.forest.core.file.ForestFileClient;
import com.dalbemex.forest.core.file.ForestFileServer;
import com.dalbemex.forest.core.helper.ForestFileReceiver;
import com.dalbemex.forest.core.helper.ForestFileReceiverEvents;
import com.dalbemex.forest.core.helper.ForestFileSender;
import com.dalbemex.forest.core.helper.ForestFileSenderEvents;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ForestFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Seeds Random with the length, so two files of the same size always get identical bytes. The
	 * file is created inside the temporary folder, which JUnit deletes after each test.
	 */
	private File newFile(String name, int length) throws Exception {
		byte[] content = new byte[length];
		new Random(length).nextBytes(content);
		File file = folder.newFile(name);
		Files.write(file.toPath(), content);
		return file;
	}

	static class ReceiverEvents implements ForestFileReceiverEvents {
		/**
		 * Volatile because the receiver thread reads it in onBeginReceivingFile while the test
		 * thread changes it between offers.
		 */
		volatile File destination;
		/**
		 * CopyOnWriteArrayList so the test can read the list while the transfer thread is still
		 * appending to it.
		 */
		final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
		final AtomicInteger begun = new AtomicInteger(), received = new AtomicInteger(), failed = new AtomicInteger();

		public void onReceiverStartFailed() { }
		/**
		 * Returns whatever destination the test set last. Counting here includes offers that are
		 * refused or fail later.
		 */
		public File onBeginReceivingFile(CoreFileInfo fileInfo) { begun.incrementAndGet(); return destination; }
		public void onReceivingFile(CoreFileInfo fileInfo, File localCopy, int process) { progress.add(process); }
		public void onFileReceived(CoreFileInfo fileInfo, File localCopy) { received.incrementAndGet(); }
		public void onFileReceiveFailed(CoreFileInfo fileInfo, File localCopy) { failed.incrementAndGet(); }
	}

	static class SenderEvents implements ForestFileSenderEvents {
		final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
		final AtomicInteger sended = new AtomicInteger(), failed = new AtomicInteger();

		public void onFileSending(int process) { progress.add(process); }
		public void onFileSendFailed() { failed.incrementAndGet(); }
		public void onFileSended() { sended.incrementAndGet(); }
	}

	@Test
	public void pushedFileArrivesWholeWhereTheReceiverChose() throws Exception {
		File source = newFile("source.bin", 40000);
		ReceiverEvents receiverEvents = new ReceiverEvents();
		receiverEvents.destination = new File(folder.getRoot(), "copy.bin");
		ForestFileReceiver receiver = new ForestFileReceiver();
		receiver.startReceiver(19201, receiverEvents);
		// Waits for the listener to be up so that the sender's connection does not race the
		// receiver's start.
		await("receiver running", 5000, receiver::isRunning);

		SenderEvents senderEvents = new SenderEvents();
		ForestFileSender sender = new ForestFileSender();
		sender.sendFile(source, "127.0.0.1", 19201, senderEvents);
		// The longer timeout covers the whole 40000-byte transfer.
		await("file received", 30000, () -> receiverEvents.received.get() == 1);
		// Also waits for isSending to turn false, so the exact count asserted next also proves
		// that no second completion callback arrived.
		await("file sended", 10000, () -> senderEvents.sended.get() >= 1 && !sender.isSending());
		assertEquals(1, senderEvents.sended.get());
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(receiverEvents.destination.toPath()));
		// Two progress reports each: the 40000 bytes arrive in two pieces, the first reaching 81
		// percent.
		assertEquals(List.of(81, 100), receiverEvents.progress);
		assertEquals(List.of(81, 100), senderEvents.progress);

		// A null destination refuses the file: nothing is written and no content is sent.
		receiverEvents.destination = null;
		SenderEvents refusedEvents = new SenderEvents();
		new ForestFileSender().sendFile(source, "127.0.0.1", 19201, refusedEvents);
		// Confirms that the second offer reached the receiver's callback before the sender's
		// failure is checked.
		await("second offer", 10000, () -> receiverEvents.begun.get() == 2);
		await("refused sender failed", 10000, () -> refusedEvents.failed.get() == 1);
		assertTrue(refusedEvents.progress.isEmpty());
		// The refused offer did not add to the received count.
		assertEquals(1, receiverEvents.received.get());

		// A destination that cannot be opened fails on both sides.
		receiverEvents.destination = new File(folder.getRoot(), "missing/copy.bin");
		// The "missing" directory is never created, so the receiver cannot open this destination.
		SenderEvents unopenedEvents = new SenderEvents();
		new ForestFileSender().sendFile(source, "127.0.0.1", 19201, unopenedEvents);
		await("sender failed", 10000, () -> unopenedEvents.failed.get() == 1);
		// One failure only: the successful offer and the refused offer add nothing to this
		// counter.
		assertEquals(1, receiverEvents.failed.get());
	}

	static class ClientListener implements ForestFileClient.ClientListener {
		/**
		 * The answer the client gives when a file is announced. Setting it false declines the
		 * download.
		 */
		volatile boolean accept = true;
		final List<CoreFileInfo> acknowledged = new CopyOnWriteArrayList<CoreFileInfo>();
		final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
		final AtomicInteger completed = new AtomicInteger(), terminated = new AtomicInteger(), failed = new AtomicInteger();

		/**
		 * Records an empty CoreFileInfo when none is given, so every announcement still takes a
		 * slot and fileName reads as null.
		 */
		public boolean onAcknowledged(CoreFileInfo fileInfo) { acknowledged.add(fileInfo == null ? new CoreFileInfo() : fileInfo); return accept; }
		public void onTransfering(CoreFileInfo fileInfo, int progress) { this.progress.add(progress); }
		public void onCompleted(CoreFileInfo fileInfo) { completed.incrementAndGet(); }
		public void onTerminated(CoreFileInfo fileInfo) { terminated.incrementAndGet(); }
		public void onFailed(CoreFileInfo fileInfo) { failed.incrementAndGet(); }
	}

	static class ServerListener implements ForestFileServer.ServerListener {
		final AtomicInteger completed = new AtomicInteger(), terminated = new AtomicInteger();

		public void onTransfering(CoreFileInfo fileInfo, RandomAccessFile fileReader, int percentage) { }
		public void onCompleted(CoreFileInfo fileInfo, RandomAccessFile fileReader) { completed.incrementAndGet(); }
		public void onTerminated(CoreFileInfo fileInfo) { terminated.incrementAndGet(); }
		public void onFailed(CoreFileInfo fileInfo, RandomAccessFile fileReader) { }
	}

	static class LifecycleListener implements ForestFileServer.LifecycleListener {
		final AtomicInteger stopped = new AtomicInteger();

		public void onStartFailed() { }
		public void onStarted() { }
		public void onStopped() { stopped.incrementAndGet(); }
	}

	/**
	 * JUnit 4 makes a new test instance for each test method, so these listeners and counters
	 * start fresh in every test.
	 */
	private File source;
	private DefaultForestFileServer server;
	private ServerListener serverListener = new ServerListener();
	private LifecycleListener lifecycleListener = new LifecycleListener();
	private DefaultForestFileClient client;
	private ClientListener clientListener = new ClientListener();
	private File downloads;

	private void startFileServer() throws Exception {
		source = newFile("served.bin", 20000);
		CoreFileInfo info = new CoreFileInfo();
		info.fileName = source.getName();
		info.pathName = source.getPath();
		info.length = source.length();
		server = new DefaultForestFileServer();
		server.setServerListener(serverListener);
		server.setLifecycleListener(lifecycleListener);
		// Only a download under "key" finds this file. Any other key is unknown to the server.
		server.addMapping("key", info);
		server.start();
		await("file server running", 5000, server::isRunning);
		downloads = folder.newFolder("downloads");
		client = new DefaultForestFileClient();
		// Downloads are written under this directory using the announced file name, for example
		// downloads/served.bin.
		client.setRootPath(downloads.getPath());
		client.setClientListener(clientListener);
	}

	private void download(String key) {
		client.download("127.0.0.1", DefaultForestFileServer.DEFAULT_PORT, key);
		// Waits for the download to begin first; otherwise the next await could pass at once,
		// before anything has started.
		await("download started", 5000, client::isDownloading);
		await("download ended", 30000, () -> !client.isDownloading());
	}

	private void stopFileServer() {
		server.stop();
		// Requires both the stopped callback and isRunning false, since either one alone may come
		// first.
		await("file server stopped", 30000, () -> lifecycleListener.stopped.get() == 1 && !server.isRunning());
	}

	@Test
	public void pulledFileArrivesWholeTwice() throws Exception {
		startFileServer();
		download("key");
		assertEquals(1, serverListener.completed.get());
		assertEquals(1, clientListener.completed.get());
		assertEquals("served.bin", clientListener.acknowledged.get(0).fileName);
		// A 20000-byte file gives a single progress report at 100.
		assertEquals(List.of(100), clientListener.progress);
		File copy = new File(downloads, "served.bin");
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));

		// Deleting the copy makes the next comparison prove that the second download wrote the
		// file again.
		assertTrue(copy.delete());
		download("key");
		assertEquals(2, serverListener.completed.get());
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));

		// With no file to write to, the data is passed over and the download still ends.
		client.setRootPath(new File(folder.getRoot(), "missing").getPath());
		download("key");
		// The server and the client both count a third completion even though nothing was written.
		assertEquals(3, serverListener.completed.get());
		assertEquals(3, clientListener.completed.get());
		assertEquals(0, clientListener.failed.get());
		stopFileServer();
	}

	@Test
	public void unknownKeyIsTerminatedAndDeclinedFileIsNotSent() throws Exception {
		startFileServer();
		download("unknown");
		// Exactly one announcement was made for the unknown key, and it carried no file name.
		assertEquals(1, clientListener.acknowledged.size());
		assertNull(clientListener.acknowledged.get(0).fileName);
		assertEquals(1, clientListener.terminated.get());

		// A registered file that cannot be opened is answered like an unknown key.
		CoreFileInfo missing = new CoreFileInfo();
		missing.fileName = "missing.bin";
		// This path is never written, so the server cannot open the registered file.
		missing.pathName = new File(folder.getRoot(), "missing.bin").getPath();
		server.addMapping("missing", missing);
		download("missing");
		assertEquals(2, clientListener.terminated.get());

		clientListener.accept = false;
		download("key");
		// Each of the three downloads gave one announcement, including the declined one.
		assertEquals(3, clientListener.acknowledged.size());
		// Awaited because the server may learn of the refusal only after the client has stopped
		// downloading.
		await("server terminated", 5000, () -> serverListener.terminated.get() == 1);
		assertTrue(clientListener.progress.isEmpty());
		assertFalse(new File(downloads, "served.bin").exists());
		// A declined download ends in neither completion nor failure on the client.
		assertEquals(0, clientListener.completed.get() + clientListener.failed.get());
		stopFileServer();
	}

}
