/*
 * Tests calls from Java into .NET: static calls whose results come back as Java values, proxies
 * that hold .NET objects, and .NET failures that surface as RuntimeExceptions naming the .NET
 * exception type. The other test classes share two helpers here: runInNewJvm runs a class's main
 * in a child JVM and returns its output, and assertFails checks the text of a failure. One test
 * copies the native libraries into a bin folder under a LISA_HOME directory. It then runs main in
 * a child JVM so that both libraries are found there.
 */
package com.obvelor.lisa.jdbridge;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class JDInvokerTest {
	/** Run in a fresh JVM by {@link #loadsBothGluesFromLisaHomeBin}. */
	public static void main(String[] args) {
		System.out.print(JDInvoker.invoke("mscorlib", "System.Math", "Max", 3, 7));
	}

	@Test
	public void loadsBothGluesFromLisaHomeBin() throws Exception {
		// lib is the test JVM's java.library.path; bin lies under target/lisa-home.
		Path lib = Path.of(System.getProperty("java.library.path")), bin = Path.of("target", "lisa-home", "bin");
		Files.createDirectories(bin);
		// REPLACE_EXISTING lets reruns overwrite copies from an earlier run.
		Files.copy(lib.resolve("libjdglue64.so"), bin.resolve("jdglue64.dll"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(lib.resolve("djbridge.dll"), bin.resolve("djbridge.dll"), StandardCopyOption.REPLACE_EXISTING);
		// The child's library path is lisa-home, not bin, so the libraries must be found through
		// the absolute LISA_HOME; main prints Max(3, 7), which is 7.
		assertEquals("7", runInNewJvm(JDInvokerTest.class, bin.getParent().toString(), bin.getParent().toAbsolutePath().toString()));
	}

	@Test
	public void callsStaticAndInstanceMethodsWithTypedResults() {
		assertEquals(7, JDInvoker.invoke("mscorlib", "System.Math", "Max", 3, 7));
		assertEquals(42, JDInvoker.invoke("mscorlib", "System.Int32", "Parse", "42"));
		// The character é takes two bytes in UTF-8, so the count is 2.
		assertEquals(2, JDInvoker.invoke("mscorlib", "System.Text.UTF8Encoding", "GetByteCount", "\u00e9"));
		// A long argument comes back as a Long, so the expected value is 5L, not 5.
		assertEquals(5L, JDInvoker.invoke("mscorlib", "System.Math", "Abs", -5L));
		assertEquals(1.5, JDInvoker.invoke("mscorlib", "System.Math", "Sqrt", 2.25));
		assertEquals(true, JDInvoker.invoke("mscorlib", "System.String", "IsNullOrEmpty", ""));
		assertEquals("ab", JDInvoker.invoke("mscorlib", "System.String", "Concat", "a", "b"));
		// This assumes the variable is unset, so the .NET null result arrives as Java null.
		assertNull(JDInvoker.invoke("mscorlib", "System.Environment", "GetEnvironmentVariable", "JDBRIDGE_UNSET"));
	}

	@Test
	public void drivesDotNetObjectsThroughProxies() {
		JDProxy sb = JDProxy.newInstance("mscorlib", "System.Text.StringBuilder", "ab");
		sb.invoke("Append", "c");
		assertEquals("abc", sb.invoke("ToString"));
		// Append returns the builder, which comes back as a JDProxy on the same object, so it
		// shows "abcd".
		JDProxy answered = (JDProxy) sb.invoke("Append", "d");
		assertEquals("abcd", answered.invoke("ToString"));
		// A JDProxy argument is passed as the .NET object it holds.
		assertEquals("abcd!", JDInvoker.invoke("mscorlib", "System.String", "Concat", sb, "!"));
	}

	@Test
	public void dotNetFailuresEndInRuntimeExceptions() {
		assertFails("TypeLoadException", () -> JDInvoker.invoke("mscorlib", "System.NoSuchType", "Foo"));
		assertFails("MissingMethodException", () -> JDInvoker.invoke("mscorlib", "System.Math", "NoSuchMethod", 1));
		assertFails("FormatException", () -> JDInvoker.invoke("mscorlib", "System.Int32", "Parse", "x"));
		assertFails("TypeLoadException", () -> JDProxy.newInstance("mscorlib", "System.NoSuchType"));
	}

	/** Runs main in a fresh JVM with this java.library.path and LISA_HOME; answers what it printed once it exited normally. */
	static String runInNewJvm(Class<?> main, String libraryPath, String lisaHome) throws Exception {
		// The child inherits this class path; stderr is merged into stdout so that all output is
		// captured.
		ProcessBuilder java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=" + libraryPath,
				"-cp", System.getProperty("java.class.path"), main.getName()).redirectErrorStream(true);
		java.environment().put("LISA_HOME", lisaHome);
		Process p = java.start();
		// Reads until the child closes its output, then trims the trailing whitespace.
		String out = new String(p.getInputStream().readAllBytes()).trim();
		// The output becomes the failure message, so a nonzero exit shows what the child printed.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	static void assertFails(String text, Runnable call) {
		RuntimeException e = assertThrows(RuntimeException.class, call::run);
		// The full message is shown when the expected text is not in it.
		assertTrue(e.getMessage(), e.getMessage().contains(text));
	}
}
