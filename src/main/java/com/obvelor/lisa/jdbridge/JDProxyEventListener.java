/*
 * Receives the native events that JDInvoker.onProxyCallback sends to registered listeners.
 */
package com.obvelor.lisa.jdbridge;

public interface JDProxyEventListener {
	void onEvent(JDProxy proxy, String evt, Object arg);
}
