/*
 * Tests .NET events delivered to Java listeners through JDProxy, using the Elapsed event of
 * System.Timers.Timer. The timer raises events away from the test thread, so results are collected
 * in thread-safe lists and latches, and checks rely on sleeps. main is run by a test in a child
 * JVM to show that the process still ends while events keep coming.
 */
package com.obvelor.lisa.jdbridge;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EventTest {
	/** Run in a fresh JVM by {@link #jvmExitsNormallyWhileTimerEventsCome}: returns with the timer still firing. */
	public static void main(String[] args) throws Exception {
		// A count of two requires repeated firings, not a single one.
		CountDownLatch fired = new CountDownLatch(2);
		JDProxy t = JDProxy.newInstance("System", "System.Timers.Timer", 20.0);
		t.addListener("Elapsed", (proxy, evt, arg) -> fired.countDown());
		t.invoke("Start");
		// Prints true only if two events came within ten seconds, then returns with the timer
		// still running.
		System.out.print(fired.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void timerEventsReachEachListenerUntilRemoved() throws Exception {
		JDProxy t = JDProxy.newInstance("System", "System.Timers.Timer", 50.0);
		List<String> first = new CopyOnWriteArrayList<>(), second = new CopyOnWriteArrayList<>();
		// proxy == t checks that the listener receives the same JDProxy it was registered on.
		JDProxyEventListener l1 = (proxy, evt, arg) -> first.add((proxy == t) + " " + evt + " " + arg);
		JDProxyEventListener l2 = (proxy, evt, arg) -> second.add(evt);
		t.addListener("Elapsed", l1);
		t.addListener("Elapsed", l2);
		t.invoke("Start");
		// At a 50 ms interval this leaves room for about ten events, and the check needs only two.
		Thread.sleep(500);
		t.removeListener("Elapsed", l1);
		t.removeListener("Elapsed", l2);
		// Allows events already in flight to finish before the count is taken.
		Thread.sleep(100);
		int calls = first.size();
		Thread.sleep(300);
		t.invoke("Stop");
		assertTrue(calls + " and " + second.size() + " calls", calls >= 2 && second.size() >= 2);
		// No call may arrive during the 300 ms after removal.
		assertEquals(calls, first.size());
		// The event argument comes through as the name of the .NET event-args type.
		assertEquals("true Elapsed System.Timers.ElapsedEventArgs", first.get(0));
	}

	@Test
	public void unknownEventFails() {
		JDProxy t = JDProxy.newInstance("System", "System.Timers.Timer", 50.0);
		JDInvokerTest.assertFails("NoSuchEvent", () -> t.addListener("NoSuchEvent", (proxy, evt, arg) -> { }));
	}

	@Test
	public void jvmExitsNormallyWhileTimerEventsCome() throws Exception {
		// An empty LISA_HOME is used; runInNewJvm also requires exit code 0.
		assertEquals("true", JDInvokerTest.runInNewJvm(EventTest.class, System.getProperty("java.library.path"), ""));
	}
}
