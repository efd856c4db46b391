/*
 * Java handle to an object created through JDInvoker. Instances are cached by handle, so
 * fromHandle returns the same JDProxy for the same handle. invoke and the listener methods pass
 * the handle to JDInvoker; destroy only drops the local cache entry.
 */
package com.obvelor.lisa.jdbridge;

import java.util.HashMap;
import java.util.Map;

public class JDProxy {
	private static final Map<Long,JDProxy> s_proxyCache = new HashMap<Long,JDProxy>();
	private long m_handle = -1;
	
	public static JDProxy newInstance(String assembly, String type, Object... args) {
		return new JDProxy(JDInvoker.newInstance(assembly, type, args));
	}
	
	/**
	 * Reuses the cached proxy for a handle and otherwise creates one, which the constructor then
	 * caches.
	 */
	public static JDProxy fromHandle(long handle) {
		return s_proxyCache.containsKey(handle) ? s_proxyCache.get(handle) :
		 										  new JDProxy(handle);
	}
	
	private JDProxy(long handle) {
		m_handle = handle;
		s_proxyCache.put(m_handle, this);
	}
	
	public Object invoke(String method, Object... args) {
		return JDInvoker.proxyInvoke(m_handle, method, args);
	}
	
	public void addListener(String event, JDProxyEventListener l) {
		JDInvoker.addProxyCallback(m_handle, event, l);
	}
	
	public void removeListener(String event, JDProxyEventListener l) {
		JDInvoker.removeProxyCallback(m_handle, event, l);
	}
	
	public void destroy() {
		s_proxyCache.remove(m_handle);
	}
	
	@Override
	public String toString() {
		return JDProxy.class.getName() + "@" + m_handle;
	}
	
	@Override
	public int hashCode() {
		// Truncates the handle to int, so handles that differ only above 32 bits share a hash
		// code.
		return (int)m_handle;
	}
	
	@Override
	public boolean equals(Object o) {
		// A proxy whose handle is -1 never equals anything, including itself.
		return o instanceof JDProxy && m_handle != -1 && ((JDProxy)o).m_handle == m_handle;
	}

	long getHandle() {
		return m_handle;
	}
}
