/*
 * Abstract cross-server client that talks to one of several proxy addresses over one ZeroMQ
 * socket. Any thread may queue a protocol carrying its ProxyHeader as user data, while sending and
 * receiving happen on the daemon thread started by init, which loops through reconnect, heartbeat
 * checks, queue flush, receive-and-dispatch to the abstract handlers, and RPC expiry. RPC requests
 * keep a stub in rpcStubCache and a start time in stubTimeMap until a reply or the timeout sweep
 * removes them and posts the callback to the requesting task thread. init must run first, or
 * nothing is queued.
 */
package org.zalvilor.csproxy;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.zalvilor.log.HawkLog;
import org.zalvilor.net.protocol.HawkProtocol;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;
import org.zalvilor.os.HawkRand;
import org.zalvilor.os.HawkTime;
import org.zalvilor.profiler.HawkProfilerAnalyzer;
import org.zalvilor.profiler.HawkSysProfiler;
import org.zalvilor.task.HawkTaskManager;
import org.zalvilor.thread.HawkTask;
import org.zalvilor.uuid.HawkUUIDGenerator;
import org.zalvilor.zmq.HawkZmq;
import org.zalvilor.zmq.HawkZmqManager;

public abstract class HawkCrossProxy {
    // 此服务器编号
    private String serverId;
    // zmq连接的代理地址列表
    private List<String> addrList;
    // 代理连接
    private HawkZmq proxyZmq;
    // 心跳发送时间
    private long heartbeatTime;
    // 上次连接保持时间
    private long keepaliveTime;
    // 配置参数
    // 心跳频率ms
    private int heartbeatPeriod = 3000;
    // 心跳超时ms
    private int heartbeatTimeout = 10000;
    // rpc超时时间ms
    private int rpcTimeout = 5000;
    // 消息超时时间ms
    private int protocolExpireTime = 10000;
    // 预分配的内存块
    private byte[] headerBytes = new byte[8192];
    // 协议发送队列, 所有协议放入队列中,由线程发送,避免多线程竞争
    private Queue<HawkProtocol> sendQueue;
    // RPC请求回调
    LoadingCache<String, HawkCrossRpc.RpcStub> rpcStubCache;
    // RPC请求时间
    private Map<String, Long> stubTimeMap;

    public HawkCrossProxy() {
        this.addrList = new ArrayList<>();
        this.sendQueue = new LinkedBlockingQueue<>();
        this.stubTimeMap = new ConcurrentHashMap<>();
        // The loader returns null, which Guava's get treats as a failed load, so stubs are read
        // only with getIfPresent. Entries expire 60 seconds after last access, so with rpcTimeout
        // above 60000 ms a stub can vanish first and neither callback runs.
        this.rpcStubCache = CacheBuilder.newBuilder()
                .recordStats()
                .maximumSize(16384)
                .initialCapacity(32)
                .expireAfterAccess(60, TimeUnit.SECONDS)
                .build(
                        new CacheLoader<String, HawkCrossRpc.RpcStub>(){
                            @Override
                            public HawkCrossRpc.RpcStub load(String rpcId) {
                                return null;
                            }
                        }
                );
    }

    /**
     * Milliseconds between heartbeats, default 3000; zero or less stops periodic heartbeats,
     * though each new socket still queues one in createProxyZmq.
     */
    public void setHeartbeatPeriod(int heartbeatPeriod) {
        this.heartbeatPeriod = heartbeatPeriod;
    }

    /**
     * Milliseconds with no received header before createProxyZmq is called again, default 10000;
     * zero or less disables this check.
     */
    public void setHeartbeatTimeout(int heartbeatTimeout) {
        this.heartbeatTimeout = heartbeatTimeout;
    }

    /**
     * Milliseconds before updateRpcState expires a pending RPC, default 5000; zero or less
     * disables expiry, leaving stubs to the cache's own limits.
     */
    public void setRpcTimeout(int rpcTimeout) {
        this.rpcTimeout = rpcTimeout;
    }

    /**
     * Maximum age of an incoming message measured from the sender's header timestamp, default
     * 10000 ms; zero or less accepts any age.
     */
    public void setProtocolExpireTime(int protocolExpireTime) {
        this.protocolExpireTime = protocolExpireTime;
    }

