/*
 * Tests the reverse direction, where .NET code calls back into Java. Each test goes through
 * dotNet, which sends a static call to GLUE_REVERSE_TYPE in GLUE_PATH through JDInvoker. That .NET
 * method then reaches Java by class and method name. Target provides the Java methods being
 * reached, and the Java values make a round trip through .NET.
 */
package com.obvelor.lisa.jdbridge;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class DJInvokerTest {
	/**
	 * Java methods that .NET calls by name: typed arguments, a String result, arrays of objects
	 * and of ints, a Java object argument and a thrown exception.
	 */
	public static class Target {
		public int add(int a, int b) {
			return a + b;
		}

		public String hello(String name) {
			return "hello " + name;
		}

		public Object[] pair() {
			return new Object[] { "a", 1 };
		}

		public int[] ints() {
			return new int[] { 1, 2 };
		}

		public String read(StringBuilder sb) {
			return sb.toString();
		}

		public void fail() {
			throw new IllegalStateException("boom");
		}
	}

	/** Calls a static method of djbridge.DJInvoker, which calls Java back through the native glue. */
	static Object dotNet(String method, Object... args) {
		return JDInvoker.invoke(JDInvoker.GLUE_PATH, JDInvoker.GLUE_REVERSE_TYPE, method, args);
	}

	@Test
	public void dotNetCallsJavaMethods() {
		// Invoke gets only a class name, even for instance methods such as add here and addAndGet
		// on a fresh AtomicLong, where adding 5 gives 5.
		assertEquals(5, dotNet("Invoke", Target.class.getName(), "add", 2, 3));
		assertEquals("hello x", dotNet("Invoke", Target.class.getName(), "hello", "x"));
		// Java arrays come back as Lists, for both Object[] and int[].
		assertEquals(List.of("a", 1), dotNet("Invoke", Target.class.getName(), "pair"));
		assertEquals(List.of(1, 2), dotNet("Invoke", Target.class.getName(), "ints"));
		assertEquals(5L, dotNet("Invoke", "java.util.concurrent.atomic.AtomicLong", "addAndGet", 5L));
	}

	@Test
	public void dotNetCreatesAndDrivesJavaObjects() {
		// NewProxy answers an opaque handle, which later calls pass back to select the same
		// StringBuilder.
		Object sb = dotNet("NewProxy", "java.lang.StringBuilder", "ab");
		dotNet("ProxyInvoke", sb, "append", "c");
		assertEquals("abc", dotNet("ProxyInvoke", sb, "toString"));
		// The proxy handle given as an argument reaches Java as the StringBuilder itself, so read
		// sees "abc".
		assertEquals("abc", dotNet("Invoke", Target.class.getName(), "read", sb));
	}

	@Test
	public void dotNetImplementsJavaInterfaces() {
		JDProxy sb = JDProxy.newInstance("mscorlib", "System.Text.StringBuilder", "net");
		// The key names a Java CharSequence implemented by the .NET builder, whose handle is
		// passed as text.
		String key = DJInvoker.newImplProxy("java.lang.CharSequence", "", new String[] { String.valueOf(sb.getHandle()) });
		// The expected value puts a "string:" prefix before the .NET builder's text.
		assertEquals("string:net", DJInvoker.proxyInvoke(key, "toString", new String[0]));
	}

	@Test
	public void javaExceptionsReachDotNetAndComeBack() {
		// The Java message "boom" must survive the trip into .NET and back.
		JDInvokerTest.assertFails("boom", () -> dotNet("Invoke", Target.class.getName(), "fail"));
	}
}
