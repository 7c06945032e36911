/*
 * Holds the two RPC helper types HawkCrossProxy uses. RpcCallback's inherited invoke receives the
 * reply protocol, and its onTimeout, empty by default, is passed the RpcStub when the request
 * expires. RpcStub records the request header, creation time, the task thread index callbacks are
 * posted to, and the callback.
 */
package org.zalvilor.csproxy;

import org.zalvilor.callback.HawkCallback;
import org.zalvilor.os.HawkTime;

public class HawkCrossRpc {
    /**
     * RPC请求回调
     *
     */
    public abstract static class RpcCallback extends HawkCallback {
        /**
         * 回调请求超时
         */
        public void onTimeout(Object args) {
        }
    }

    /**
     * 对象描述
     *
     */
    public static class RpcStub {
        // 数据头
        private HawkCrossData.ProxyHeader header;
        // 请求时间
        private long stubTime;
        // 任务线程索引
        private int threadIdx;
        // 回调处理引用
        private RpcCallback callback;

        public RpcStub(HawkCrossData.ProxyHeader header, int threadIdx, RpcCallback callback) {
            this.header = header;
            this.threadIdx = threadIdx;
            this.callback = callback;
            // Creation time in milliseconds from HawkTime; setStubTime can overwrite it later.
            this.stubTime = HawkTime.getMillisecond();
        }

        public HawkCrossData.ProxyHeader getHeader() {
            return header;
        }

        public long getStubTime() {
            return stubTime;
        }

        public void setStubTime(long stubTime) {
            this.stubTime = stubTime;
        }

        public int getThreadIdx() {
            return threadIdx;
        }

        public RpcCallback getCallback() {
            return callback;
        }
    }


}
