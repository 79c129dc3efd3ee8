/*
 * Runs each test against an in-process ZooKeeper server on a free local port with a fresh data
 * folder, plus a client that has already created /registry and /registry/mrpc. The tests check
 * node creation, address registration with watches, ephemeral cleanup on close, and how build
 * behaves on bad or unreachable addresses.
 */
package obretor.mrpc.zookeeper;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import obretor.mrpc.common.exception.MRpcException;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZkClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServerCnxnFactory factory;
    private String addr;
    private ZkClient zk;

    @Before
    public void start() throws Exception {
        File dir = tmp.newFolder();
        // Port 0 lets the OS pick a free port, which is read back below; 10 caps client
        // connections.
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        factory.startup(new ZooKeeperServer(dir, dir, 2000));
        addr = "127.0.0.1:" + factory.getLocalPort();
        zk = client(addr);
        // Both parents must exist because non-persistent registrations are listed under
        // /registry/mrpc.
        zk.createNode("/registry", true);
        zk.createNode("/registry/mrpc", true);
    }

    @After
    public void stop() throws Exception {
        zk.close();
        factory.shutdown();
    }

    private static ZkClient client(String addr) {
        return ZkClientBuilder.createZkClient(addr).sessionTimeout(4000).connTimeout(5000).build();
    }

    @Test
    public void existsAndCreatePersistent() throws Exception {
        assertFalse(zk.exists("/x", false));
        zk.createNode("/x", true);
        assertTrue(zk.exists("/x", false));
        assertThrows(KeeperException.NodeExistsException.class, () -> zk.createNode("/x", true));
    }

    @Test
    public void registerListWatchAndGetData() throws Exception {
        zk.createNode("a:1", false);
        CountDownLatch fired = new CountDownLatch(1);
        // This listing sets the watcher, so registering b:2 below must trigger it within five
        // seconds.
        assertEquals(1, zk.getChildren("/registry/mrpc", e -> fired.countDown()).size());
        zk.createNode("b:2", false);
        assertTrue(fired.await(5, TimeUnit.SECONDS));
        List<String> children = zk.getChildren("/registry/mrpc", null);
        assertEquals(2, children.size());
        // Reads the data of the smallest child name, which is expected to hold the address
        // registered first.
        assertEquals("a:1", new String(zk.getData("/registry/mrpc/" + Collections.min(children), false)));
        assertThrows(KeeperException.NoNodeException.class, () -> zk.getData("/absent", false));
    }

    @Test
    public void closeRemovesEphemeralNodes() throws Exception {
        ZkClient other = client(addr);
        other.createNode("c:3", false);
        assertEquals(1, zk.getChildren("/registry/mrpc", null).size());
        // Closing other ends its session, so its ephemeral node is gone by the next listing.
        other.close();
        assertTrue(zk.getChildren("/registry/mrpc", null).isEmpty());
    }

    @Test(expected = MRpcException.class)
    public void invalidAddressFails() {
        // The trailing slash in the path suffix makes the address invalid, and build must report
        // that as MRpcException.
        client(addr + "/a/");
    }

    @Test
    public void buildWaitsForConnTimeout() throws Exception {
        // Binding port 0 and then closing the socket leaves a port with nothing listening.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        long start = System.nanoTime();
        ZkClient c = ZkClientBuilder.createZkClient("127.0.0.1:" + socket.getLocalPort()).connTimeout(500).build();
        // build does not fail fast here; it returns only after the full 500 ms connTimeout has
        // elapsed.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(500));
        c.close();
    }
}
