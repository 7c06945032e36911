/*
 * Wraps one Curator connection and a TreeCache on a root node, and offers existence checks, reads,
 * recursive child listing, subtree deletion and background node creation. start must run before
 * any operation; it opens the connection before the cache, which reads through it, and close stops
 * them in the reverse order. Each operation catches its own exceptions, passes them to
 * catchException, and reports failure as false, null or a shorter result instead of throwing.
 * Listeners added through addListener receive the cache's events for the root and every node
 * beneath it.
 */
package org.zalvilor.zk;

import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.BackgroundCallback;
import org.apache.curator.framework.api.CuratorEvent;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.zalvilor.log.HawkLog;
import org.zalvilor.os.HawkException;

/**
 * 实现具体的ZK的节点读写等操作
 */
public class HawkZkClient {
    private CuratorFramework cf;         // zk连接
    private TreeCache treeCache;         // 节点树缓存，用于监听回调
    private String rootNode;             // 根节点
    
    /**
     * <p>构造ZK的客户端
     * 
     * @param cf zk连接
     * @param rootNode 需要处理的根节点，其下所有子节点发生变化会收到回调
     */
    public HawkZkClient(CuratorFramework cf, String rootNode) {
        this.cf = cf;
        this.rootNode = rootNode;
        // The cache is built here but does nothing until start.
        this.treeCache = new TreeCache(cf, rootNode);
    }
    
    public void start() {
        try {
            this.cf.start();
            this.treeCache.start();
        } catch (Exception e) {
            HawkException.catchException(e);
        }
    }
    
    public void close() {
        try {
            this.treeCache.close();
            this.cf.close();
        } catch (Exception e) {
            HawkException.catchException(e);
        }
    }
    
    public void addListener(TreeCacheListener listener) {
        this.treeCache.getListenable().addListener(listener);
    }
    
    public String getRootNode() {
        return this.rootNode;
    }
    
    // ------------------------- 操作接口 -------------------------
    /**
     * <p>判断对应的路径的节点是否存在。
     * 
     * @param path
     * @return exist or not
     */
    public boolean exist(String path) {
        boolean exist = false;
        try {
            // checkExists yields null for a missing node, and a failed check also gives false.
            exist = this.cf.checkExists().forPath(path) != null;
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return exist;
    }
    
    public boolean deleteNode(String nodePath) {
        try {
            // Removes the node together with all its descendants; a missing node or a lost
            // connection makes the call throw, so the result is false.
            this.cf.delete().deletingChildrenIfNeeded().forPath(nodePath);
            HawkLog.logPrintln("zk node delete, path:{}", nodePath);
        } catch (Exception e) {
            HawkException.catchException(e);
            return false;
        }
        return true;
    }
    
    // ------------------------- 获取节点信息
    // -------------------------
    public byte[] getData(String nodePath) {
        try {
            return this.cf.getData().forPath(nodePath);
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return null;
    }
    
    public List<String> getAllChildren(String nodePath) {
        List<String> children = new ArrayList<>();
        getChildren(nodePath, children);
        return children;
    }
    
    /**
     * Walks depth first and appends each path before its descendants, so for /r with child a,
     * which holds b, the list gets /r/a and then /r/a/b; the start node itself is not added.
     * Results go only into ret, and a failed listing skips just that node's subtree.
     */
    private List<String> getChildren(String nodePath, List<String> ret) {
        try {
            List<String> children = this.cf.getChildren().forPath(nodePath);
            for (String child : children) {
                String childPath = nodePath + "/" + child;
                ret.add(childPath);
                getChildren(childPath, ret);
            }
        } catch (Exception e) {
            HawkException.catchException(e);
        }
        return new ArrayList<>();
    }
    
    // ------------------------- 存数据接口
    // -------------------------
    public boolean createNodeData(String nodePath, String data,
            CreateMode mode) {
        // The create runs in the background, so true means the request was issued, not that the
        // node exists yet; the callback only logs the result path. Missing parents are created,
        // and data is encoded with the platform default charset.
        try {
            this.cf.create()
                    .creatingParentsIfNeeded()
                    .withMode(mode)
                    .withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE)
                    .inBackground(new BackgroundCallback() {

                        @Override
                        public void processResult(CuratorFramework cf,
                                CuratorEvent event) throws Exception {
                            HawkLog.logPrintln("zk note data create callback, path:{}", 
                                    event.getPath());
                        }
                    }).forPath(nodePath, data.getBytes());
            HawkLog.logPrintln("write zk data, nodePath:{}", nodePath);
        } catch (Exception e) {
            HawkException.catchException(e);
            return false;
        }

        return true;
    }
}
