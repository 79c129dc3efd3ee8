/*
 * Wraps one ZooKeeper session for the registry. The constructor opens the session and blocks until
 * the nested Listener reports a connection or the connect timeout passes. The other methods
 * forward existence checks, node creation, child listing and data reads to that session. The latch
 * is the only state the constructor and Listener share.
 */
package obretor.mrpc.zookeeper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import obretor.mrpc.common.exception.MRpcException;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkClient {
    public static final Logger LOGGER = LoggerFactory.getLogger(ZkClient.class);

    private int sessionTimeout;
    private ZooKeeper zookeeper;
    private Listener listener;
    /**
     * Starts at one, so the first connected event releases the waiting constructor and any later
     * counts have no effect.
     */
    private CountDownLatch latch = new CountDownLatch(1);

    public ZkClient(String zkAddr, int sessionTimeout, int connTimeout) {
        try {
            this.sessionTimeout = sessionTimeout;
            zookeeper = new ZooKeeper(zkAddr, sessionTimeout, new Listener());
            // Waits at most connTimeout milliseconds for Listener to count the latch down.
            latch.await(connTimeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // Checked failures from opening the session, or an interrupted wait, come back out
            // unchecked.
            throw new MRpcException(e);
        }
    }

    public boolean exists(String path, boolean watch) throws KeeperException, InterruptedException {
        return null != zookeeper.exists(path, watch);
    }

    public void createNode(String node, boolean persistent) throws KeeperException, InterruptedException {
        if (persistent) {
            // Creates the node at exactly the given path with empty data; the parent must already
            // exist.
            zookeeper.create(node, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } else {
            // The path is only a prefix: ZooKeeper appends a ten-digit counter, giving e.g.
            // "/registry/mrpc/0000000003". It stores the node string as data and deletes the node
            // when this session ends.
            String path = zookeeper.create("/registry/mrpc/",
                    node.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
            LOGGER.debug("create zookeeper node ({} => {})", path, node);
        }
    }

    public List<String> getChildren(String path, Watcher watcher) throws KeeperException, InterruptedException {
        return zookeeper.getChildren(path, watcher);
    }

    public byte[] getData(String path, boolean watch) throws KeeperException, InterruptedException {
        return zookeeper.getData(path, watch, null);
    }

    public void close() throws InterruptedException {
        zookeeper.close();
    }

    // Releases the latch once the session is connected
    class Listener implements Watcher {
        public void process(WatchedEvent event) {
            // Other states, such as disconnected or expired, leave the latch untouched.
            if (event.getState() == Event.KeeperState.SyncConnected) {
                latch.countDown();
            }
        }
    }
}
