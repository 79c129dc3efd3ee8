/*
 * Connects to the ZooKeeper address in args[0] and makes sure the persistent /registry/mrpc path
 * exists. It then registers each further argument as a service address and prints every registered
 * child with its data.
 */
import obretor.mrpc.zookeeper.ZkClient;
import obretor.mrpc.zookeeper.ZkClientBuilder;

// Usage: ZkClientExample <zookeeper address> <service address>...
public class ZkClientExample {
    public static void main(String[] args) throws Exception {
        ZkClient zk = ZkClientBuilder.createZkClient(args[0]).sessionTimeout(5000).connTimeout(5000).build();
        // Order matters, because ZooKeeper refuses to create a node whose parent is missing.
        for (String path : new String[] {"/registry", "/registry/mrpc"}) {
            if (!zk.exists(path, false)) {
                zk.createNode(path, true);
            }
        }
        for (int i = 1; i < args.length; i++) {
            zk.createNode(args[i], false);
        }
        for (String child : zk.getChildren("/registry/mrpc", null)) {
            System.out.println(child + " => " + new String(zk.getData("/registry/mrpc/" + child, false)));
        }
        zk.close();
    }
}
