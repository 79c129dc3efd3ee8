/*
 * Gathers a ZooKeeper address and two millisecond timeouts through chained setters, then build
 * hands them to ZkClient, which connects at once.
 */
package obretor.mrpc.zookeeper;

public final class ZkClientBuilder {
    private String zkAddr; // zookeeper地址
    private int sessionTimeout; // 会话超时时间
    private int connTimeout; // 连接超时时间

    private ZkClientBuilder(String zkAddr) {
        this.zkAddr = zkAddr;
    }

    public static ZkClientBuilder createZkClient(String zkAddr) {
        return new ZkClientBuilder(zkAddr);
    }

    public ZkClientBuilder sessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
        return this;
    }

    public ZkClientBuilder connTimeout(int connTimeout) {
        this.connTimeout = connTimeout;
        return this;
    }

    /**
     * Timeouts left unset stay zero, and a zero connTimeout makes the constructor's wait return
     * immediately.
     */
    public ZkClient build() {
        return new ZkClient(zkAddr, sessionTimeout, connTimeout);
    }
}
