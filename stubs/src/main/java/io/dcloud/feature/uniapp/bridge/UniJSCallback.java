/*
 * Stand-in for the uni-app host SDK (not the real SDK): the callback through which a module
 * answers a page's JavaScript call. A real app uses the uni-app SDK instead.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
