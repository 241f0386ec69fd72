package com.dalbemex.forest.core;

/**
 * The operations the processor loop calls on a session: reads, one-message writes, idle ticks and
 * the closing state.
 */
interface NioSessionController extends NioSession {

	public void onIdle();

	public void onClosed(); 

	public boolean isConnected();

	public boolean isClosing();

	public boolean needToWrite();

	public boolean needToWaitFlushing();

	public boolean read() throws Exception;

	public boolean doWriteUrgent() throws Exception;

	public boolean doWrite() throws Exception;

}
