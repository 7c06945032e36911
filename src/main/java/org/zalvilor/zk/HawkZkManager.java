/*
 * Holds one shared HawkZkClient behind a lazily created instance and forwards node operations to
 * it. init must run before any other method, since each one calls through zkClient;
 * getAllChildrenData combines the recursive child listing with a read of each node.
 */
package org.zalvilor.zk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.zalvilor.os.HawkException;

/**
 * zk client工具实现
 */
public class HawkZkManager {
    
    private HawkZkClient zkClient;
    
    private static HawkZkManager instance;
    
    public static HawkZkManager getInstance() {
        if (instance == null) {
            instance = new HawkZkManager();
        }
        return instance;
    }
    
    private HawkZkManager() {
    }
    
    // ------------------------- 工具使用接口封装 -------------------------
    
    public HawkZkClient init(String address, String rootNode) {
        // Sessions expire after 5000 ms without contact, and failed operations retry up to 3
        // times, with backoff starting at 2000 ms.
        CuratorFramework cf = CuratorFrameworkFactory.builder()
                .connectString(address)
                .sessionTimeoutMs(5000)
                .retryPolicy(new ExponentialBackoffRetry(2000, 3))
                .build();
        // The client is started before it is returned, so callers can use it straight away.
        zkClient = new HawkZkClient(cf, rootNode);
        this.zkClient.start();
        return zkClient;

    }
    
    public void addListener(TreeCacheListener listener) {
        this.zkClient.addListener(listener);
    }
    
    public String getRootNode() {
        return this.zkClient.getRootNode();
    }
    
    public byte[] getData(String nodePath) {
        return this.zkClient.getData(nodePath);
    }
    
    public boolean createNodeData(String nodePath, String data,
            CreateMode mode) {
        return this.zkClient.createNodeData(nodePath, data, mode);
    }
    
    public boolean exist(String path) {
        return this.zkClient.exist(path);
    }
    
    public boolean deleteNode(String nodePath) {
        return this.zkClient.deleteNode(nodePath);
    }

    /**
     * <p>获取指定路径下所有子节点数据
     * 
     * @param absolutePath 是否返回绝对路径
     */
    public Map<String, byte[]> getAllChildrenData(String path, boolean absolutePath) {
        Map<String, byte[]> dataMap = new HashMap<>();
        
        // Only descendants are listed, not path itself, and nodes whose read gives null or empty
        // data are left out, so a node with no stored bytes does not appear.
        List<String> childrenPath = this.zkClient.getAllChildren(path);
        for (String childPath : childrenPath) {
            byte[] data = this.zkClient.getData(childPath);
            if (data != null && data.length > 0) {
                // Relative keys keep their leading slash: path /root and child /root/a/b give
                // /a/b.
                childPath = absolutePath ? childPath 
                        : childPath.substring(path.length()); //去掉zk目录的路径的后的相对路径
                dataMap.put(childPath, data);
            }
        }
        return dataMap;
    }
    // ------------------------- 外部接口 -------------------------
    
    public void onClosed() {
        try {
            // A manager that was never initialized has nothing to close.
            if (zkClient != null) {
                zkClient.close();
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
    }
}
