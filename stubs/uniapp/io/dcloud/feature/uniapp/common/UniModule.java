package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for the uni-app runtime (served by no registry): base of a plug-in module; the runtime sets
 * mUniSDKInstance before a page calls the module.
 */
public class UniModule {
	public UniSDKInstance mUniSDKInstance;
}
