package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

/**
 * Stand-in for the uni-app runtime (served by no registry): the callback type of uni-app module methods.
 */
public interface UniJSCallback extends JSCallback {
}
