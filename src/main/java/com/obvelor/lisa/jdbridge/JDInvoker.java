/*
 * Java-side client of a native glue library. The static initializer loads the library, registers
 * DJInvoker for reverse calls and finds GLUE_PATH, and it must finish before any call runs.
 * invoke, newInstance, proxyInvoke and the callback methods encode their arguments as tagged
 * strings, call the native invoke with GLUE_TYPE and an operation name, and decode the reply. An
 * "exception:" reply is rethrown as a RuntimeException. Listeners are kept in s_callbacksCache
 * under int keys so that onProxyCallback can send native events to the right JDProxyEventListener.
 */
package com.obvelor.lisa.jdbridge;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class JDInvoker {
	private static final String JAVA_DRIVER = "jdglue";
	
	public static native void startCLR();
	public static native void stopCLR();

	/**
	 * gluePath, glueType and glueMethod select the operation, assembly/type/method name the
	 * target, and both the arguments and the reply are tagged strings.
	 */
	public static native String invoke(String gluePath, String glueType, String glueMethod, String assembly, String type, String method, String[] args);
	public static native void register(Class clazz);
	
	/**
	 * Stays "" when the static search below finds no glue assembly.
	 */
	public static String GLUE_PATH = "";

	public static final String GLUE_ASSEMBLY = "djbridge.dll";
	public static final String GLUE_TYPE = "djbridge.JDInvoker";
	
	public static final String GLUE_REVERSE_TYPE = "djbridge.DJInvoker";
	
	public static final String GLUE_INVOKE = "Invoke";
	public static final String GLUE_NEW = "NewProxy";
	public static final String GLUE_PROXY_INVOKE = "ProxyInvoke";
	public static final String GLUE_ADD_CALLBACK = "AddCallback";
	public static final String GLUE_REMOVE_CALLBACK = "RemoveCallback";
	public static final String GLUE_REVERSE_CALLBACK = "OnProxyCallback";
	
	private static final XStream s_xstream = new XStream();
	/**
	 * Keys are computed from the listener and event name in addProxyCallback and
	 * removeProxyCallback; onProxyCallback reads them.
	 */
	private static final Map<Integer,JDProxyEventListener> s_callbacksCache = new HashMap<Integer,JDProxyEventListener>();
	
	static {
		// Starts empty so the remove calls below still work if reading the loader's list fails.
		Vector loaded = new Vector();
		
		String CLR_LOADER = JAVA_DRIVER;		
		
		try {
			// A 64-bit JVM loads the "64"-suffixed library; if the property is missing, the
			// exception is swallowed and the base name is kept.
			if (System.getProperty("sun.arch.data.model").equals("64"))
				CLR_LOADER += "64";
		} catch (Exception ee) { }
		
		try {
			// Reads ClassLoader's private list of loaded library names by reflection; the
			// library's canonical path is removed from it before each load attempt.
			Field loadedField = ClassLoader.class.getDeclaredField("loadedLibraryNames");
			loadedField.setAccessible(true);
			loaded = (Vector)loadedField.get(null);
		} catch (Exception ee) { }
		
		try {
			try {
				File driver = new File(CLR_LOADER);
				loaded.remove(driver.getCanonicalPath());
			} catch (IOException ee) { }
			
			// First searches java.library.path by name; if that fails, loads "<name>.dll" from
			// getLisaBin(), and a second failure escapes the static initializer.
			Runtime.getRuntime().loadLibrary(CLR_LOADER);
		} catch (UnsatisfiedLinkError ule) {			
			try {
				File driver = new File(getLisaBin() + CLR_LOADER + ".dll");
				loaded.remove(driver.getCanonicalPath());
			} catch (IOException ee) { }
			
			Runtime.getRuntime().load(getLisaBin() + CLR_LOADER + ".dll");
		}
		
		register(DJInvoker.class);
		
		// Search order is the working directory, then getLisaBin(), then each ';'-separated
		// java.library.path entry; the first match wins.
		if (new File(GLUE_ASSEMBLY).exists())
			GLUE_PATH = GLUE_ASSEMBLY;
		else if (new File(getLisaBin() + GLUE_ASSEMBLY).exists())
			GLUE_PATH = getLisaBin() + GLUE_ASSEMBLY;
		else {
			String fs = System.getProperty("file.separator");
			String[] pathFolders = System.getProperty("java.library.path","").split(";");
			for (int i = 0; i < pathFolders.length; i++) {
		    	// Entries without a trailing separator get "/" appended, so "lib" becomes "lib/".
		    	if (!pathFolders[i].endsWith("/") && !pathFolders[i].endsWith(fs))
		    		pathFolders[i] += "/";
		    	if (new File(pathFolders[i] + GLUE_ASSEMBLY).exists()) {
		    		GLUE_PATH = pathFolders[i] + GLUE_ASSEMBLY;
		    		break;
		    	}
			}
		}
	}
	
	public static Object invoke(String assembly, String type, String method, Object... args) {
		String[] szArgs = marshall(args);
		String szRet = invoke(GLUE_PATH, GLUE_TYPE, GLUE_INVOKE, assembly, type, method, szArgs);
		
		return unmarshall(szRet);
	}
	
	/**
	 * An "exception:" reply goes through unmarshall only so that it throws; any other reply must
	 * be plain decimal, otherwise Long.parseLong throws NumberFormatException.
	 */
	public static long newInstance(String assembly, String type, Object... args) {
		String[] szArgs = marshall(args);
		String szRet = invoke(GLUE_PATH, GLUE_TYPE, GLUE_NEW, assembly, type, "<init>", szArgs);
		if (szRet != null && szRet.startsWith("exception:"))
			unmarshall(szRet);
		
		return Long.parseLong(szRet);
	}
	
	public static Object proxyInvoke(long handle, String method, Object... args) {
		String[] szArgs = marshall(args);
		// The assembly slot is empty and the type slot carries the handle as decimal text.
		String szRet = invoke(GLUE_PATH, GLUE_TYPE, GLUE_PROXY_INVOKE, "", Long.toString(handle), method, szArgs);
				
		return unmarshall(szRet);
	}
	
	public static void addProxyCallback(long handle, String event, JDProxyEventListener l) {
		// Listener hash + 29 × event hash, so remove finds what add stored; hashes 5 and 2 give 5
		// + 58 = 63.
		int callbackHandle = l.hashCode() + 29 * event.hashCode();
		s_callbacksCache.put(callbackHandle, l);
		
		String szRet = invoke(GLUE_PATH, GLUE_TYPE, GLUE_ADD_CALLBACK, "", Long.toString(handle), event, new String[] { String.valueOf(callbackHandle) });
		// The reply is decoded only so that an "exception:" reply throws.
		unmarshall(szRet);
	}
	
	public static void removeProxyCallback(long handle, String event, JDProxyEventListener l) {
		int callbackHandle = l.hashCode() + 29 * event.hashCode();
		// Removal from the cache comes first, so the listener stops getting events here even if
		// the native removal fails.
		s_callbacksCache.remove(callbackHandle);
		
		String szRet = invoke(GLUE_PATH, GLUE_TYPE, GLUE_REMOVE_CALLBACK, "", Long.toString(handle), event, new String[] { String.valueOf(callbackHandle) });
		unmarshall(szRet);
	}
	
	/**
	 * Events for an unknown callback handle are ignored; fromHandle reuses or creates the JDProxy
	 * for proxyHandle.
	 */
	public static void onProxyCallback(int proxyHandle, int callbackHandle, String evt, String arg) {
		JDProxyEventListener l = s_callbacksCache.get(callbackHandle);
		if (l != null)
			l.onEvent(JDProxy.fromHandle(proxyHandle), evt, arg);
	}
	
	static private String[] marshall(Object... args) {
		String[] szArgs = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) 
				szArgs[i] = "null:";
			else if (args[i] instanceof Integer)
				szArgs[i] = "int:" + args[i];
			else if (args[i] instanceof Long)
				szArgs[i] = "long:" + args[i];
			else if (args[i] instanceof Float)
				szArgs[i] = "float:" + args[i];
			else if (args[i] instanceof Double)
				szArgs[i] = "double:" + args[i];
			else if (args[i] instanceof String)
				szArgs[i] = "string:" + args[i];
			else if (args[i] instanceof Character)
				szArgs[i] = "char:" + args[i];
			else if (args[i] instanceof Boolean)
				szArgs[i] = "bool:" + args[i];
			else if (args[i] instanceof Byte)
				szArgs[i] = "byte:" + args[i];
			else if (args[i] instanceof Short)
				szArgs[i] = "short:" + args[i];
			else if (args[i] instanceof JDProxy)
				szArgs[i] = "handle:" + ((JDProxy)args[i]).getHandle();
			else if (args[i] instanceof List) {
				szArgs[i] = "list:";
				@SuppressWarnings("unchecked")
				List listArg = (List)args[i];
				for (Object o : listArg)
					szArgs[i] += "<item>" + marshall(o)[0] + "</item>";
			}
			else if (args[i] instanceof Map) {
				szArgs[i] = "map:";				
				@SuppressWarnings("unchecked")
				Map mapArg = (Map)args[i];
				for (Object o : mapArg.entrySet()) {
					@SuppressWarnings("unchecked")
					Map.Entry e = (Map.Entry)o;
					szArgs[i] += "<key>" + marshall(e.getKey())[0] + "</key><value>" + marshall(e.getValue())[0] + "</value>";					
				}
			}
			else if (args[i].getClass().isAnnotationPresent(JDTransient.class)) {
				szArgs[i] = "string:" + args[i];
			}
			else {
				// The alias and allowed type are added to the shared s_xstream on every call and
				// build up over time.
				s_xstream.alias(args[i].getClass().getSimpleName(), args[i].getClass());
				s_xstream.allowTypes(new Class[] { args[i].getClass() });
				szArgs[i] = args[i].getClass().getName() + ":<?xml version=\"1.0\"?>" + s_xstream.toXML(args[i]);
			}
		}
		return szArgs;
	}

	/**
	 * The inverse of marshall: null and "null:" give null, and "exception:" throws a
	 * RuntimeException whose message is the text after the tag.
	 */
	private static Object unmarshall(String szRet) {
		if (szRet == null)
			return null;		
		else if ("null:".equals(szRet))
			return null;
		else if ("".equals(szRet))
			return "";
		else if (szRet.startsWith("int:"))
			return Integer.parseInt(szRet.substring("int:".length()));
		else if (szRet.startsWith("long:"))
			return Long.parseLong(szRet.substring("long:".length()));
		else if (szRet.startsWith("float:"))
			return Float.parseFloat(szRet.substring("float:".length()));
		else if (szRet.startsWith("double:"))
			return Double.parseDouble(szRet.substring("double:".length()));
		else if (szRet.startsWith("string:"))
			return szRet.substring("string:".length());
		else if (szRet.startsWith("char:"))
			return szRet.charAt("char:".length());
		else if (szRet.startsWith("bool:"))
			return Boolean.parseBoolean(szRet.substring("bool:".length()));
		else if (szRet.startsWith("byte:"))
			return Byte.parseByte(szRet.substring("byte:".length()));
		else if (szRet.startsWith("short:"))
			return Short.parseShort(szRet.substring("short:".length()));
		else if (szRet.startsWith("handle:"))
			return JDProxy.fromHandle(Long.parseLong(szRet.substring("handle:".length())));
		else if (szRet.startsWith("exception:"))
			throw new RuntimeException(szRet.substring("exception:".length()));
		else if (szRet.startsWith("list:")) {
			List ret = new ArrayList();
			// Splitting "<item>int:1</item><item>int:2</item>" gives ["", "int:1", "", "int:2"],
			// so the payloads sit at odd indexes.
			String[] items = szRet.substring("list:".length()).split("<item>|</item>");
			for (int i = 1; i < items.length; i += 2)
				ret.add(unmarshall(items[i]));
			return ret;
		}
		else if (szRet.startsWith("map:")) {
			Map ret = new HashMap();
			// Each entry fills four slots ("", key, "", value), so keys sit at i and values at i +
			// 2, with i stepping by 4.
			String[] items = szRet.substring("map:".length()).split("<key>|</key>|<value>|</value>");
			for (int i = 1; i < items.length; i += 4)
				ret.put(unmarshall(items[i]), unmarshall(items[i + 2]));
			return ret;
		}
		else
			return s_xstream.fromXML(szRet);
	}
    
    /**
     * Uses the LISA_HOME system property, falling back to the environment variable, then adds a
     * separator and "bin"; "/x" gives "/x/bin/", and with neither set the result is the relative
     * path "bin/".
     */
    private static String getLisaBin() {
    	String fs = System.getProperty("file.separator");
    	String lisa_home = System.getProperty("LISA_HOME", "");
    	if (lisa_home == "") {
    		try {
    			lisa_home = System.getenv("LISA_HOME");
    		} catch (Exception ee) { }
    	}
    	if (lisa_home != null && !lisa_home.endsWith(fs)) lisa_home += fs;    	
    	return (lisa_home != null ? lisa_home : "") + "bin" + fs; 
    }
}
