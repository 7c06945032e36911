/*
 * Callback base whose subclasses receive a Jetty ContentResponse through onResponse.
 */
package org.zalvilor.callback;

import org.eclipse.jetty.client.api.ContentResponse;

public abstract class HawkHttpCallback {
    /**
     * 请求成功的回调
     * @param response 返回内容
     */
    public abstract void onResponse(ContentResponse response);
}
