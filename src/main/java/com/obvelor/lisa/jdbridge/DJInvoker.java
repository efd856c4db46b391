/*
 * Static entry points that run Java code from string requests and return every result or failure
 * as a single tagged string, such as "int:5" or "exception:...". Each request names a class or
 * interface and a member and passes its arguments as tagged strings. unmarshall decodes the
 * arguments, getArgTypes turns them into an exact parameter signature, reflection runs the call,
 * and marshall encodes the outcome. newProxy and newImplProxy store objects in the shared
 * s_proxyCache under an int key returned as text; proxyInvoke and "handle:" arguments look objects
 * up by that key. CallbackInvocationHandler sends each call made on an interface proxy to the
 * reverse glue type through JDInvoker.invoke.
 */
package com.obvelor.lisa.jdbridge;

import com.thoughtworks.xstream.XStream;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class DJInvoker {
	/**
	 * Maps the int keys returned by newProxy and newImplProxy to live objects; nothing in this
	 * class removes entries.
	 */
	private static final Map<Integer,Object> s_proxyCache = new HashMap<Integer,Object>();
	private static final XStream s_xstream = new XStream();
	
	/**
	 * getMethod matches parameter types exactly, so "int:5" finds only a parameter declared as
	 * int, not long or Integer.
	 */
	static public String invoke(String clazz, String method, String[] args) {
		try {
			Class c = Class.forName(clazz);
			
			Object[] realArgs = unmarshall(args);
			Method m = c.getMethod(method, getArgTypes(realArgs));

			// A static method gets a null receiver; an instance method runs on a fresh object
			// built through the public no-arg constructor.
			Object ret = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : c.newInstance(), realArgs);

			return marshall(ret);
		} catch (Exception e) {
			return marshall(e);
		}
	}
	
	static public String newProxy(String clazz, String method, String[] args) {
		try {
			Class c = Class.forName(clazz);
			
			Object[] realArgs = unmarshall(args);
			Constructor ct = c.getConstructor(getArgTypes(realArgs));

			Object ret = ct.newInstance(realArgs);
			// Key = class-name hash + 29 × instance hash, wrapping on int overflow; for hashes 10
			// and 3 that gives 10 + 87 = 97.
			int key = ret.getClass().getName().hashCode() + 29 * ret.hashCode();
			s_proxyCache.put(key, ret);
			
			// Success returns the bare decimal key with no tag, so callers must check for the
			// "exception:" prefix before parsing it.
			return String.valueOf(key);
		} catch (Exception e) {
			return marshall(e);
		}
	}
	
	static public String proxyInvoke(String handle, String method, String[] args) {
		try {
			// A handle that is not a number fails in parseInt and comes back as an exception
			// string.
			Object real = s_proxyCache.get(Integer.parseInt(handle));
			if (real == null)
				throw new IllegalArgumentException("No object was found for proxy handle " + handle);
			
			Object[] realArgs = unmarshall(args);
			Method m = real.getClass().getMethod(method, getArgTypes(realArgs));

			Object ret = m.invoke(real, realArgs);
			return marshall(ret);
		} catch (Exception e) {
			return marshall(e);
		}

	}
	
	static public String newImplProxy(String ifc, String method, String[] args) {
		try {
			// args[0] carries the caller's callback handle as plain decimal text; the method name
			// is stored on the handler.
			int handle = Integer.parseInt(args[0]);
			Class ifcClass = Class.forName(ifc);
			Object ret = Proxy.newProxyInstance(ifcClass.getClassLoader(), new Class[] { ifcClass }, new CallbackInvocationHandler(ifc,method,handle));
			// The same interface and handle give the same key, so a repeat call replaces the
			// earlier proxy in the cache.
			int key = ifc.hashCode() + 29 * handle;
			s_proxyCache.put(key, ret);

			return String.valueOf(key);
		} catch (Exception e) {
			return marshall(e);
		}		
	}
	
	/**
	 * Encodes null as "void:", boxed primitives and Strings as prefix:value, arrays element by
	 * element, Throwables as text, and any other object as its class name, a colon and XStream
	 * XML.
	 */
	static private String marshall(Object ret) {
		try {
			if (ret == null) 
				return "void:";
			else if (ret instanceof Integer)
				return "int:" + ret;
			else if (ret instanceof Long)
				return "long:" + ret;
			else if (ret instanceof Float)
				return "float:" + ret;
			else if (ret instanceof Double)
				return "double:" + ret;
			else if (ret instanceof String)
				return "string:" + ret;
			else if (ret instanceof Character)
				return "char:" + ret;
			else if (ret instanceof Boolean)
				return "bool:" + ret;
			else if (ret instanceof Byte)
				return "byte:" + ret;
			else if (ret instanceof Short)
				return "short:" + ret;
			else if (ret.getClass().isArray()) {
				StringBuilder sb = new StringBuilder("array:");
				// Each element is encoded on its own and wrapped, so int[]{1,2} becomes
				// "array:[[int:1]][[int:2]]".
				for (int i = 0; i < Array.getLength(ret); i++)
					sb.append("[[").append(marshall(Array.get(ret, i))).append("]]");
				return sb.toString();
			}
			else if (ret instanceof Throwable) {
				Throwable t = (Throwable)ret;
				
				StringBuilder sb = new StringBuilder();
				sb.append("exception:");
				// Follows getCause until it reaches null, writing the class, message and stack
				// frames of each cause on CRLF-separated lines.
				while (t != null) {
					sb.append(t.getClass().getName()).append(": ").append(t.getMessage()).append("\r\n");
					for (StackTraceElement ste : t.getStackTrace()) {
						sb.append(ste).append("\r\n");
					}
					t = t.getCause();
				}
				
				return sb.toString();
			}
			else {
				// The alias makes the XML root use the simple class name; the full name is kept in
				// the prefix.
				s_xstream.alias(ret.getClass().getSimpleName(), ret.getClass());
				return ret.getClass().getName() + ":<?xml version=\"1.0\"?>" + s_xstream.toXML(ret);
			}			
		} catch (Throwable t) {
			return "exception:" + t.getClass().getName() + ": " + t.getMessage();
		}
		
	}

	/**
	 * Decodes each tagged string. null and "" pass through, "char:" keeps only the first character
	 * after the tag, and "handle:" looks up s_proxyCache, which yields null for an unknown key. A
	 * string with no known tag leaves its slot null.
	 */
	static private Object[] unmarshall(String[] args) {
		Object[] realArgs = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) 
				realArgs[i] = null;
			else if ("".equals(args[i]))
				realArgs[i] = "";
			else if (args[i].startsWith("int:"))
				realArgs[i] = Integer.parseInt(args[i].substring("int:".length()));
			else if (args[i].startsWith("long:"))
				realArgs[i] = Long.parseLong(args[i].substring("long:".length()));
			else if (args[i].startsWith("float:"))
				realArgs[i] = Float.parseFloat(args[i].substring("float:".length()));
			else if (args[i].startsWith("double:"))
				realArgs[i] = Double.parseDouble(args[i].substring("double:".length()));
			else if (args[i].startsWith("string:"))
				realArgs[i] = args[i].substring("string:".length());
			else if (args[i].startsWith("char:"))
				realArgs[i] = args[i].charAt("char:".length());
			else if (args[i].startsWith("bool:"))
				realArgs[i] = Boolean.parseBoolean(args[i].substring("bool:".length()));
			else if (args[i].startsWith("byte:"))
				realArgs[i] = Byte.parseByte(args[i].substring("byte:".length()));
			else if (args[i].startsWith("short:"))
				realArgs[i] = Short.parseShort(args[i].substring("short:".length()));
			else if (args[i].startsWith("handle:"))
				realArgs[i] = s_proxyCache.get(Integer.parseInt(args[i].substring("handle:".length())));
		}
		return realArgs;
	}
	
	static private Class[] getArgTypes(Object[] args) {
		Class[] types = new Class[args.length];
		for (int i = 0; i < args.length; i++) {
			// MethodType.unwrap maps wrapper classes to primitives (Integer to int, String
			// unchanged); a null argument is typed as Object.
			types[i] = args[i] != null ? MethodType.methodType(args[i].getClass()).unwrap().returnType() : Object.class;
			
			// Proxies from newImplProxy report their interface instead of the generated class, so
			// parameters declared with that interface match.
			if (Proxy.isProxyClass(types[i])) {
				InvocationHandler ih = Proxy.getInvocationHandler(args[i]);
				if (ih instanceof CallbackInvocationHandler)
					types[i] = ((CallbackInvocationHandler) ih).getIfcClass();
			}			
		}
		return types;
	}
	
	static class CallbackInvocationHandler implements InvocationHandler {
		static {
			// Runs once, when this class is first initialized, before any handler call.
			JDInvoker.startCLR();
		}
				
		private String m_ifc;
		private String m_method;
		private int m_handle;
		
		
		public CallbackInvocationHandler(String ifc, String method, int handle) {
			m_ifc = ifc;
			m_method = method;
			m_handle = handle;			
		}
		
		public Class getIfcClass() {
			try {
				return Class.forName(m_ifc);
			} catch (ClassNotFoundException e) {
				// If the interface name cannot be loaded, the handler's own class is used as the
				// type.
				return getClass();
			}
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Proxy passes null args to no-arg methods, so a call to run() becomes [ifc, "run",
			// handle].
			if (args == null)
				args = new Object[0];
			Object[] augmentedArgs = new Object[args.length + 3];
			augmentedArgs[0] = m_ifc;
			augmentedArgs[1] = method.getName();
			augmentedArgs[2] = m_handle;
			System.arraycopy(args, 0, augmentedArgs, 3, args.length);
			
			// JDInvoker.invoke marshals m_handle as "int:" and throws a RuntimeException when the
			// reply starts with "exception:".
			Object ret = JDInvoker.invoke(JDInvoker.GLUE_PATH, JDInvoker.GLUE_REVERSE_TYPE, JDInvoker.GLUE_REVERSE_CALLBACK, augmentedArgs);
			
			// A null reply becomes "" only for methods that return String; any other result passes
			// through unchanged.
			return ret != null || method.getReturnType() != String.class ? ret : "";
		}
		
	}
}
