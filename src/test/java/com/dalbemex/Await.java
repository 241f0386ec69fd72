package com.dalbemex;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * Polls a condition until it holds, failing the test past the deadline.
 */
public class Await {

	public static void await(String what, long timeoutMillis, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

}