    /**
     * 初始化
     */
    public boolean init(String serverId, List<String> addrList) {
        this.serverId = serverId;
        this.addrList.addAll(addrList);

        //创建zmq环境
        HawkZmqManager.getInstance().init(1);

        //创建连接
        createProxyZmq();

        //创建事件循环线程
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                proxyEventLoop();
            }
        });
        thread.setName("CSProxy");
        // Daemon, so this endless loop does not by itself keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        // Returns true whatever createProxyZmq reported; while proxyZmq is still null the loop
        // thread retries creation once a second.
        return true;
    }

    /**
     * 创建代理连接
     */
    private boolean createProxyZmq() {
        try {
            // With more than one address, a timed-out socket is closed and rebuilt after the list
            // is reshuffled in place and its first entry used, so the next proxy may differ or be
            // the same. With a single address the socket is kept and only keepaliveTime is reset.
            if (proxyZmq != null && addrList.size() > 1) {
                HawkZmqManager.getInstance().closeZmq(proxyZmq);
                proxyZmq = null;
            }

            if (proxyZmq != null) {
                keepaliveTime = HawkTime.getMillisecond();
                return true;
            }

            //创建socket (DEALER)
            proxyZmq = HawkZmqManager.getInstance().createZmq(5);
            proxyZmq.setState(0);
            // 监听全部事件
            proxyZmq.startMonitor(2047);
            proxyZmq.checkCacheBuffer(1 * 1024 * 1024);

            //zmq ID号
            String identity = String.format("%s@%s", serverId, HawkUUIDGenerator.genUUID());
            // The identity joins serverId and a fresh UUID, so every rebuilt socket presents a new
            // identity; sendHeartbeat sends it as the header source.
            proxyZmq.setIdentity(identity.getBytes());

            //随机连接
            HawkRand.randomOrder(addrList);

            //连接服务器
            proxyZmq.connect(addrList.get(0));

            //初始化心跳时间
            sendHeartbeat();
            // The heartbeat above was only queued and leaves on the next flushProtoQueue pass;
            // both timers start from this moment.
            heartbeatTime = HawkTime.getMillisecond();
            keepaliveTime = HawkTime.getMillisecond();
            HawkLog.logPrintln("csproxy start connection, address: {}", proxyZmq.getAddress());
            return true;
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return false;
    }

    /**
     * 协议发送
     * @param protocol
     * @param targetServer
     * @param targetPlayer
     * @return
     */
    public boolean sendProtocol(HawkProtocol protocol, String targetServer, String targetPlayer) {
        return sendProtocol(protocol, targetServer, null, targetPlayer, 0);
    }

    /**
     * 协议派发
     *
     * @param protocol
     * @param targetServer
     * @param sourcePlayer
     * @param targetPlayer
     * @param protoType
     * @return
     */
    public boolean sendProtocol(HawkProtocol protocol, String targetServer, String sourcePlayer, String targetPlayer, int protoType) {
        // Fields go only into the header, which is written as its own frame ahead of the protocol
        // frame; true means the message was queued, not that it was delivered.
        HawkCrossData.ProxyHeader header = new HawkCrossData.ProxyHeader();
        header.setType(protoType);
        header.setFrom(serverId);
        header.setTo(targetServer);
        header.setSource(sourcePlayer);
        header.setTarget(targetPlayer);
        return sendProxyProtocol(header, protocol);
    }

    /**
     * 通知协议发送
     * @param protocol
     * @param targetServer
     * @param targetPlayer
     * @return
     */
    public boolean sendNotify(HawkProtocol protocol, String targetServer, String targetPlayer) {
        return sendNotify(protocol, targetServer, null, targetPlayer);
    }

    public boolean sendNotify(HawkProtocol protocol, String targetServer, String sourcePlayer, String targetPlayer) {
        return sendProtocol(protocol, targetServer, sourcePlayer, targetPlayer, 1);
    }

    /**
     * 发送心跳
     * @return
     */
    public boolean sendHeartbeat() {
        try {
            if (proxyZmq == null) {
                return false;
            }

            HawkCrossData.ProxyHeader header = new HawkCrossData.ProxyHeader();
            header.setType(99);
            header.setFrom(serverId);
            // A heartbeat has no target server and carries the socket identity as source;
            // flushProtoQueue writes only its header frame, so the empty protocol never reaches
            // the wire.
            header.setSource(new String(proxyZmq.getSocket().getIdentity(), "UTF-8"));
            return sendProxyProtocol(header, HawkProtocol.valueOf());
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return false;
    }

    /**
     * RPC请求
     */
    public boolean rpcRequest(HawkProtocol protocol, HawkCrossRpc.RpcCallback callback, String targetServer, String sourcePlayer, String targetPlayer) {
        HawkCrossData.ProxyHeader header = new HawkCrossData.ProxyHeader();
        header.setType(2);
        header.setFrom(serverId);
        header.setTo(targetServer);
        header.setSource(sourcePlayer);
        header.setTarget(targetPlayer);
        // A random UUID keys both the stub and the start time, and the reply must carry it back,
        // as rpcResponse does.
        header.setRpcid(HawkOSOperator.randomUUID());

        //记录调用信息
        int threadIdx = HawkTaskManager.getInstance().getTaskExecutor().getThreadIndex(HawkOSOperator.getThreadId());
        // The thread index the task executor reports for the caller is kept so the callback is
        // posted back to it. Both maps are filled before queuing, so a fast reply always finds its
        // stub; if queuing fails, the timeout sweep can still call onTimeout.
        rpcStubCache.put(header.getRpcid(), new HawkCrossRpc.RpcStub(header, threadIdx, callback));
        stubTimeMap.put(header.getRpcid(), HawkTime.getMillisecond());

        return sendProxyProtocol(header, protocol);
    }

    /**
     * RPC应答
     * @param header
     * @param protocol
     * @return
     */
    public boolean rpcResponse(HawkCrossData.ProxyHeader header, HawkProtocol protocol) {
        if (header == null) {
            return false;
        }

        // The reply reverses the request: a request from server S1, source A, to server S2, target
        // B becomes a type 3 reply from S2 to S1 with source B and target A, keeping the rpcid.
        HawkCrossData.ProxyHeader respHeader = new HawkCrossData.ProxyHeader();
        respHeader.setType(3);
        respHeader.setFrom(serverId);
        respHeader.setTo(header.getFrom());
        respHeader.setSource(header.getTarget());
        respHeader.setRpcid(header.getRpcid());
        respHeader.setTarget(header.getSource());
        return sendProxyProtocol(respHeader, protocol);
    }

    /**
     * 广播协议
     * @param playerIds
     * @param protocol
     * @return
     */
    public boolean broadcastProtocol(String targetServer, Set<String> playerIds, HawkProtocol protocol) {
        try {
            // A null or empty id set is a successful no-op; targeting this server's own id throws,
            // which the catch logs and turns into false.
            if (playerIds == null || playerIds.isEmpty()) {
                return true;
            }

            if (serverId.equals(targetServer)) {
                throw new RuntimeException("cannot broadcast to local server");
            }

            HawkCrossData.ProxyHeader header = new HawkCrossData.ProxyHeader();
            header.setType(4);
            header.setFrom(serverId);
            header.setTo(targetServer);
            // Ids must not contain '|', since flushProtoQueue joins them with it and the receiver
            // splits on it.
            header.getBroadcastIds().addAll(playerIds);
            return sendProxyProtocol(header, protocol);
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return false;
    }

    /**
     * 发送跨服协议
     * @param header
     * @param protocol
     * @return
     */
    private boolean sendProxyProtocol(HawkCrossData.ProxyHeader header, HawkProtocol protocol) {
        try {
            if (proxyZmq == null) {
                return false;
            }

            // The timestamp feeds the receiver's expiry check; the header rides as user data until
            // flushProtoQueue reads it, so one protocol instance cannot be queued twice with
            // different headers before flushing.
            header.setTimestamp(HawkTime.getMillisecond());
            protocol.setUserData(header);
            sendQueue.add(protocol);
            return true;
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return false;
    }

    /**
     * 事件循环
     */
    private void proxyEventLoop() {
        //状态检测
        while (true) {
            // The only waits are the one-second retry and the poll in updateProxyEvent; any
            // exception is logged and the loop goes on.
            try {
                // A socket whose creation failed is created again, one try a second
                if (proxyZmq == null && !createProxyZmq()) {
                    HawkOSOperator.osSleep(1000L);
                    continue;
                }

                //更新连接状态
                updateProxyState();

                //发送协议
                flushProtoQueue();

                //接收协议
                updateProxyEvent();

                //更新RPC
                updateRpcState();
            } catch (Exception e) {
                HawkException.catchException(e);
            }
        }
    }

    /**
     * 更新连接状态
     */
    private void updateProxyState() {
        long currentTime = HawkTime.getMillisecond();

        HawkZmq.MonitorEvent monitorEvent = proxyZmq.updateMonitor(0);
        if (monitorEvent != null) {
            int event = monitorEvent.event;
            HawkLog.logPrintln("csproxy event, event: {}, addr: {}", event, proxyZmq.getAddress());
            // 已连接
            if ((event & 1) > 0) {
                proxyZmq.setState(1);
                HawkLog.logPrintln("csproxy connected: {}", proxyZmq.getAddress());
            // 已断开
            } else if ((event & 0x200) > 0) {
                proxyZmq.setState(-1);
                HawkLog.logPrintln("csproxy disconnected: {}", proxyZmq.getAddress());
            }
        }

        //心跳包
        if (heartbeatPeriod > 0 && currentTime - heartbeatTime >= heartbeatPeriod) {
            sendHeartbeat();
            heartbeatTime = currentTime;
        }

        //心跳超时
        if (heartbeatTimeout > 0 && currentTime - keepaliveTime >= heartbeatTimeout) {
            // keepaliveTime moves on every received header, heartbeats included, so this fires
            // only after heartbeatTimeout of silence; with one address createProxyZmq just resets
            // the timer.
            HawkLog.logPrintln("csproxy heartbeat timeout: {}", proxyZmq.getAddress());
            createProxyZmq();
        }
    }

    /**
     * 发送缓冲协议
     */
    private void flushProtoQueue() {
        // 发送标记: 1 非阻塞, 3 非阻塞且后续还有数据帧
        while (sendQueue.size() > 0) {
            // Drains until empty, including messages other threads add meanwhile. A heartbeat goes
            // out as its header alone, a broadcast as header, protocol and a type 0 protocol
            // holding the joined ids, anything else as header then protocol.
            try {
                //获取队列协议
                HawkProtocol protocol = sendQueue.poll();
                if (protocol == null) {
                    continue;
                }

                HawkCrossData.ProxyHeader header = (HawkCrossData.ProxyHeader) protocol.getUserData();
                if (header.getType() == 99) {
                    proxyZmq.send(header.pack().getBytes(), 1);
                } else if (header.getType() == 4) {
                    if (header.getBroadcastIds().size() > 0) {
                        proxyZmq.send(header.pack().getBytes(), 3);
                        proxyZmq.sendProtocol(protocol, 3);
                        StringJoiner sj = new StringJoiner("|");
                        for (String id : header.getBroadcastIds()) {
                            sj.add(id);
                        }
                        String playerIds = sj.toString();
                        proxyZmq.sendProtocol(HawkProtocol.valueOf(0, playerIds.getBytes()), 1);
                    }
                } else {
                    proxyZmq.send(header.pack().getBytes(), 3);
                    proxyZmq.sendProtocol(protocol, 1);
                }

                //监控派发协议
                HawkProfilerAnalyzer.getInstance().addSendProtocolInfo(protocol.getSize() + 20);
                HawkSysProfiler.getInstance().incSendProtoTask(protocol.getType());
            } catch (Exception e) {
                HawkException.catchException(e);
            }
        }
    }

    /**
     * 更新连接事件
     */
    private boolean updateProxyEvent() {
        try {
            // 等待可读事件
            int event = proxyZmq.pollEvent(1, 10);
            if (event <= 0) {
                return false;
            }

            // Keeps reading messages until no header frame is left, so a burst is drained in one
            // pass.
            while (true) {
                //获取头数据
                int headSize = proxyZmq.recv(headerBytes, 1);
                if (headSize <= 0) {
                    return true;
                }

                // 解析协议头
                HawkCrossData.ProxyHeader header = new HawkCrossData.ProxyHeader();
                // Headers are read into the reused 8192-byte headerBytes buffer, so an encoded
                // header must fit in it; keepaliveTime is refreshed before any check, so even
                // rejected messages count as liveness.
                header.unpack(new String(headerBytes, 0, headSize, "UTF-8"));

                //最后保持时间
                keepaliveTime = HawkTime.getMillisecond();

                //心跳包
                if (header.getType() == 99) {
                    HawkLog.logPrintln("csproxy heartbeat: {}", proxyZmq.getAddress());
                    continue;
                }

                //协议数据
                if (!proxyZmq.hasReceiveMore()) {
                    continue;
                }

                //协议
                HawkProtocol protocol = proxyZmq.recvProtocol(1);

                //多播数据
                HawkProtocol idsProto = null;
                // An optional third frame carries broadcast ids; it is read whenever present so
                // the next header read starts at a fresh message.
                if (proxyZmq.hasReceiveMore()) {
                    idsProto = proxyZmq.recvProtocol(1);
                }

                // 数据错误
                if (!header.isValid()) {
                    // Checks run only after every frame of the message has been read, so a
                    // rejected message never leaves frames that the next read would take as a
                    // header.
                    HawkLog.errPrintln("csproxy header error: {}", header.getOri());
                    continue;
                }

                // 无效协议
                if (protocol == null) {
                    HawkLog.errPrintln("csproxy decode protocol fail header:{}", header.toString());
                    continue;
                }

                // 超时消息
                if (protocolExpireTime > 0 && header.getTimestamp() + protocolExpireTime < HawkTime.getMillisecond()) {
                    // Example: protocolExpireTime 10000 and a header stamped 1000000; at 1010000
                    // it is kept, at 1010001 it is dropped.
                    HawkLog.errPrintln("csproxy header timeout: {}, protocol: {}", header.getOri(), protocol.getType());
                    continue;
                }

                // 协议附带数据头
                protocol.setUserData(header);

                // Handlers run on this loop thread, so a slow one delays sending, heartbeats and
                // RPC expiry; unknown types and type 4 without an ids frame are dropped.
                if (header.getType() == 0) {
                    // 普通协议
                    onProtocol(header, protocol);
                } else if (header.getType() == 1) {
                    // 通知类协议
                    onNotify(header, protocol);
                } else if (header.getType() == 2) {
                    // RPC请求
                    onRpcRequest(header, protocol);
                } else if (header.getType() == 3) {
                    // RPC应答
                    onRpcResponse(header, protocol);
                } else if (header.getType() == 4 && idsProto != null) {
                    // 多播协议
                    String playerIds = new String(idsProto.getData(), 0, idsProto.getSize(), "UTF-8");
                    onBroadcast(header, protocol, playerIds.split("\\|"));
                }
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }

        return false;
    }

    /**
     * 更新RPC状态
     */
    private void updateRpcState() {
        try {
            if (rpcTimeout <= 0) {
                return;
            }

            long curTime = HawkTime.getMillisecond();
            // Each expired entry is removed through the iterator before onRpcTimeout, and replies
            // also remove both entries, so a request gets at most one callback. Example:
            // rpcTimeout 5000 and a request at 20000 expire at the first sweep at or after 25000.
            Iterator<Map.Entry<String, Long>> it = stubTimeMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Long> entry = it.next();
                if (curTime - entry.getValue() >= rpcTimeout) {
                    it.remove();
                    onRpcTimeout(entry.getKey());
                }
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
    }

    /**
     * RPC应答
     * @param header
     * @param protocol
     * @return
     */
    private boolean onRpcResponse(HawkCrossData.ProxyHeader header, HawkProtocol protocol) {
        try {
            // A missing stub (timed out, evicted or unknown id) makes the reply a no-op returning
            // false; otherwise both maps drop the id first, and invoke gets the protocol on the
            // task thread recorded at request time.
            HawkCrossRpc.RpcStub stub = rpcStubCache.getIfPresent(header.getRpcid());
            if (stub == null) {
                return false;
            }

            // 回调处理
            rpcStubCache.invalidate(header.getRpcid());
            stubTimeMap.remove(header.getRpcid());
            HawkTaskManager.getInstance().postTask(new HawkTask() {
                @Override
                public Object run() {
                    stub.getCallback().invoke(protocol);
                    return null;
                }
            }, stub.getThreadIdx());
            return true;
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return false;
    }

    /**
     * RPC请求超时
     * @param rpcId
     */
    private void onRpcTimeout(String rpcId) {
        // Runs after the time entry is gone; if the cache has already lost the stub, no callback
        // runs. onTimeout receives the stub itself.
        final HawkCrossRpc.RpcStub stub = rpcStubCache.getIfPresent(rpcId);
        if (stub != null) {
            rpcStubCache.invalidate(rpcId);
            HawkTaskManager.getInstance().postTask(new HawkTask() {
                @Override
                public Object run() {
                    stub.getCallback().onTimeout(stub);
                    return null;
                }
            }, stub.getThreadIdx());
        }
    }

    // 普通协议
    public abstract boolean onProtocol(HawkCrossData.ProxyHeader header, HawkProtocol protocol);

    // 通知类协议
    public abstract boolean onNotify(HawkCrossData.ProxyHeader header, HawkProtocol protocol);

    // RPC请求
    public abstract boolean onRpcRequest(HawkCrossData.ProxyHeader header, HawkProtocol protocol);

    // 多播协议
    public abstract boolean onBroadcast(HawkCrossData.ProxyHeader header, HawkProtocol protocol, String[] playerIds);

}
