package com.taobao.weex.bridge;

/**
 * Stand-in for the uni-app runtime (served by no registry): a JS function handed to a module method.
 */
public interface JSCallback {
	/** Calls the JS function once; the runtime then forgets it. */
	void invoke(Object data);

	/** Calls the JS function and keeps it for later calls. */
	void invokeAndKeepAlive(Object data);
}
