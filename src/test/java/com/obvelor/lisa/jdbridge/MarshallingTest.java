package com.obvelor.lisa.jdbridge;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MarshallingTest {
	static final String SAMPLE_DLL = "target/test-classes/Sample.dll";

	public static class Sample {
		String name;
		int count;
	}

	public static class NoDotNetTwin {
		int count;
	}

	@JDTransient
	public static class Note {
		@Override
		public String toString() {
			return "note";
		}
	}

	@Test
	public void listsAndMapsCrossBothWays() {
		JDProxy list = JDProxy.newInstance("mscorlib", "System.Collections.ArrayList", Arrays.asList(1, "two", 3.5, ""));
		assertEquals(4, list.invoke("get_Count"));
		assertEquals(Arrays.asList(1, "two", 3.5, ""), list.invoke("ToArray"));
		assertEquals(List.of(), JDProxy.newInstance("mscorlib", "System.Collections.ArrayList", List.of()).invoke("ToArray"));
		JDProxy table = JDProxy.newInstance("mscorlib", "System.Collections.Hashtable", Map.of("a", 1, "b", "x"));
		assertEquals(1, table.invoke("get_Item", "a"));
		assertEquals(Map.of("a", 1, "b", "x"), table.invoke("Clone"));
	}

	@Test
	public void transientObjectsCrossAsTheirText() {
		assertEquals("note!", JDInvoker.invoke("mscorlib", "System.String", "Concat", new Note(), "!"));
	}

	@Test
	public void dataObjectsCrossByValueBothWays() {
		Sample s = new Sample();
		s.name = "ab";
		s.count = 2;
		Sample twice = (Sample) JDInvoker.invoke(SAMPLE_DLL, "Sample", "Twice", s);
		assertEquals("abab", twice.name);
		assertEquals(4, twice.count);
	}

	@Test
	public void malformedOrUnknownDataObjectsFail() {
		Sample s = new Sample();
		s.name = "\u0001";
		JDInvokerTest.assertFails("XmlException", () -> JDInvoker.invoke(SAMPLE_DLL, "Sample", "Twice", s));
		JDInvokerTest.assertFails("TypeLoadException", () -> JDInvoker.invoke(SAMPLE_DLL, "Sample", "Twice", new NoDotNetTwin()));
	}
}
